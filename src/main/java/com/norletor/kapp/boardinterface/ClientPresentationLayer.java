package com.norletor.kapp.boardinterface;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.NewFirmwareMetadata;
import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;
import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.util.TimedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import unnamed.AnalyticsEventLogger;
import unnamed.Bounds;
import unnamed.ByteUtils;
import unnamed.ClientSessionFactory;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageQueue;
import unnamed.MessageQueue2;
import unnamed.MessageCursor;
import unnamed.MessageType;
import unnamed.Packet;
import unnamed.Asserts;
import unnamed.SessionPresenter;
import unnamed.SnapshotSaver;
import unnamed.MonotonicClock;

public class ClientPresentationLayer extends MessageQueue2 {

    public static final String LOG_TAG = ClientPresentationLayer.class.getSimpleName();
    /** Tracking incomplete strokes by their matching contact ID */
    private Map<Integer, List<Message2>> incompleteStrokesByContactId = new HashMap<Integer, List<Message2>>();
    /** Completed strokes waiting to be packetized, keyed by their stroke end message */
    private Map<Message2, List<Message2>> strokesAwaitingPacketization = new HashMap<Message2, List<Message2>>();
    /** Tracking packets waiting for ACK responses */
    private Map<Packet, List<Message2>> unacknowledgedPackets = new HashMap<Packet, List<Message2>>();
    /** Messages that need to be re-sent to the board */
    private Queue<Message2> resendQueue = new LinkedList<Message2>();
    /** Lock that is locked when modifying global queues (used when reading from the message queue, receiving ACKs, and re-syncing) */
    private Object syncLock = new Object();
    /** The timestamp of the last stroke begin message pass through this content layer */
    private long lastStrokeBeginTimestamp;
    /** Indicates that the listener is notified once the outgoing queue of a sync push runs empty */
    private boolean notifyOnSyncPushComplete;
    /** Indicates if we are waiting for a sync begin from the board */
    private boolean waitingForSyncBeginResponse;
    /**
     * Indicates that we have sent a sync begin request to the board to push drawings to
     * the host tablet.
     */
    private boolean syncBeginSent;
    /** The SessionLayer instance */
    private SessionLayer sessionLayer;
    /**
     * The queue of messages waiting to be sent to the board.
     */
    private MessageCursor outgoingSource;
    /**
     * Workspace bounds taken from a WORKSPACE message at the front of the outgoing queue.
     */
    private Bounds workspaceBounds;
    /**
     * The clock used to timestamp stroke begins, viewports and snapshots.
     */
    private final MonotonicClock clock;
    /**
     * Creates the queue of content to send to the board on a fresh sync.
     */
    public final MessageQueue contentSourceFactory;
    /**
     * Creates the queue of content to send to the board on a sync push or a later sync.
     */
    private final SnapshotSaver syncSourceFactory;
    /** Indicates the connected board is the host board; its viewport messages are ignored */
    private final boolean isHostBoard;
    /** A reference to this classes listener */
    private final ContentListener listener;
    /**
     * True if content is pushed to the board with a sync push instead of requesting a sync begin.
     */
    private final boolean isSyncPushMode;
    private final int deviceChannel;
    public SessionLayer.SessionLayerFactory sessionCallbacks = new ClientSessionFactory(this);

    public ClientPresentationLayer(MonotonicClock clock, MessageQueue contentSourceFactory,
                                   SnapshotSaver syncSourceFactory, boolean isHostBoard,
                                   boolean isSyncPushMode, int destinationChannel,
                                   ContentListener listener) {
        this.clock = clock;
        this.contentSourceFactory = contentSourceFactory;
        this.syncSourceFactory = syncSourceFactory;
        this.isHostBoard = isHostBoard;
        this.isSyncPushMode = isSyncPushMode;
        this.deviceChannel = destinationChannel;
        this.listener = listener;
    }

    @Override
    public final void setDeviceInformation(final DeviceInformation deviceInformation,
                                           final boolean formattingSet,
                                           int version,
                                           final SyncBegin syncBegin) throws IOException {
        super.setDeviceInformation(deviceInformation, formattingSet, version, syncBegin);
        if (formattingSet) {
            return; // no notification
        }

        Logger.debug(LOG_TAG, "presentationLayerShouldFormatContentForDevice: %s", deviceInformation);
        listener.onDeviceInformation(deviceInformation);

        if (isSyncPushMode) {
            // the listener is notified once, when all the pushed content has been sent
            notifyOnSyncPushComplete = true;
            Logger.debug(LOG_TAG, "Requesting sync push");
            outgoingSource = syncSourceFactory.createSource(deviceChannel);
            sessionLayer.resetDevice();
        } else {
            waitingForSyncBeginResponse = true;
            if (deviceInfo.getAnalog()) {
                if (0 < lastStrokeBeginTimestamp) {
                    Logger.debug(LOG_TAG, "Clearing content for analog board re-sync");
                    addMessage(new StrokeBegin()
                            .setObjectKind(0)
                            .setTime(clock.nextTimestamp()));
                    addMessage(new CircleShape().setRadius(65535));
                    addMessage(new LinePath().setDelta(2047, 2047));
                    addMessage(new StrokeEnd());
                }
                lastStrokeBeginTimestamp = 0;
            }
            Logger.debug(LOG_TAG, "Requesting sync begin: %s", lastStrokeBeginTimestamp);
            sessionLayer.startSyncBegin(lastStrokeBeginTimestamp, null, false);
        }
    }

    @Override
    public final void handleFirmwareMetadata(NewFirmwareMetadata firmwareMetadata, Callback callback) {
        super.handleFirmwareMetadata(firmwareMetadata, callback);

        DeviceInformation deviceInformation = SessionPresenter.getInstance().buildPresentationInfo().boardInfo;

        Logger.debug(LOG_TAG, "presentationLayerRemoteBoardRequiresRestartToInstallFirmware");
        if (8 == App.getInstance().updateState.state && deviceInformation != null) {
            AnalyticsEventLogger.trackFirmwareUpdate(true, false, deviceInformation, false,
                    firmwareMetadata.getVersion());
        }
        App.getInstance().setUpdateState(4);
    }

    @Override
    public final void addSyncBegin(SyncBegin syncBegin) {
        Logger.debug(LOG_TAG, "presentationLayerDidBeginReceivingSync: %s", syncBegin);
        listener.onContentMessage(syncBegin);

        waitingForSyncBeginResponse = false;
        // If we are resuming a sync, queue again every message not yet acknowledged, otherwise empty the existing queues
        if (outgoingSource != null && !syncBegin.isFirstSyncSincePowerReset()) {
            Logger.debug(LOG_TAG, "Preparing re-sync");

            // We need to resend:
            // * All unack'd packets
            // * Resend the messages (from strokesAwaitingPacketization)
            // * all incomplete strokes (from incompleteStrokesByContactId)
            // * Any messages in the current resend queue (these haven't been sent yet)
            Queue<Message2> messageQueue = new LinkedList<Message2>();

            // Make sure we don't interleave any in-flight messages during re-sync
            synchronized (syncLock) {
                for (List<Message2> messages : unacknowledgedPackets.values()) {
                    messageQueue.addAll(messages);
                }
                unacknowledgedPackets.clear();

                // Any strokes waiting for a packet callback before, add them back on
                for (List<Message2> messages : strokesAwaitingPacketization.values()) {
                    messageQueue.addAll(messages);
                }
                strokesAwaitingPacketization.clear();

                /// Add any messages that were not completed before (either a stroke in progress or a message in the resend queue) back into the queue
                for (List<Message2> inProgressStroke : incompleteStrokesByContactId.values()) {
                    messageQueue.addAll(inProgressStroke);
                }
                incompleteStrokesByContactId.clear();

                messageQueue.addAll(resendQueue);
                resendQueue = messageQueue;
            }
        } else {
            Logger.debug(LOG_TAG, "Initializing queue");
            try {
                incompleteStrokesByContactId.clear();
                strokesAwaitingPacketization.clear();
                unacknowledgedPackets.clear();
                resendQueue.clear();
                if (outgoingSource == null) {
                    outgoingSource = contentSourceFactory.cursorAt(deviceChannel);
                } else {
                    outgoingSource = syncSourceFactory.createSource(deviceChannel);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void addSyncEnd(SyncEnd syncEnd) {
        Logger.debug(LOG_TAG, "presentationLayerDidEndReceivingSync: %s", syncEnd);
        listener.onContentMessage(syncEnd);
    }

    @Override
    public final void addMessage(Message2 message) {
        Logger.verbose(LOG_TAG, "presentationLayerDidReceiveContentMessage: %s", message);
        if (InkMessage.isDrawingType(MessageType.fromId(message.getType()))) {
            InkMessage inkMessage = (InkMessage) message;
            inkMessage.setContactNumber(inkMessage.getContactNumber() + 40);
        }
        if (MessageType.STROKE_BEGIN == MessageType.fromId(message.getType())) {
            lastStrokeBeginTimestamp = ((StrokeBegin) message).getTime();

            if (deviceInfo.getAnalog()) {
                ((StrokeBegin) message).setTime(clock.nextTimestamp());
            }
        }
        if (MessageType.VIEWPORT == MessageType.fromId(message.getType())) {
            if (isHostBoard) {
                // Viewport messages are ignored for the host board
                return;
            }
            Viewport viewport = (Viewport) message;
            if (viewport.getTimestamp() == 0) {
                viewport.setTimestamp(clock.nextTimestamp());
            }
        }
        if (MessageType.SNAPSHOT == MessageType.fromId(message.getType())) {
            AnalyticsEventLogger.trackSnapshotTaken(App.getInstance(), syncSourceFactory, R.string.label_board);
            message = new TimedSnapshot(clock.nextTimestamp());
        }
        listener.onContentMessage(message);
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final boolean isDone() {
        return true;
    }

    @Override
    public final boolean isKeptOpen() {
        return true;
    }

    @Override
    public final boolean hasPending() {
        return true;
    }

    /**
     * Pops one message to send to the board.  A NullMessage is returned while waiting for a sync
     * begin response or when nothing is queued.  In sync push mode a sync begin is sent first, and
     * the listener is told once the pushed content has all been sent.  Outgoing ink messages are
     * tracked until they are acknowledged.
     *
     * @return The next message to be sent to the board.
     */
    @Override
    public final Message2 nextMessage() {
        synchronized (syncLock) {
            Message2 nextMessage;
            if (waitingForSyncBeginResponse) {
                nextMessage = new NullMessage();
                Logger.verbose(LOG_TAG, "presentationLayerNextMessageToSend: waitingForSyncBeginResponse");
            } else if (isSyncPushMode && !syncBeginSent) {
                // send a sync begin
                SyncBegin syncBegin = new SyncBegin(2)
                        .setOldest(0)
                        .setNewest(0);
                nextMessage = syncBegin;
                boolean enableSnapshots = !isHostBoard;
                if (syncBegin.getDelivery() != 2) {
                    throw new IllegalStateException("Field enableSnapshots of SYNC_BEGIN is only available when delivery is RESPONSE.");
                }
                // bit 5 of the flags enables snapshots
                syncBegin.setFlags(ByteUtils.setBit(syncBegin.getFlags(), enableSnapshots, 5));
                syncBeginSent = true;
            } else if (resendQueue.isEmpty()) {
                nextMessage = outgoingSource.next();

                // Skip the messages at the front that are neither drawing nor viewport messages
                while (nextMessage != null
                        && !(InkMessage.isDrawingType(MessageType.fromId(nextMessage.getType()))
                        || MessageType.VIEWPORT == MessageType.fromId(nextMessage.getType()))) {
                    switch (MessageType.fromId(nextMessage.getType())) {
                        case NULL:
                            // Null messages are returned as they are
                            return nextMessage;
                        default:
                            nextMessage = outgoingSource.next();
                    }
                }

                if (nextMessage == null) {
                    if (notifyOnSyncPushComplete) {
                        Logger.verbose(LOG_TAG, "presentationLayerNextMessageToSend: notifyOnSyncPushComplete");
                        notifyOnSyncPushComplete = false;
                        listener.onSyncPushComplete();
                    }
                    nextMessage = new NullMessage();
                } else {
                    if (!isHostBoard &&
                            MessageType.VIEWPORT == MessageType.fromId(nextMessage.getType())) {
                        Viewport viewport = (Viewport) nextMessage;
                        if (viewport.isTethered()) {
                            Logger.debug(LOG_TAG, "Viewport message from client, but for host board.  Turning off tether.");
                            viewport.setTethered(false);
                        }
                    }
                    Logger.verbose(LOG_TAG, "presentationLayerNextMessageToSend: %s", nextMessage);
                }
            } else {
                nextMessage = resendQueue.poll();
                Logger.verbose(LOG_TAG, "presentationLayerNextMessageToSend (resending): %s", nextMessage);
            }

            if (InkMessage.isDrawingType(MessageType.fromId(nextMessage.getType()))) {
                Logger.verbose(LOG_TAG, "trackOutgoing: %s", nextMessage);
                InkMessage message = (InkMessage) nextMessage;
                switch (MessageType.fromId(nextMessage.getType())) {
                    case STROKE_BEGIN:
                        List<Message2> newEntry = new ArrayList<Message2>();
                        newEntry.add(message);
                        List<Message2> oldEntry = incompleteStrokesByContactId.put(message.getContactNumber(), newEntry);
                        Asserts.assertNull("Existing incomplete stroke for stroke begin contact ID: " + message.getContactNumber() +
                                " Origin: " + message.origin, oldEntry);
                        break;
                    case STROKE_END:
                        List<Message2> inProgressStroke = incompleteStrokesByContactId.remove(message.getContactNumber());
                        Asserts.assertNotNull("No existing incomplete stroke for corresponding stroke end: " + message.getContactNumber() +
                                        " Origin: " + message.origin + ".",
                                inProgressStroke);
                        inProgressStroke.add(nextMessage);
                        strokesAwaitingPacketization.put(nextMessage, inProgressStroke);
                        break;
                    default:
                        inProgressStroke = incompleteStrokesByContactId.get(message.getContactNumber());
                        Asserts.assertNotNull("No existing incomplete stroke for path message: " + message.getContactNumber() +
                                        " Origin: " + message.origin + ".",
                                inProgressStroke);
                        inProgressStroke.add(message);
                        break;
                }
            }
            return nextMessage;
        }
    }

    @Override
    public final boolean applyWorkspace(Bounds bounds) {
        return listener.acceptWorkspaceBounds(bounds);
    }

    /**
     * Consumes the DEVICE_INFORMATION and WORKSPACE messages at the front of the outgoing queue
     * and returns the workspace bounds taken from a valid WORKSPACE message.
     *
     * @return The workspace bounds found so far, or null if none were found.
     */
    @Override
    public final Bounds getConnection() {
        Logger.debug(LOG_TAG, "presentationLayerShouldIndicateMinimumWorkspaceBounds");
        Logger.debug(LOG_TAG, "processLeadingNonContentMessages()");
        synchronized (syncLock) {
            Message2 message;
            leadingMessages:
            while ((message = outgoingSource.peek()) != null) {
                switch (MessageType.fromId(message.getType())) {
                    case DEVICE_INFORMATION:
                        Logger.debug(LOG_TAG, "Processed device info message.");
                        outgoingSource.take(); // consume the device info message and it doesn't matter what it is
                        break;
                    case WORKSPACE:
                        Logger.debug(LOG_TAG, "Translating workspace message in snapshot to bounds: %s", message);
                        Workspace workspace = (Workspace) message;
                        if (workspace.isValid()) {
                            workspaceBounds = new Bounds(workspace.getLeft(), workspace.getTop(),
                                    workspace.getRight() - workspace.getLeft(),
                                    workspace.getBottom() - workspace.getTop());
                        }
                        outgoingSource.take(); // consume the workspace message
                        break;
                    default:
                        break leadingMessages;
                }
            }
        }

        synchronized (syncLock) {
            Logger.debug(LOG_TAG, "Returning existing workspace bounds: %s", workspaceBounds);
            return workspaceBounds;
        }
    }

    public interface ContentListener {

        /**
         * Called for each content message received from the board, including sync begin and
         * sync end messages.
         *
         * @param nextMessage The application message to process.
         */
        public void onContentMessage(Message2 nextMessage);

        /**
         * Called when the device information is received from the board.
         *
         * @param deviceInformation The metadata sent from the board sent describing the board's
         *                          capabilities.
         */
        public void onDeviceInformation(DeviceInformation deviceInformation);

        /**
         * Called once all the pushed content has been sent during a sync push.
         */
        public void onSyncPushComplete();

        /**
         * Asks whether the given workspace bounds are accepted.
         *
         * @param workspaceBounds the bounds to check.
         * @return True if these bounds are accepted, false otherwise.
         */
        public boolean acceptWorkspaceBounds(Bounds workspaceBounds);
    }

    /**
     * Removes acknowledged packets, and the messages they carried, from the packets awaiting an ACK.
     */
    final class AcknowledgementListener extends TransportLayer.ListenerAdapter {
        @Override
        public void onPacketsAcked(ArrayList<Packet> packets) {
            synchronized (syncLock) {
                for (final Packet p : packets) {
                    List<Message2> acknowledgedMessages = unacknowledgedPackets.remove(p);
                    if (acknowledgedMessages != null) {
                        Logger.debug(LOG_TAG, "transportLayerDidReceiveAcknowledgementForSentPackets: %s", acknowledgedMessages.get(acknowledgedMessages.size() - 1));
                    }
                }
            }
        }
    }

    /**
     * Session layer that tracks packetized strokes until the board acknowledges their packets.
     */
    public final class PacketTrackingSession extends SessionLayer {
        public PacketTrackingSession(TransportLayer transportLayer) {
            sessionLayer = this;
            presentation = ClientPresentationLayer.this;
            setTransportLayer(transportLayer);
            transportLayer.addListener(new AcknowledgementListener(), false);
        }

        @Override
        public final void receiveRemoteMessage(Message2 message, TransportLayer transportLayer,
                                               Packet packet) {
            synchronized (syncLock) {
                List<Message2> packetizedMessages = strokesAwaitingPacketization.remove(message);
                if (packetizedMessages != null) {
                    Logger.debug(LOG_TAG, "transportLayerDidPacketizeMessage: %s", message);
                    unacknowledgedPackets.put(packet, packetizedMessages);
                }
            }
            super.receiveRemoteMessage(message, transportLayer, packet);
        }
    }
}
