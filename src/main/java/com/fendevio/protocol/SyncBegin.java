/*
 * Reads and writes the payload of a SYNC_BEGIN message on top of Message2, whose byte array data
 * holds a header followed by the payload. defineFields lays out two payload shapes chosen by
 * delivery: a request (1) with since and conversation, and a response (2) with a flags byte,
 * oldest, newest, since, conversation and title. Fixed fields are read and written in place at
 * offsets after headerEnd(), while setTitle and setUuid rebuild the payload and drop the optional
 * part when it is all zero. compact and expand switch a message between lacking and carrying that
 * optional part, which isOpt() reports.
 */
package com.fendevio.protocol;

import java.util.Arrays;
import java.util.UUID;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;
import unnamed.StringUtils;
import unnamed.Utf8Codec;

/**
 * SYNC_BEGIN message.
 * <p>
 * Request messages (delivery 1) carry the since timestamp and a conversation
 * UUID. Response messages (delivery 2) carry a flags byte (compressed,
 * firstSyncSincePowerReset, enableSnapshots, incremental), the oldest, newest
 * and since timestamps, a conversation UUID and a title.
 * </p>
 **/
@RetainedLevelAnnotation(level = 17)
@RetainedLevelMarker(level = 8)
public class SyncBegin extends Message2 {

    public static final class Settings {

        public static boolean enabled = true;
    }

    public static final class NilConversation {

        /**
         * Shared all-zero UUID that getConversation returns when the conversation field is absent,
         * so that getter never returns null.
         */
        public static final UUID nilUuid = new UUID(0L, 0L);
    }

    public SyncBegin(int delivery) {
        // Starts a new SYNC_BEGIN message with the given delivery; 1 selects the request layout
        // and 2 the response layout in defineFields.
        super(MessageType.SYNC_BEGIN, delivery);
    }

    public SyncBegin(int delivery, int objectId) {
        super(delivery, objectId);
    }

    public SyncBegin(byte[] raw, int offset, int size) {
        // Wraps size bytes of raw, starting at offset, as a received message; its delivery then
        // decides which getters and setters are allowed.
        super(raw, offset, size);
    }

    /**
     * Compressed flag (bit 7 of the flags byte), response messages only.
     **/
    public final boolean isCompressed() {
        if (getDelivery() != 2) {
            throw new IllegalStateException("Field compressed of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }
        return ByteUtils.getBit(this.getFlags(), 7);
    }

    /**
     * Since sits at payload bytes 0–7 in a request and 17–24 in a response; a response without the
     * optional part reports 0, because compact and the setters cut the payload back to 17 bytes in
     * that case, and any other delivery throws.
     */
    private long getSince() {

        // if the delivery of the message is RESPONSE
        if (this.getDelivery() == 2) {

            // if the optional fields are present
            if (isOpt()) {

                // returns the value of the field since
                return ByteUtils.readLong(this.data, this.headerEnd() + 17, 8);

                // otherwise
            } else {

                // returns 0
                return 0L;
            }

            // otherwise, if the delivery of the message is REQUEST
        } else if (this.getDelivery() == 1) {

            // returns the value of the field since
            return ByteUtils.readLong(this.data, this.headerEnd() + 0, 8);

            // otherwise
        } else {

            // throws an exception
            throw new IllegalStateException("Field since of SYNC_BEGIN is only available when delivery is REQUEST or RESPONSE.");
        }
    }

    /**
     * First-sync-since-power-reset flag (bit 6 of the flags byte), response messages only.
     **/
    public final boolean isFirstSyncSincePowerReset() {
        if (getDelivery() != 2) {
            throw new IllegalStateException("Field firstSyncSincePowerReset of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }
        return ByteUtils.getBit(this.getFlags(), 6);
    }

    /**
     * Oldest sits at payload bytes 1–8, right after the flags byte, and newest at 9–16; both lie
     * in the fixed part that compact keeps.
     */
    private long getOldest() {
        if (getDelivery() != 2) {
            throw new IllegalStateException("Field oldest of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }
        return ByteUtils.readLong(this.data, this.headerEnd() + 1, 8);
    }

    private long getNewest() {
        if (getDelivery() != 2) {
            throw new IllegalStateException("Field newest of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }
        return ByteUtils.readLong(this.data, this.headerEnd() + 9, 8);
    }

    /**
     * UUID of the conversation, or the nil UUID when the field is absent.
     **/
    private UUID getConversation() {
        final int headerEnd = this.headerEnd();
        final Field2 f0 = this.getField("conversation");
        final UUID conversation;
        // Field2.start is relative to the payload, so headerEnd is added; the 16 bytes are read as
        // the most and then the least significant long, the same order setUuid writes them.
        if (f0.present) {
            final int offset = f0.start + headerEnd;
            conversation = new UUID(ByteUtils.readLong(this.data, offset, 8), ByteUtils.readLong(this.data, offset + 8, 8));
        } else {
            conversation = NilConversation.nilUuid;
        }
        return conversation;
    }

    /**
     * The title, or an empty string when the field is absent.
     **/
    private String getTitle() {
        final int headerEnd = this.headerEnd();
        final Field2 f0 = this.getField("title");
        // contentOffset and contentLength locate the UTF-8 bytes inside the title field relative
        // to its start; an absent field yields an empty string.
        return f0.present ? Utf8Codec.decodeRange(this.data, headerEnd + f0.start + f0.contentOffset, f0.contentLength) : "";
    }

    /**
     * Writes in place at payload byte 1 without changing the payload length, and returns this so
     * calls can be chained.
     */
    public final SyncBegin setOldest(long oldest) {

        // only available on RESPONSE messages
        if (this.getDelivery() != 2) {
            throw new IllegalStateException("Field oldest of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }

        // sets the value of the field oldest
        ByteUtils.writeLong(oldest, this.data, this.headerEnd() + 1, 8);
        return this;
    }

    /**
     * Same as setOldest, at payload byte 9.
     */
    public final SyncBegin setNewest(long newest) {

        // only available on RESPONSE messages
        if (this.getDelivery() != 2) {
            throw new IllegalStateException("Field newest of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }

        // sets the value of the field newest
        ByteUtils.writeLong(newest, this.data, this.headerEnd() + 9, 8);
        return this;
    }

    public final SyncBegin setTitle(String title) {
        if (getDelivery() != 2) {
            throw new IllegalStateException("Field title of SYNC_BEGIN is only available when delivery is RESPONSE.");
        }
        final Field2 f0 = this.getField("title");
        final Field2 f1 = this.getField("since");
        // A blank title is stored as zero bytes; encodeValue returns the whole payload with the
        // title field replaced, which is then checked and stored below.
        final byte[] s0 = f0.encodeValue(this.getPayload(), StringUtils.isBlank(title) ? new byte[0] : Utf8Codec.encode(title));
        // drops the optional part when everything from the since field on is zero
        if (ByteUtils.isZero(s0, f1.start, s0.length - f1.start)) {
            // Example: with since, conversation and title all zero or empty, the payload is cut to
            // since.start bytes (17: flags, oldest and newest) and marked as lacking the optional
            // part; otherwise the full rebuilt payload is kept with that mark set.
            this.setPayload(s0, 0, f1.start, false);
        } else {
            this.setPayload(s0, 0, s0.length, true);
        }
        return this;
    }

    public final SyncBegin setUuid(UUID conversation) {

        // if the delivery of the message is REQUEST
        if (this.getDelivery() == 1) {
            final Field2 f0 = this.getField("conversation");
            // For a request, f1 is the conversation field itself, so the zero check covers only
            // the 16 UUID bytes and a cut keeps the 8 byte since field.
            final Field2 f1 = this.getDelivery() == 1 ? f0 : this.getField("since");
            final byte[] s0 = this.getPayload();
            final byte[] s1 = new byte[16];
            // A null conversation leaves s1 all zero, which encodes the same as the nil UUID.
            if (conversation != null) {
                ByteUtils.writeLong(conversation.getMostSignificantBits(), s1, 0, 8);
                ByteUtils.writeLong(conversation.getLeastSignificantBits(), s1, 8, 8);
            }
            final byte[] s2 = f0.encodeValue(s0, s1);
            // Example: setting the nil UUID on a request leaves payload bytes 8–23 zero, so the
            // payload is cut to 8 bytes and the optional mark is cleared.
            if (ByteUtils.isZero(s2, f1.start, s2.length - f1.start)) {
                this.setPayload(s2, 0, f1.start, false);
            } else {
                this.setPayload(s2, 0, s2.length, true);
            }
            return this;

            // otherwise, if the delivery of the message is RESPONSE
        } else if (this.getDelivery() == 2) {
            final Field2 f0 = this.getField("conversation");
            // In a response, f1 is since, so the cut happens only when since, conversation and
            // title bytes are all zero, leaving the 17 byte fixed part.
            final Field2 f1 = this.getDelivery() == 1 ? f0 : this.getField("since");
            final byte[] s0 = this.getPayload();
            final byte[] s1 = new byte[16];
            if (conversation != null) {
                ByteUtils.writeLong(conversation.getMostSignificantBits(), s1, 0, 8);
                ByteUtils.writeLong(conversation.getLeastSignificantBits(), s1, 8, 8);
            }
            final byte[] s2 = f0.encodeValue(s0, s1);
            if (ByteUtils.isZero(s2, f1.start, s2.length - f1.start)) {
                this.setPayload(s2, 0, f1.start, false);
            } else {
                this.setPayload(s2, 0, s2.length, true);
            }
            return this;

            // otherwise
        } else {

            // throws an exception
            throw new IllegalStateException("Field conversation of SYNC_BEGIN is only available when delivery is REQUEST or RESPONSE.");
        }
    }

    @Override
    protected final void defineFields(FieldMap map) {
        // The field list depends on delivery, so delivery must be set before fields are defined;
        // any delivery other than 1 or 2 gets no fields.
        switch (this.getDelivery()) {
            case 1:
                map.addField(new Field2("since", 0, 8));
                map.addField(new Field2("conversation", map.last, 16));
                break;
            case 2:
                // Four flag bits share payload byte 0: compressed is bit 7,
                // firstSyncSincePowerReset bit 6, enableSnapshots bit 5 and incremental bit 4; the
                // getters then read oldest from byte 1.
                map.addField(new Field2("compressed", 0, 7, 1));
                map.addField(new Field2("firstSyncSincePowerReset", map.last, 6, 1));
                map.addField(new Field2("enableSnapshots", map.last, 5, 1));
                map.addField(new Field2("incremental", map.last, 4, 1));
                map.addField(new Field2("oldest", map.last, 8));
                map.addField(new Field2("newest", map.last, 8));
                map.addField(new Field2("since", map.last, 8));
                map.addField(new Field2("conversation", map.last, 16));
                // Title is given no length and comes last, after the 16 byte conversation.
                map.addField(new Field2("title", map.last));
                break;
        }
    }

    /**
     * The flags byte at the start of the payload.
     **/
    public int getFlags() {
        return ByteUtils.readInt(this.data, this.headerEnd() + 0, 1);
    }

    /**
     * Writes the flags byte at the start of the payload.
     **/
    public SyncBegin setFlags(int flags) {
        // Has no delivery check; in a request this byte is the first byte of the since field.
        ByteUtils.writeInt(flags, this.data, this.headerEnd() + 0, 1);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {

        final JsonObject subset;

        // Only WIRELESS output is filled in; for any other protocol null is returned and json is
        // left as it was.
        if (protocol == Protocol.WIRELESS) {

            if (getDelivery() == 2) {
                json.put("compressed", isCompressed());
                json.put("firstSyncSincePowerReset", isFirstSyncSincePowerReset());
                if (getDelivery() != 2) {
                    throw new IllegalStateException("Field enableSnapshots of SYNC_BEGIN is only available when delivery is RESPONSE.");
                }
                json.put("enableSnapshots", ByteUtils.getBit(this.getFlags(), 5));
                if (getDelivery() != 2) {
                    throw new IllegalStateException("Field incremental of SYNC_BEGIN is only available when delivery is RESPONSE.");
                }
                json.put("incremental", ByteUtils.getBit(this.getFlags(), 4));
                // Each timestamp is put both as its raw long and as text from
                // CalendarFactory.formatTimestamp.
                json.put("oldest", getOldest(), CalendarFactory.formatTimestamp(this.getOldest()));
                json.put("newest", getNewest(), CalendarFactory.formatTimestamp(this.getNewest()));
                // Since, conversation and title are listed only when the optional part is present,
                // matching what compact drops.
                if (this.isOpt()) {
                    json.put("since", getSince(), CalendarFactory.formatTimestamp(this.getSince()));
                    final UUID conversation = getConversation();
                    if (conversation == null) {
                        json.put("conversation", JsonObject.NULL, null);
                    } else {
                        json.put("conversation", conversation.toString(), null);
                    }
                    json.put("title", this.getTitle(), null);
                }
            } else if (getDelivery() == 1) {
                // A request always lists since, which is in its fixed part, and adds conversation
                // only when the optional part is present.
                json.put("since", getSince(), CalendarFactory.formatTimestamp(this.getSince()));
                if (this.isOpt()) {
                    final UUID conversation = getConversation();
                    if (conversation == null) {
                        json.put("conversation", JsonObject.NULL, null);
                    } else {
                        json.put("conversation", conversation.toString(), null);
                    }
                }
            }

            subset = json;

        } else {
            subset = null;
        }

        return subset;
    }

    /**
     * Drops the optional part and clears its mark: a request keeps 8 bytes (since) and a response
     * 17 (flags, oldest, newest); nothing happens if the part is already absent or delivery is
     * neither 1 nor 2.
     */
    public final void compact() {
        if (this.isOpt()) {
            if (getDelivery() == 1) {
                this.setPayload(this.getPayload(), 0, 8, false);
            } else if (getDelivery() == 2) {
                this.setPayload(getPayload(), 0, 17, false);
            }
        }
    }

    /**
     * Restores the optional part by zero-padding the payload with Arrays.copyOf, to 24 bytes for a
     * request (8 for since plus 16 for the UUID) and to 42 for a response, so the new fields read
     * as zero timestamps and the nil UUID until set.
     */
    public final void expand() {
        if (!this.isOpt()) {
            if (getDelivery() == 1) {
                this.setPayload(Arrays.copyOf(this.getPayload(), 24), 0, Integer.MAX_VALUE, true);
            } else if (getDelivery() == 2) {
                this.setPayload(Arrays.copyOf(this.getPayload(), 42), 0, Integer.MAX_VALUE, true);
            }
        }
    }
}
