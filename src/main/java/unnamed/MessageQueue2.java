/*
 * Holds a message queue that can sit in a chain of parent queues, where every add, status query
 * and device-information update is passed up to the top queue, which stores copies in its own
 * list. Reads go through nextMessage, which walks this queue's own list with a cursor under the
 * lock and skips entries whose origin matches the live session's id. getOldest and getNewest scan
 * the top queue's list for stroke-begin timestamps.
 */
package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.NewFirmwareMetadata;
import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageQueue2
{
    protected CopyOnWriteArrayList<Object> listeners;
    /**
     * Read position into this queue's own messages list, advanced only by nextMessage and reset by
     * addSyncEnd.
     */
    private int cursor;
    private int unused;
    protected MessageQueue2 parent;
    private WeakReference<SessionLayer> layerRef;
    protected ArrayList<Message2> messages;
    public DeviceInformation deviceInfo;
    /**
     * Monitor for messages and cursor; firstUnseen and addCopy take it again inside nextMessage,
     * which works because Java monitors are reentrant.
     */
    protected Object lock;
    
    /**
     * Both arguments are ignored: parent and layerRef both start null, so a new queue is a top
     * queue with no session.
     */
    private MessageQueue2(final SessionLayer weakReference, final MessageQueue2 parent) {
        super();
        this.listeners = new CopyOnWriteArrayList<Object>();
        this.cursor = 0;
        this.unused = 0;
        this.parent = null;
        this.layerRef = null;
        this.lock = new Object();
        this.messages = new ArrayList<Message2>();
    }
    
    /**
     * Returns the first index at or after n whose message either has origin 0 or does not match
     * the session id, or size if none qualifies.
     */
    private int firstUnseen(int n) {
        synchronized (this.lock) {
            final int size = this.messages.size();
            SessionLayer sessionLayer;
            if (this.layerRef == null) {
                sessionLayer = null;
            }
            else {
                sessionLayer = this.layerRef.get();
            }
            // When no layer is set or it has been collected, the id is 0, so the test below
            // accepts every message and the scan stops at n.
            final long sessionId = (sessionLayer != null) ? sessionLayer.sessionId : 0L;
            // skip messages that came from the current session
            for (; n < size; ++n) {
                final Message2 message2 = this.messages.get(n);
                if (message2.origin == 0L || message2.origin != sessionId) {
                    return n;
                }
            }
            return size;
        }
    }
    
    /**
     * The list receives a copy, so later changes to the caller's object do not reach the stored
     * entry.
     */
    private Message2 addCopy(final Message2 message2) {
        synchronized (this.lock) {
            final Message2 copy = message2.copy();
            this.messages.add(copy);
            return copy;
        }
    }
    
    private boolean reachesRoot() {
        for (MessageQueue2 parent = this; parent.parent != null; parent = parent.parent) {}
        return false;
    }
    
    public MessageQueue2() {
        this(null, null);
    }
    
    /**
     * Each queue in the chain keeps its own copy, made from the caller's object rather than from a
     * lower queue's copy; null clears the field at this level and still propagates.
     */
    public void setDeviceInformation(final DeviceInformation deviceInfo, final boolean b, final int n, final SyncBegin syncBegin) throws IOException {
        if (deviceInfo == null) {
            this.deviceInfo = null;
        }
        else {
            this.deviceInfo = deviceInfo.copy2();
        }
        if (this.parent != null) {
            this.parent.setDeviceInformation(deviceInfo, b, n, syncBegin);
        }
    }
    
    public void handleFirmwareMetadata(final NewFirmwareMetadata newFirmwareMetadata, final Callback callback) {
        if (this.parent != null) {
            this.parent.handleFirmwareMetadata(newFirmwareMetadata, callback);
        }
    }
    
    /**
     * Only the top queue stores; queues below it just forward.
     */
    public void addSyncBegin(final SyncBegin syncBegin) throws IOException {
        if (this.parent != null) {
            this.parent.addSyncBegin(syncBegin);
        }
        else {
            this.addCopy(syncBegin);
        }
    }
    
    public void addSyncEnd(final SyncEnd syncEnd) throws IOException {
        if (this.parent != null) {
            // Records the parent's current size, which is the index the end marker will take if
            // the parent is the top queue.
            this.cursor = this.parent.messages.size();
            this.parent.addSyncEnd(syncEnd);
        }
        else {
            this.addCopy(syncEnd);
        }
    }
    
    public void addMessage(final Message2 message2) throws IOException {
        if (this.parent != null) {
            this.parent.addMessage(message2);
        }
        else {
            this.addCopy(message2);
        }
    }
    
    /**
     * At the top queue these queries give fixed defaults: not pending, open, not done, not kept
     * open, writable, flags 0.
     */
    public boolean hasPending() {
        return this.parent != null && this.parent.hasPending();
    }
    
    public boolean applyWorkspace(final Bounds bounds) {
        return this.parent != null && this.parent.applyWorkspace(bounds);
    }
    
    public boolean isOpen() {
        return this.parent == null || this.parent.isOpen();
    }
    
    public boolean isDone() {
        return this.parent != null && this.parent.isDone();
    }

    public boolean isKeptOpen() {
        return this.parent != null && this.parent.isKeptOpen();
    }

    public boolean isReadOnly() {
        return this.parent != null && this.parent.isReadOnly();
    }

    public int getFlags() {
        return this.parent != null ? this.parent.getFlags() : 0;
    }
    
    public Message2 nextMessage() throws IOException {
        synchronized (this.lock) {
            this.cursor = this.firstUnseen(this.cursor);
            final int size = this.messages.size();
            if (this.cursor < size) {
                // Post-increment hands out the entry at the cursor and moves past it in one step.
                return this.messages.get(this.cursor++);
            }
            if (this.cursor == size) {
                if (this.reachesRoot()) {
                    return this.nextMessage();
                }
                // With nothing left, a done queue returns the NullMessage marker, while an
                // unfinished one falls through to null, meaning nothing yet.
                if (this.isDone()) {
                    return NullMessage.INSTANCE;
                }
            }
            return null;
        }
    }
    
    /**
     * Keeps the smallest stroke-begin time in the top queue, using -1 as "none seen"; times 50,
     * 30, 40 give 30, and a list with no stroke begins gives 0.
     */
    public final long getOldest() {
        MessageQueue2 messageQueue2 = this;
        while (messageQueue2.parent != null) {
            messageQueue2 = messageQueue2.parent;
        }
        long n = -1L;
        for (final Message2 message2 : messageQueue2.messages) {
            if (!message2.isType(MessageType.STROKE_BEGIN)) {
                continue;
            }
            final StrokeBegin strokeBegin = (StrokeBegin)message2;
            // Keeps the current minimum unless the first real value is still to be recorded.
            if (n >= 0L && n <= strokeBegin.getTime()) {
                continue;
            }
            n = strokeBegin.getTime();
        }
        if (n < 0L) {
            return 0L;
        }
        return n;
    }
    
    /**
     * Mirror of getOldest keeping the largest time; 50, 30, 40 give 50.
     */
    public final long getNewest() {
        MessageQueue2 messageQueue2 = this;
        while (messageQueue2.parent != null) {
            messageQueue2 = messageQueue2.parent;
        }
        long n = -1L;
        for (final Message2 message2 : messageQueue2.messages) {
            if (!message2.isType(MessageType.STROKE_BEGIN)) {
                continue;
            }
            final StrokeBegin strokeBegin = (StrokeBegin)message2;
            if (n >= 0L && n >= strokeBegin.getTime()) {
                continue;
            }
            n = strokeBegin.getTime();
        }
        if (n < 0L) {
            return 0L;
        }
        return n;
    }
    
    /**
     * Drops the list and links, so calls that read messages afterwards have no list to use.
     */
    public final void close() throws IOException {
        this.parent = null;
        this.messages = null;
        this.layerRef = null;
    }
    
    public final String getSessionId() {
        MessageQueue2 messageQueue2 = this;
        while (messageQueue2.parent != null) {
            messageQueue2 = messageQueue2.parent;
        }
        return null;
    }
    
    public final UUID getUuid() {
        MessageQueue2 messageQueue2 = this;
        while (messageQueue2.parent != null) {
            messageQueue2 = messageQueue2.parent;
        }
        return null;
    }
    
    /**
     * Only a queue with a parent can return a value; a top queue gives null.
     */
    public Bounds getConnection() {
        if (this.parent != null) {
            return this.parent.getConnection();
        }
        return null;
    }
    
    public final boolean isRoot() {
        MessageQueue2 messageQueue2 = this;
        while (messageQueue2.parent != null) {
            messageQueue2 = messageQueue2.parent;
        }
        return false;
    }
    
    public interface Callback
    {
    }
}
