/*
 * Builds and reads device status messages whose payload holds an 8-byte timestamp, three 2-byte
 * status codes for the general, storage and network subsystems, and then a run of 4-byte
 * bitfields. Each subsystem has one shared StatusKind instance that keeps a list of weakly held
 * subscribers, each with an integer level. setLevel adds, changes or removes an entry and calls
 * notifyObservers when a level changes, and getMaxLevel reports the highest level still held. A
 * NOTIFICATION built by the no-argument or (type, delivery) constructor is filled by initialize
 * with the three current maximum levels and a cleared first bitfield. addPayloadFields renders
 * every field as JSON, with readable text for each status code.
 */
package com.fendevio.protocol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.Pair2;
import unnamed.RetainedLevelAnnotation;
import unnamed.SessionHint;
import unnamed.StatusText;

@SessionHint(level = 18)
@RetainedLevelAnnotation(level = 18)
public class DeviceStatus
extends Message2
{
    /**
     * Holds the single network StatusKind; initialize copies its maximum level into the network
     * status field.
     */
    public final static class NetworkStatus {
        public final static StatusKind kind = new StatusKind(STATUS_KIND_NETWORK);
    }
    
    /**
     * Holds the single storage StatusKind, whose maximum level initialize writes into the storage
     * status field.
     */
    public final static class StorageStatus {
        public final static StatusKind kind = new StatusKind(STATUS_KIND_STORAGE);
    }
    
    /**
     * Holds the single general StatusKind, whose maximum level initialize writes into the general
     * status field.
     */
    public final static class GeneralStatus {
        public final static StatusKind kind = new StatusKind(STATUS_KIND_GENERAL);
    }
    
    /**
     * Tracks the subscribers of one status kind, where kind is one of the STATUS_KIND constants;
     * toString throws IllegalStateException for any other value.
     */
    public final static class StatusKind {
        public final int kind;
        
        StatusKind(int kind) {
            this.kind = kind;
        }
        
        /**
         * Scans under the subscribers lock, keeping the largest level among live referents and
         * dropping entries whose referent has been collected, and returns 0 when no live entry is
         * left. Example: entries at levels 2 and 5 plus one cleared entry give 5 and shrink the
         * list to two entries.
         */
        public final int getMaxLevel() {
            synchronized (subscribers) {
                int levelMax = 0;
                for (int i = 0; i < subscribers.size(); ++i) {
                    Pair2<WeakReference<Object>,Integer> subscriber = subscribers.get(i);
                    if (subscriber.first.get() != null) {
                        levelMax = Math.max(levelMax, subscriber.second);
                    }
                    else {
                        // Decrementing i after the removal makes the loop revisit the slot that
                        // now holds the next entry, so no entry is skipped.
                        subscribers.remove(i--);
                    }
                }
                return levelMax;
            }
        }
        
        /**
         * Sets, adds or removes the level held by one subscriber, where a level of 0 means no
         * entry, and ignores a null subscriber. The old level (0 when absent) is compared with the
         * new one, and observers are told only on a change. For example, moving an entry from 3 to
         * 0 removes it and notifies with 3 and 0, while setting 0 for an absent subscriber changes
         * nothing.
         */
        public final void setLevel(Object subscriber, int newRetainLevel, Throwable throwable) {
            int oldRetainLevel = 0;
            boolean found = false;
            if (subscriber != null) {
                synchronized (subscribers) {
                    // When the kind itself is passed as the subscriber, every entry held by
                    // another object (or already cleared) is dropped first, leaving at most its
                    // own entry.
                    if (subscriber == this) {
                        // Walking backwards lets entries be removed without shifting the ones that
                        // are still to be checked.
                        for (int i = subscribers.size() - 1; i >= 0; --i) {
                            if (subscribers.get(i).first.get() != this) {
                                subscribers.remove(i);
                            }
                        }
                    }
                    // The search stops at the first match, so cleared entries after it stay until
                    // a later scan.
                    for (int i = 0; i < subscribers.size() && !found; ++i) {
                        Pair2<WeakReference<Object>,Integer> entry = subscribers.get(i);
                        Object _subscriber = entry.first.get();
                        if (_subscriber == subscriber) {
                            found = true;
                            oldRetainLevel = entry.second;
                            // A new level of 0 removes the entry instead of storing 0, which keeps
                            // every stored level non-zero.
                            if (newRetainLevel == 0) {
                                subscribers.remove(i);
                            }
                            else {
                                entry.second = newRetainLevel;
                            }
                        }
                        else if (_subscriber == null) {
                            subscribers.remove(i--);
                        }
                    }
                    // An absent subscriber with a non-zero level is appended, held through a
                    // WeakReference so the list alone does not keep it alive.
                    if (!found && newRetainLevel != 0) {
                        subscribers.add(new Pair2<WeakReference<Object>,Integer>(
                            new WeakReference<Object>(subscriber),
                            newRetainLevel
                        ));
                    }
                }
                // Observers are notified after the lock has been released, so they run without
                // holding subscribers.
                if (oldRetainLevel != newRetainLevel) {
                    notifyObservers(subscriber, this, oldRetainLevel, newRetainLevel, throwable);
                }
            }
        }
        
        @Override
        public final String toString() {
            String result;
            switch (kind) {
            case STATUS_KIND_GENERAL: result = "GENERAL"; break;
            case STATUS_KIND_STORAGE: result = "STORAGE"; break;
            case STATUS_KIND_NETWORK: result = "NETWORK"; break;
            default: throw new IllegalStateException(String.format(Locale.ROOT, "Unknown status code kind: %d", kind));
            }
            return result;
        }
        
        /**
         * One subscriber list per kind; every read and write of it in getMaxLevel and setLevel
         * happens inside synchronized (subscribers).
         */
        private final ArrayList<Pair2<WeakReference<Object>,Integer>> subscribers =
                new ArrayList<Pair2<WeakReference<Object>,Integer>>();
    }

    /**
     * Builds a NOTIFICATION and fills its status fields from the current subscriber levels right
     * away.
     */
    public DeviceStatus() {
        super(MessageType.DEVICE_STATUS, NOTIFICATION);
        initialize();
    }

    public DeviceStatus(int delivery) {
        super(MessageType.DEVICE_STATUS, RESPONSE);
    }

    /**
     * Only a NOTIFICATION delivery is initialized; any other delivery keeps the payload as the
     * base constructor left it.
     */
    public DeviceStatus(int type, int delivery) {
        super(type, delivery);
        if (delivery == NOTIFICATION) initialize();
    }

    /**
     * Builds from received bytes through the base class and writes no field, so every value read
     * back is the sender's.
     */
    public DeviceStatus(byte[] bytes, int offset, int limit) {
        super(bytes, offset, limit);
    }
    
    /**
     * Copy-on-write list, so notifyObservers iterates over a snapshot even if the list changes
     * during the loop.
     */
    private static CopyOnWriteArrayList<WeakReference<Object>> observers =
        new CopyOnWriteArrayList<WeakReference<Object>>();
    
    /**
     * Called by StatusKind.setLevel after a level change, outside the subscribers lock, with the
     * subscriber, the kind, the old and new levels and the optional throwable.
     */
    static void notifyObservers(Object source, StatusKind kind, int from, int to, Throwable error) {
        for (WeakReference<Object> i : observers) {
            Object observer = i.get();
        }
    }
    
    /**
     * Writes the three status fields from each kind's current maximum level, then zeroes bitfield
     * 0. The maxima are sampled one after another, so a level that changes between calls can show
     * in some fields and not in others. Any payload shorter than 18 bytes holds no whole bitfield,
     * and then ArrayIndexOutOfBoundsException is thrown after the status fields have already been
     * written.
     */
    private DeviceStatus initialize() {
        checkFieldAccess();
        int generalLevel = GeneralStatus.kind.getMaxLevel();
        checkFieldAccess();
        ByteUtils.writeInt(generalLevel, data, headerEnd() + OFFSET_GENERAL_STATUS, LENGTH_GENERAL_STATUS);
        int storageLevel = StorageStatus.kind.getMaxLevel();
        checkFieldAccess();
        ByteUtils.writeInt(storageLevel, data, headerEnd() + OFFSET_STORAGE_STATUS, LENGTH_STORAGE_STATUS);
        int networkLevel = NetworkStatus.kind.getMaxLevel();
        checkFieldAccess();
        ByteUtils.writeInt(networkLevel, data, headerEnd() + OFFSET_NETWORK_STATUS, LENGTH_NETWORK_STATUS);
        // Clear the first bitfield
        checkFieldAccess();
        int bitfieldCount = getBitfieldCount();
        if (bitfieldCount <= 0) throw new ArrayIndexOutOfBoundsException(String.format(
            Locale.ROOT,
            "Cannot access bitfield[%d] as this DEVICE_STATUS has only %d bitfields defined",
            0, bitfieldCount
        ));
        // Bitfield 0 starts at payload byte 14; the count check above ensures the payload reaches
        // byte 18.
        ByteUtils.writeInt(0, data, headerEnd() + OFFSET_BITFIELDS + 0, 4);
        return this;
    }

    /**
     * Guards every status field accessor and initialize: only NOTIFICATION and RESPONSE deliveries
     * pass, and any other throws IllegalStateException.
     */
    private void checkFieldAccess() {
        if (getDelivery() == NOTIFICATION || getDelivery() == RESPONSE) return;
        else throw new IllegalStateException("Fields of DEVICE_STATUS are only accessible when delivery is NOTIFICATION or RESPONSE.");
    }

    /**
     * Payload layout: timestamp in bytes 0-7, then the general, storage and network statuses at
     * bytes 8, 10 and 12, two bytes each, then the bitfields from byte 14.
     */
    private final static int OFFSET_TIMESTAMP = 0;

    private final static int LENGTH_TIMESTAMP = 8;

    private long getTimestamp() {
        checkFieldAccess();
        return (long) ByteUtils.readLong(data, headerEnd() + OFFSET_TIMESTAMP, LENGTH_TIMESTAMP);
    }

    /**
     * Overwrites all eight timestamp bytes and returns this so setters can be chained.
     */
    public final DeviceStatus setTimestamp(long timestamp) {
        checkFieldAccess();
        ByteUtils.writeLong(timestamp, data, headerEnd() + OFFSET_TIMESTAMP, LENGTH_TIMESTAMP);
        return this;
    }

    public final static int OFFSET_GENERAL_STATUS = 8;

    public final static int LENGTH_GENERAL_STATUS = 2;

    /**
     * Kind codes used by StatusKind are GENERAL 0, NETWORK 1 and STORAGE 2; the chained
     * definitions fix these values, so reordering them changes the codes.
     */
    public final static int STATUS_KIND_GENERAL = 0;

    public final static int STATUS_KIND_NETWORK = (STATUS_KIND_GENERAL + 1);

    public final static int STATUS_KIND_STORAGE = (STATUS_KIND_NETWORK + 1);

    /**
     * Reads the raw two-byte general status code; the text for it is chosen only in
     * addPayloadFields.
     */
    public final int getGeneralStatus() {
        checkFieldAccess();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_GENERAL_STATUS, LENGTH_GENERAL_STATUS);
    }

    public final static int OFFSET_STORAGE_STATUS = (OFFSET_GENERAL_STATUS + LENGTH_GENERAL_STATUS); /* = 10 */

    public final static int LENGTH_STORAGE_STATUS = 2;

    public final int getStorageStatus() {
        checkFieldAccess();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_STORAGE_STATUS, LENGTH_STORAGE_STATUS);
    }

    public final static int OFFSET_NETWORK_STATUS = (OFFSET_STORAGE_STATUS + LENGTH_STORAGE_STATUS); /* = 12 */

    public final static int LENGTH_NETWORK_STATUS = 2;

    public final int getNetworkStatus() {
        checkFieldAccess();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_NETWORK_STATUS, LENGTH_NETWORK_STATUS);
    }

    private final static int OFFSET_BITFIELDS = (OFFSET_NETWORK_STATUS + LENGTH_NETWORK_STATUS); /* = 14 */

    /**
     * Counts the whole four-byte bitfields after byte 14, rounded down: a 22-byte payload gives
     * (22 - 14) / 4 = 2, and a 20-byte payload gives 1, leaving two trailing bytes unused.
     */
    private int getBitfieldCount() {
        return (int) ((getPayloadLength() - OFFSET_BITFIELDS) / 4);
    }

    /**
     * Bitfield which sits at payload byte 14 + which * 4, so index 1 reads bytes 18-21; an index
     * at or past the count throws ArrayIndexOutOfBoundsException.
     */
    private int getBitfield(int which) {
        checkFieldAccess();
        int bitfieldCount = getBitfieldCount();
        if (which < bitfieldCount) {
            return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_BITFIELDS + which * 32 / 8, 4);
        }
        else throw new ArrayIndexOutOfBoundsException(String.format(
            Locale.ROOT,
            "Cannot access bitfield[%d] as this DEVICE_STATUS has only %d bitfields defined",
            which, bitfieldCount
        ));
    }

    /**
     * Renders fields only for the WIRELESS protocol and returns null for any other; a WIRELESS
     * message whose delivery is neither NOTIFICATION nor RESPONSE returns json unchanged. Each
     * status is put as its raw value plus text of the form "text (0x%04x)".
     */
    @Override
    protected final JsonObject addPayloadFields(JsonObject json, Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            if (getDelivery() == NOTIFICATION || getDelivery() == RESPONSE) {
                json.put("timestamp", getTimestamp(), CalendarFactory.formatTimestamp(getTimestamp()));
                // The locale is fixed to Locale.ROOT; which of the two tables below is used
                // depends on whether StatusText.compareNullableIgnoreCase matches its language to
                // "en".
                Locale locale = Locale.ROOT;

                int generalStatus = getGeneralStatus();
                String generalText;
                // The English table gives sentences, and the other table gives symbolic names for
                // error codes only; any code missing from a table falls back to
                // StatusText.statusText.
                if (locale != null && StatusText.compareNullableIgnoreCase(locale.getLanguage(), "en") == 0) {
                    switch (generalStatus) {
                    case 0x0001: generalText = "the system is not powered on"; break;
                    case 0x1001: generalText = "the system is starting up"; break;
                    case 0x3001: generalText = "the system is working normally"; break;
                    case 0xAFF3: generalText = "touch subsystem performance is impaired because the auto-calibration procedure didn't complete successfully, most likely due to an object occluding the retroreflective bezel"; break;
                    case 0xAFF5: generalText = "touch subsystem performance is impaired because the auto-orient procedure didn't complete successfully, most likely due to an object occluding the retroreflective bezel"; break;
                    case 0xAFF7: generalText = "touch subsystem is not working because of an object occluding the retroreflective bezel"; break;
                    case 0xBFF2: generalText = "touch subsystem performance is impaired due to a malfunctioning camera"; break;
                    case 0xBFFE: generalText = "touch subsystem performance is impaired due to debris on the retroreflective bezel"; break;
                    case 0xDFF6: generalText = "the most recently attempted firmware update failed"; break;
                    case 0xEFEF: generalText = "touch subsystem failure likely due to a malfunctioning ADC"; break;
                    case 0xEFFC: generalText = "touch subsystem failure likely due to a malfunctioning LED"; break;
                    case 0xEFFD: generalText = "touch subsystem is not working becuase of a defective camera"; break;
                    case 0xFFFF: generalText = "the system is totally inoperable"; break;
                    default: generalText = StatusText.statusText(locale, generalStatus); break;
                    }
                }
                else {
                    switch (generalStatus) {
                    case 0xAFF3: generalText = "GENERAL_SYSTEM_STATUS_BAD_CALIBRATION"; break;
                    case 0xAFF5: generalText = "GENERAL_SYSTEM_STATUS_ORIENT_FAILURE"; break;
                    case 0xAFF7: generalText = "GENERAL_SYSTEM_STATUS_OCCLUDED_BEZEL"; break;
                    case 0xBFF2: generalText = "GENERAL_SYSTEM_STATUS_CAMERA_FAILURE"; break;
                    case 0xBFFE: generalText = "GENERAL_SYSTEM_STATUS_CLEANING_REQUIRED"; break;
                    case 0xDFF6: generalText = "GENERAL_SYSTEM_STATUS_FIRMWARE_UPDATE_FAILURE"; break;
                    case 0xEFEF: generalText = "GENERAL_SYSTEM_STATUS_BAD_ADC"; break;
                    case 0xEFFC: generalText = "GENERAL_SYSTEM_STATUS_BAD_LED"; break;
                    case 0xEFFD: generalText = "GENERAL_SYSTEM_STATUS_BAD_CAMERA"; break;
                    default: generalText = StatusText.statusText(locale, generalStatus); break;
                    }
                }
                // Formats with Locale.ROOT and a lower-case hex suffix padded to four digits, so a
                // status of 1 shows as "... (0x0001)".
                json.put("general", getGeneralStatus(), String.format(
                    Locale.ROOT, "%s (0x%04x)", generalText,
                    getGeneralStatus()
                ));

                // Same two-table scheme as the general status; for example, 0xDFF9 renders either
                // as the free-space sentence or as "STORAGE_SUBSYSTEM_STATUS_MEDIA_FULL (0xdff9)".
                int storageStatus = getStorageStatus();
                String storageText;
                if (locale != null && StatusText.compareNullableIgnoreCase(locale.getLanguage(), "en") == 0) {
                    switch (storageStatus) {
                    case 0x0001: storageText = "the system is working normally ready to accept a USB device"; break;
                    case 0x3001: storageText = "the system is working normally and is ready to save to the attached USB mass storage device"; break;
                    case 0xDFF4: storageText = "a write operation to the attached USB mass storage failed, likely due to a hardware error with the USB drive itself"; break;
                    case 0xDFF9: storageText = "the attached USB mass storage device can't be used because it does not have sufficient free space"; break;
                    case 0xDFFA: storageText = "the attached USB mass storage device can't be used because it does not use the MBR partition scheme or does not have a writable FAT file system"; break;
                    case 0xDFFB: storageText = "the attached USB device is not a USB mass storage device"; break;
                    case 0xFFF1: storageText = "the USB subsystem is not working, possibly due to a hardware error with the USB port and controller"; break;
                    case 0xFFFF: storageText = "the USB subsystem is totally inoperable"; break;
                    default: storageText = StatusText.statusText(locale, storageStatus); break;
                    }
                }
                else {
                    switch (storageStatus) {
                    case 0xDFF4: storageText = "STORAGE_SUBSYSTEM_STATUS_SAVE_FAILURE"; break;
                    case 0xDFF9: storageText = "STORAGE_SUBSYSTEM_STATUS_MEDIA_FULL"; break;
                    case 0xDFFA: storageText = "STORAGE_SUBSYSTEM_STATUS_INVALID_MEDIA"; break;
                    case 0xDFFB: storageText = "STORAGE_SUBSYSTEM_STATUS_INVALID_DEVICE"; break;
                    case 0xFFF1: storageText = "STORAGE_SUBSYSTEM_STATUS_INIT_FAILURE"; break;
                    default: storageText = StatusText.statusText(locale, storageStatus); break;
                    }
                }
                json.put("storage", getStorageStatus(), String.format(
                    Locale.ROOT, "%s (0x%04x)", storageText,
                    getStorageStatus()
                ));

                // Same two-table scheme again, keyed on the network codes, with the same fallback
                // for unlisted values.
                int networkStatus = getNetworkStatus();
                String networkText;
                if (locale != null && StatusText.compareNullableIgnoreCase(locale.getLanguage(), "en") == 0) {
                    switch (networkStatus) {
                    case 0x0001: networkText = "the system is ready to accept in-bound app connections"; break;
                    case 0x1001: networkText = "the system is presently in the process of negotiating a connection with an app"; break;
                    case 0x3001: networkText = "the system is already connected to an app"; break;
                    case 0x5001: networkText = "the system is presently in the process of shutting down an app connection"; break;
                    case 0xEFEC: networkText = "can't accept connections at this time due to an error with the on-board Wi-Fi radio"; break;
                    case 0xEFED: networkText = "can't accept connections at this time due to an error with the on-board Bluetooth radio"; break;
                    case 0xEFEE: networkText = "can't accept connections at this time due to an error with the on-board UART"; break;
                    case 0xFFF0: networkText = "can't accept connections at this time, most likely due to an error initializing the Bluetooth stack"; break;
                    case 0xFFF8: networkText = "the connected app did not conform to the Lumatab Wireless Protocol Specification implemented by this board"; break;
                    default: networkText = StatusText.statusText(locale, networkStatus); break;
                    }
                }
                else {
                    switch (networkStatus) {
                    case 0xEFEC: networkText = "NETWORK_SUBSYSTEM_STATUS_WIFI_RADIO_FAILURE"; break;
                    case 0xEFED: networkText = "NETWORK_SUBSYSTEM_STATUS_BLUETOOTH_RADIO_FAILURE"; break;
                    case 0xEFEE: networkText = "NETWORK_SUBSYSTEM_STATUS_UART_FAILURE"; break;
                    case 0xFFF0: networkText = "NETWORK_SUBSYSTEM_STATUS_BLUETOOTH_INIT_FAILURE"; break;
                    case 0xFFF8: networkText = "NETWORK_SUBSYSTEM_PROTOCOL_VIOLATION"; break;
                    default: networkText = StatusText.statusText(locale, networkStatus); break;
                    }
                }
                json.put("network", getNetworkStatus(), String.format(
                    Locale.ROOT, "%s (0x%04x)", networkText,
                    getNetworkStatus()
                ));

                // Bitfields go in as a JsonArray of raw values plus a comma-separated hex text,
                // each value padded to eight digits: values 1 and 0x80 give "0x00000001,
                // 0x00000080". With no whole bitfield, the array and the text are both empty.
                int bitfieldCount = getBitfieldCount();
                JsonArray bitfields = new JsonArray();
                StringBuffer bitfieldsText = new StringBuffer();
                for (int i = 0; i < bitfieldCount; ++i) {
                    int bitfieldValue = getBitfield(i);
                    bitfields.add(new Integer(bitfieldValue));
                    if (i > 0) bitfieldsText.append(", ");
                    bitfieldsText.append(String.format(Locale.ROOT, "0x%08x", getBitfield(i)));
                }
                json.put("bitfields", bitfields, bitfieldsText.toString());
            }
        }
        else {
            return null;
        }
        return json;
    }
}
