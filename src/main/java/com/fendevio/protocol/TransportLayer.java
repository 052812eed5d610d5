/*
 * Provides a sequenced, windowed, rate-paced packet transport over a NetworkLayer connection.
 * Outgoing messages are queued, packed into packets by fillOutgoing, numbered and optionally
 * encrypted by sendPacket, and released by executeTimerTasks, which also retransmits
 * unacknowledged packets and sends standalone acks. Incoming packets enter handleIncomingPacket,
 * which drives a numeric state machine (0 through 10), puts data back in sequence order, retires
 * acknowledged packets through acknowledgePackets and hands payloads to ReceiveTask, which
 * decrypts, reassembles and parses messages for the SessionLayer. The timer thread, the dispatch
 * executor and outside callers share this state under the lock object. TransportLayerFactory fills
 * in the connection, settings and receive buffer that the constructor leaves unset, and
 * setSessionLayer starts the periodic pump.
 */
package com.fendevio.protocol;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import unnamed.AesCipher;
import unnamed.ByteUtils;
import unnamed.Delivery;
import unnamed.KeyHolder;
import unnamed.KeyValueMap;
import unnamed.Logger2;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.NetworkLayer;
import unnamed.NetworkLayer.Options;
import unnamed.Numbers;
import unnamed.Packet;
import unnamed.SequenceComparator;
import unnamed.StringUtils;
import unnamed.Truthiness;
import unnamed.TransportExecutor;
import unnamed.TransportPumpTask;
import unnamed.TransportThreadFactory;

public class TransportLayer {

    /**
     * Callbacks for transport events: onPacketsAcked receives the in-flight packets an incoming
     * ack retired, before they leave the window, and onStatsReady fires each time a statistics
     * window closes.
     */
    public interface TransportListener {
        void onPacketsAcked(ArrayList<Packet> acked);
        void onStatsReady();
    }

    /**
     * No-op implementation of both callbacks, so a subclass overrides only the one it needs.
     */
    public static class ListenerAdapter implements TransportListener {
        @Override
        public void onPacketsAcked(ArrayList<Packet> acked) {
        }

        @Override
        public void onStatsReady() {
        }
    }

    /**
     * Builds TransportLayer instances through a reflectively resolved public no-argument
     * constructor, then wires each new instance to a connection.
     */
    public static final class TransportLayerFactory {

        /**
         * Stays null when the constructor lookup failed; create then returns null for every call.
         */
        private Constructor<?> constructor;

        /**
         * Lookup errors are printed and swallowed, so a class without a public no-argument
         * constructor yields a factory whose create always returns null.
         */
        private TransportLayerFactory(Class<?> instanceClazz) {
            super();

            try {
                constructor = instanceClazz.getConstructor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public TransportLayerFactory() {
            this(TransportLayer.class);
        }

        /**
         * Returns null instead of throwing when the constructor is missing or instantiation or
         * setup fails. Setup runs under the new instance's lock so no other thread sees it
         * half-configured.
         */
        public final TransportLayer create(NetworkLayer connection) {

            if (constructor == null) {
                return null;
            }

            TransportLayer transportLayer = null;
            try {
                transportLayer = (TransportLayer)constructor.newInstance();

                synchronized (transportLayer.lock) {
                    // Held weakly, so this transport does not keep the connection reachable;
                    // getConnection returns null once the reference is cleared.
                    transportLayer.connection = connection != null ? new WeakReference<NetworkLayer>(connection) : null;
                    NetworkLayer.Options options = connection != null ? connection.getOptions() : null;
                    // Without a connection, or when the connection reports no options, the
                    // defaults are used so settings is never left null.
                    transportLayer.settings = options != null ? options.copy() : NetworkLayer.Options.DEFAULT.copy();
                    // Room for one packet plus two max-size packets of unparsed bytes; for
                    // example, with bytesPerPacket 20 and a maxSize of 512 the buffer holds 1044
                    // bytes.
                    transportLayer.receiveBuffer = new byte[transportLayer.settings.bytesPerPacket + (Packet.PacketLimits.maxSize * 2)];
                    transportLayer.receiveBufferLength = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                transportLayer = null;
            }

            return transportLayer;
        }
    }

    /**
     * Processing for one received packet. dispatchPacket sets connection and packet, then runs the
     * task inline or on the dispatch executor; messages collects what the parse produced so the
     * inline caller can inspect it afterwards.
     */
    final class ReceiveTask implements Runnable {
        public NetworkLayer connection;
        public Packet packet;
        public ArrayList<Message2> messages = new ArrayList<Message2>();
        @Override
        public final void run() {
            try {

                // Only the bytes after the header are decrypted; the header stays readable because
                // sequence, ack and payload fields are taken from it. The decrypt cipher carries
                // CBC chaining across calls, so packets must reach this point in the order the
                // peer encrypted them.
                if (TransportLayer.this.decryptCipher != null) {
                    // HeaderLayout.length is divided by 8 here and throughout to give the header's
                    // size in bytes, which is where the encrypted region starts.
                    byte[] decrypted = TransportLayer.this.decryptCipher.update(packet.data, Packet.HeaderLayout.length / 8, packet.data.length - (Packet.HeaderLayout.length / 8));

                    ByteUtils.swapBytes(packet.data, Packet.HeaderLayout.length / 8, decrypted, 0, packet.data.length - (Packet.HeaderLayout.length / 8));

                    for (TransportListener listener : TransportLayer.this.listeners) {
                    }
                }

                // Checks the header-declared payload range against the real array before copying:
                // a negative offset or length, or a payload running past the end of data, is
                // rejected.
                int payloadOffset = packet.getPayloadOffset();
                int payloadLength = packet.getPayloadLength();
                if (payloadOffset < 0 || payloadLength < 0 || payloadLength > packet.data.length - payloadOffset) {
                    throw new IllegalArgumentException("Packet payload exceeds packet bounds");
                }
                // If the payload would not fit beside the unparsed bytes already buffered, the
                // buffered bytes are discarded and the exception below reports the failure through
                // handleFailure.
                if (payloadLength > TransportLayer.this.receiveBuffer.length - TransportLayer.this.receiveBufferLength) {
                    TransportLayer.this.receiveBufferLength = 0;
                    throw new IllegalStateException("Receive buffer capacity exceeded by unparsed data");
                }
                // Appends this payload after any partial message left from earlier packets, so a
                // message split across packets is reassembled here.
                ByteUtils.copyBytes(TransportLayer.this.receiveBuffer, TransportLayer.this.receiveBufferLength, packet.data, payloadOffset, payloadLength);
                TransportLayer.this.receiveBufferLength += payloadLength;
                // Clears everything past the valid bytes so bytes left from earlier, longer
                // contents do not remain behind the data being parsed.
                ByteUtils.fillZero(TransportLayer.this.receiveBuffer, TransportLayer.this.receiveBufferLength, TransportLayer.this.receiveBuffer.length - TransportLayer.this.receiveBufferLength);
                // The return value is treated as the number of bytes consumed; bytes of an
                // incomplete trailing message stay buffered for the next packet.
                int bytesRead = Message2.parseAll(TransportLayer.this.receiveBuffer, 0, TransportLayer.this.receiveBufferLength, messages);
                if (bytesRead > 0) {
                    TransportLayer.this.stats.getCurrent().bytesReceived += (long)bytesRead;
                    // Moves the unconsumed remainder to the front: with 300 bytes buffered and 250
                    // consumed, the last 50 bytes move to index 0 and the length becomes 50.
                    if (bytesRead < TransportLayer.this.receiveBufferLength) {
                        ByteUtils.copyBytes(TransportLayer.this.receiveBuffer, 0, TransportLayer.this.receiveBuffer, bytesRead, TransportLayer.this.receiveBufferLength - bytesRead);
                        TransportLayer.this.receiveBufferLength -= bytesRead;
                    } else {
                        TransportLayer.this.receiveBufferLength = 0;
                    }
                }

                // Messages are handed on in parse order; with no session layer attached they are
                // skipped and lost.
                for (Message2 message : messages) {
                    if (!TransportLayer.hasSessionLayer(TransportLayer.this.sessionLayer)) {
                        continue;
                    }

                    if (TransportLayer.this.sessionLayer == null)
                        continue;

                    TransportLayer.this.sessionLayer.receiveMessage(message, TransportLayer.this, connection);
                }
            } catch (Exception e) {
                // Failures are reported to the connection rather than rethrown, because this may
                // be running on the dispatch executor thread where no caller would see them.
                if (connection != null) {
                    connection.handleFailure(e, "Transport layer message dispatcher");
                }
            }
        }
    }

    /**
     * Gathers traffic counters for the current time window. getCurrent lazily creates the window
     * that counters are added to, and takeSnapshot closes it once it is at least 7 seconds old,
     * derives the rates and starts a new one; both are synchronized on the tracker.
     */
    public static final class StatsTracker {

        public static final class ConnectionStats {

            /**
             * Both ends are System.nanoTime values; windowEnd stays 0 until takeSnapshot closes
             * the window.
             */
            public long windowStart;
            public long windowEnd;

            public long packetsReceived;
            public long packetsSent;
            public long packetsDropped;
            public long packetsRetransmitted;
            public long bytesReceived;
            public long bytesSent;

            /**
             * Derived rates stay NaN until the window is closed, so an open window reports no
             * rates.
             */
            public double receivePacketRate;
            public double sendPacketRate;
            public double dropRate;
            public double retransmitRate;
            public double receiveKbps;
            public double sendKbps;

            /**
             * Acknowledgement latencies in milliseconds appended by acknowledgePackets;
             * sampleCount is the number of valid entries and the array grows by 200 whenever it
             * fills.
             */
            public long[] latencySamples;
            public int sampleCount;
            public long maxLatency;
            public long minLatency;
            public double meanLatency;
            public double latencyDeviation;


            /**
             * windowStart is a System.nanoTime reading.
             */
            public ConnectionStats(long windowStart) {
                super();

                this.windowStart = windowStart;

                receivePacketRate = Double.NaN;
                sendPacketRate = Double.NaN;
                dropRate = Double.NaN;
                retransmitRate = Double.NaN;
                receiveKbps = Double.NaN;
                sendKbps = Double.NaN;

                latencySamples = new long[200];
                maxLatency = Long.MAX_VALUE;
                minLatency = Long.MIN_VALUE;
                meanLatency = Double.NaN;
                latencyDeviation = Double.NaN;
            }


            @Override
            public final String toString() {
                String info = "";
                if (windowEnd > 0 || packetsReceived > 0 || packetsSent > 0) {
                    StringBuffer buffer = new StringBuffer();
                    // Rates under 10 kbps get two decimals so small values do not round away.
                    if (receiveKbps < 10) {
                        buffer.append(String.format(Locale.ROOT, "received: %d packets, %1.1f packets/second, %d bytes, %1.2f kbps good", packetsReceived, receivePacketRate, bytesReceived, receiveKbps));
                    } else {
                        buffer.append(String.format(Locale.ROOT, "received: %d packets, %1.1f packets/second, %d bytes, %1.1f kbps good", packetsReceived, receivePacketRate, bytesReceived, receiveKbps));
                    }
                    buffer.append("; ");
                    if (sendKbps < 10) {
                        buffer.append(String.format(Locale.ROOT, "sent: %d packets, %1.1f packets/second, %d bytes useful data, %1.2f kbps", packetsSent, sendPacketRate, bytesSent, sendKbps));
                    } else {
                        buffer.append(String.format(Locale.ROOT, "sent: %d packets, %1.1f packets/second, %d bytes useful data, %1.1f kbps", packetsSent, sendPacketRate, bytesSent, sendKbps));
                    }
                    if (packetsDropped > 0) {
                        buffer.append("; ");
                        buffer.append(String.format(Locale.ROOT, "dropped: %d packets, %1.2f packets/second", packetsDropped, dropRate));
                    }
                    if (packetsRetransmitted> 0) {
                        buffer.append("; ");
                        buffer.append(String.format(Locale.ROOT, "retransmitted: %d packets, %1.2f packets/second", packetsRetransmitted, retransmitRate));
                    }
                    if (!Double.isNaN(meanLatency)) {
                        buffer.append("; ");
                        // Prints as min ≤ mean±deviation ≤ max in milliseconds, and only after
                        // takeSnapshot has computed the mean.
                        buffer.append(String.format(Locale.ROOT, "ack latency: %d \u2264 %1.1f\u00b1%1.1f \u2264 %d ms", minLatency, meanLatency, latencyDeviation, maxLatency));
                    }
                    info = buffer.toString();
                }

                return info;
            }
        }

        private ConnectionStats current;


        /**
         * Returns null until the current window is at least 7 seconds old, and also when no window
         * exists yet, because this method never creates one. Otherwise it returns the closed
         * window with its rates filled in and installs a fresh window starting now.
         */
        public final synchronized ConnectionStats takeSnapshot() {

            long now = System.nanoTime();

            boolean report = false;

            if (current != null) {

                if (now - current.windowStart >= (7L * 1000 * 1000 * 1000)) {
                    report = true;
                    current.windowEnd = now;
                    // Converts the nanosecond span to seconds for the per-second rates.
                    double duration = (current.windowEnd - current.windowStart) / (1000.0 * 1000 * 1000);

                    current.receivePacketRate = (current.packetsReceived / duration);
                    current.sendPacketRate = (current.packetsSent / duration);
                    current.dropRate = (current.packetsDropped / duration);
                    current.retransmitRate = (current.packetsRetransmitted / duration);
                    // Bytes times 8 gives bits and dividing by 1000 gives kilobits: 7000 bytes
                    // over 7 seconds gives 7000*8/(1000*7) = 8.0 kbps.
                    current.receiveKbps = (current.bytesReceived * 8) / (1000 * duration);
                    current.sendKbps = ((current.bytesSent * 8) / (1000 * duration));
                    // Population standard deviation over the window's samples: for samples 10, 20
                    // and 30 the mean is 20 and the deviation is sqrt((100+0+100)/3), about 8.2.
                    if (current.sampleCount > 0) {
                        double sum = 0;
                        long max = Long.MIN_VALUE;
                        long min = Long.MAX_VALUE;
                        for (int p = 0; p < current.sampleCount; ++p) {
                            max = Math.max(max, current.latencySamples[p]);
                            min = Math.min(min, current.latencySamples[p]);
                            sum += current.latencySamples[p];
                        }
                        current.minLatency = min;
                        current.maxLatency = max;

                        double mean = sum / current.sampleCount;
                        sum = 0;

                        for (int p = 0; p < current.sampleCount; ++p) {
                            sum += Math.pow(mean - current.latencySamples[p], 2);
                        }

                        current.meanLatency = mean;
                        current.latencyDeviation = Math.sqrt(sum / current.sampleCount);
                        current.sampleCount = 0;
                    }
                }
            }

            ConnectionStats stats = null;
            // Only a closed window is handed out, so a caller never receives a window that
            // counters are still being added to.
            if (report) {
                stats = current;
                current = new ConnectionStats(now);
            }

            return stats;
        }

        /**
         * Lazily starts the first window, so counting begins at the first counter update rather
         * than at construction.
         */
        public final synchronized ConnectionStats getCurrent() {

            if (current == null) {
                current = new ConnectionStats(System.nanoTime());
            }

            return current;
        }
    }

    static int createdCount = 0;
    static int destroyedCount = 0;

    /**
     * Guards state, sequence numbers, deadlines, the packet lists and the send staging buffer
     * across the timer thread, the dispatch executor and outside callers.
     */
    Object lock;

    /**
     * Cleared by initiateShutdown when closing from state 0 or 1.
     */
    WeakReference<NetworkLayer> connection;
    boolean active;

    /**
     * Gives the window size, packet size, pacing rate and packing rules; it is set by the factory
     * or setSettings, and the constructor leaves it null.
     */
    Options settings;
    /**
     * A null cipher means that direction is not encrypted.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Copy-on-write, so the iteration loops see a fixed snapshot while listeners can be added from
     * other threads.
     */
    public CopyOnWriteArrayList<TransportListener> listeners;
    /**
     * Numeric connection state. 0 after reset or close, 1 after connect, 2 after listen, 3 after
     * receiving a SYN in state 2, and 4 once a handshake completes. 5 to 8 follow a local FIN, and
     * 9 and 10 follow a FIN from the peer.
     */
    int state;
    /**
     * 0 means no reason yet. 1 is a local close from state 4 and 2 is a peer FIN in state 4. -1 is
     * a local disconnect from a failed handshake or a timeout, -2 a peer FIN during the handshake,
     * and -3 abort. Most paths write it only while it is still 0.
     */
    public int closeReason;

    private boolean localEncryption;
    private boolean remoteEncryption;

    /**
     * Bytes from received payloads not yet parsed into whole messages; receiveBufferLength counts
     * the valid bytes at the front.
     */
    byte[] receiveBuffer;
    int receiveBufferLength;
    /**
     * Sequence number given to the next packet created with the 4095 marker; reset sets it to 4095
     * and listen and connect pick a fresh start.
     */
    int localSeq;
    /**
     * Next in-order sequence number expected from the peer; -1 after reset.
     */
    int remoteSeq;
    /**
     * Sequence number of the last in-order packet received, sent back as the ack number. Only
     * values from 1 to 4094 cause the ack flag to be set.
     */
    int ackNumber;
    /**
     * Time at which a standalone acknowledgement becomes due; 0 means none is scheduled.
     * executeTimerTasks sends an ack-only packet when it passes and no data packet is ready.
     */
    long retransmitDeadline;
    /**
     * When set, every accepted packet makes the acknowledgement due at once instead of after
     * delayedAckInterval.
     */
    private boolean fastAck;
    /**
     * Packets accepted since the last transmission; it shortens the ack delay once it reaches two
     * fifths of the window.
     */
    int ackCount;
    private long lastReceiveTime;
    private long lastSendTime;
    /**
     * Millisecond deadline for the current handshake or close step; 0 disables it. When it is
     * reached, executeTimerTasks closes the connection.
     */
    long timeoutDeadline;
    /**
     * With lastSendTime, used by pumpWindow to tell the session layer it is idle at least every 35
     * seconds.
     */
    private long quietDeadline;
    /**
     * When redundantDataInterval is positive, an ack falling due after this time goes out as a
     * numbered empty packet instead of a pure ack.
     */
    private long redundantDataDeadline;

    /**
     * All intervals are milliseconds compared against connection.nowMillis values; retryCount is
     * the number of retransmissions allowed before the connection is closed.
     */
    long retryInterval;
    long synRepeatInterval;
    long abortDueInterval;
    int retryCount;
    long supervisionTimeout;

    /**
     * Null until applyOptions receives device-status-interval; only a configured value is pushed
     * to the session layer.
     */
    private Long deviceStatusInterval;

    StatsTracker stats;

    private long delayedAckInterval;
    private long redundantAckInterval;
    private long redundantDataInterval;
    /**
     * Runs TransportPumpTask every 50 ms; it is created by setSessionLayer and shut down by reset.
     */
    private ScheduledThreadPoolExecutor timer;


    /**
     * Created on first dispatch; being single-threaded, it processes asynchronous receive tasks
     * one at a time in submission order, which the receive buffer and the CBC decrypt chain rely
     * on.
     */
    ExecutorService dispatchExecutor;

    /**
     * Packets built while the window was full; they have no sequence number yet and enter the
     * window in arrival order as space frees.
     */
    ArrayDeque<Packet> pendingPackets;
    /**
     * The send window. flags 1 marks a packet ready to transmit and flags 2 one sent and waiting
     * for its dueTime; acknowledgePackets removes packets once they are acked.
     */
    ArrayList<Packet> inFlightPackets;
    /**
     * When between 1 and 4094, executeTimerTasks transmits only the in-flight packet with this
     * sequence number; setSettings clears it to 0.
     */
    int rejectedSeq;

    /**
     * Received packets not yet processed because an earlier sequence number is still missing.
     */
    ArrayList<Packet> outOfOrderPackets;

    /**
     * Key identifiers that newSecurityExchangeData picks from; null or empty means 0 is offered.
     */
    short[] cipherKeys;
    short[] signatureKeys;

    /**
     * Recycled packets, guarded by its own monitor; only acknowledged packets of the current
     * bytesPerPacket size are returned here.
     */
    private ArrayDeque<Packet> packetPool;
    /**
     * Messages waiting to be packed into packets by fillOutgoing.
     */
    private ArrayDeque<Message2> sendQueue;

    public SessionLayer sessionLayer;


    /**
     * Sets default timing values in milliseconds and empty collections. settings and receiveBuffer
     * stay null until the factory or setSettings provides them, so an instance is not usable
     * straight from this constructor.
     */
    public TransportLayer() {
        super();

        lock = new Object();
        listeners = new CopyOnWriteArrayList<TransportListener>();
        sessionLayer = null;
        packetPool = new ArrayDeque<Packet>();

        outOfOrderPackets = new ArrayList<Packet>();

        retryInterval = 12 * 1000;
        synRepeatInterval = 1000;
        abortDueInterval = 4000;
        retryCount = 2;
        supervisionTimeout = 30000;

        stats = new StatsTracker();
        redundantDataInterval = 0;

        pendingPackets = new ArrayDeque<Packet>();
        inFlightPackets = new ArrayList<Packet>();
        sendQueue = new ArrayDeque<Message2>();

        sendBuffer = new byte[Packet.PacketLimits.maxSize * 3];
        sendBufferLength = 0;

        delayedAckInterval = 500;
        redundantAckInterval = (long)(5.5 * 1000);

        // Puts sequence numbers, deadlines and state at their closed-state starting values; no
        // session layer is attached yet, so reset notifies nobody.
        reset();
    }


    /**
     * Pooled packets are discarded because obtainPacket sizes new packets from
     * settings.bytesPerPacket and reused ones would keep the old size; the packet selection filter
     * is cleared as well.
     */
    public final void setSettings(Options settings) {

        synchronized (lock) {
            this.settings = settings.copy();
            this.packetPool.clear();
            this.rejectedSeq = 0;
        }
    }

    /**
     * Only enqueues the message; it is packed and sent when fillOutgoing next runs from connect or
     * executeTimerTasks.
     */
    public final void queueMessage(Message2 message) {

        synchronized (lock) {
            this.sendQueue.add(message);
        }

        for (TransportListener listener : this.listeners) {
        }
    }

    /**
     * Starts a close based on state and returns whether it did anything; with no connection, or in
     * any other state, it returns false. States 0 and 1 hand the close straight to the connection
     * and notify the session without sending a FIN. State 4 sends a FIN and moves to 5, and state
     * 9 sends FIN+ACK and moves to 10, each with an abortDueInterval deadline.
     */
    public final boolean initiateShutdown(String reason) {
        NetworkLayer connection = this.getConnection();

        boolean success = false;

        String origin = "FIN/transportLayerShouldInitiateShutdown" + (StringUtils.isBlank(reason) ? "" : (":" + reason));
        if (connection != null) {
            if (state == 0 || state == 1) {
                connection.transmit(this, "transportLayerShouldInitiateShutdown: " + reason);
                this.connection = null;
                if (this.sessionLayer != null) {
                    this.sessionLayer.onTransportClosed();
                }
                success = true;
            } else if (state == 4) {
                if (closeReason == 0) {
                    closeReason = 1;
                }
                // The 4095 marker makes sendPacket give the FIN the next local sequence number, so
                // the peer must acknowledge it like data.
                Packet packet = obtainPacket().setSeqNum(4095);
                packet.setFin(true);
                packet = sendPacket(packet);
                packet.origin = origin;
                // If the close does not progress before this deadline, executeTimerTasks closes
                // the connection.
                timeoutDeadline = connection.nowMillis() + abortDueInterval;
                this.state = 5;
                success = true;
            } else if (state == 9) {
                Packet packet = obtainPacket().setSeqNum(4095);
                packet.setFin(true);
                packet.setAck(true);
                packet = sendPacket(packet);
                packet.origin = origin;
                timeoutDeadline = connection.nowMillis() + abortDueInterval;
                this.state = 10;
                success = true;
            }
        }

        return success;
    }


    /**
     * Passive open: picks the initial local sequence number and waits in state 2 for a SYN, giving
     * up after abortDueInterval. Throws unless the transport is in state 0.
     */
    public final void listen(NetworkLayer connection) {
        synchronized (lock) {
            if (state != 0) {
                throw new IllegalStateException("Transport layer must be in the CLOSED state to accept an incoming connection.");
            }
            localSeq = settings.pickSeqNum();
            timeoutDeadline = connection.nowMillis() + abortDueInterval;
            state = 2;
        }
    }

    /**
     * Active open: same precondition as listen, but moves to state 1 and sends a SYN immediately.
     */
    public final void connect(NetworkLayer connection) {
        if (state != 0) {
            throw new IllegalStateException("Transport layer must be in the CLOSED state to accept an incoming connection.");
        }
        localSeq = settings.pickSeqNum();

        timeoutDeadline = connection.nowMillis() + abortDueInterval;
        state = 1;
        if (this.sessionLayer != null) {
            // Called before the SYN packet is built.
            this.sessionLayer.sendDeviceInformation();
        }

        // forceSyn produces one SYN-flagged packet even when nothing is queued, and a limit of 1
        // allows only one packing round.
        fillOutgoing(true, "SYN/networkLayerDidEstablishOutgoingConnection", 1);
    }

    // Core

    private Packet sendPacket(Packet packet) {

        if (inFlightPackets.size() >= getWindowSize()) {
            pendingPackets.add(packet);
            for (TransportListener listener : listeners) {
            }
        } else {
            packet.flags = 1;

            // Numbers are assigned only at admission, so parked packets take their numbers in the
            // order they enter the window.
            if (packet.getSeqNum() == 4095) {
                packet.setSeqNum(localSeq);
                localSeq = Packet.SeqNumField.wrapSeq(localSeq);
            }


            // Pure acks (sequence 0) are never encrypted. The checksum is recomputed afterwards
            // because the bytes changed, and the encrypt cipher's CBC chain links each packet to
            // the one encrypted before it.
            if (packet.getSeqNum() != 0 && encryptCipher != null) {
                byte[] encrypted = encryptCipher.update(packet.data, Packet.HeaderLayout.length / 8, packet.data.length - (Packet.HeaderLayout.length / 8));

                ByteUtils.swapBytes(packet.data, Packet.HeaderLayout.length / 8, encrypted, 0, packet.data.length - (Packet.HeaderLayout.length / 8));
                packet.updateChecksum();

                for (TransportListener listener : listeners) {
                }
            }

            // Zero tells executeTimerTasks to stamp the time of the first real transmission, which
            // acknowledgePackets later uses for latency.
            packet.sentTime = 0;

            inFlightPackets.add(packet);
            for (TransportListener listener : listeners) {
            }
        }

        return packet;
    }


    /**
     * Runs after each retransmission: if rate adjustment is disabled it is switched back on and
     * adjustRate is called with true, the opposite of the idle path in executeTimerTasks.
     */
    private void updateStats(long now, String flag) {
        int reason = 0;
        Options s = settings;
        if (!s.enabled) {
            s.enabled = true;
            reason += s.adjustRate(now, true);
        }

        if (reason != 0 && listeners != null) {
            for (TransportListener listener : listeners) {
                int packetsPerSecond = settings.packetsPerSecond;
            }
        }
    }

    /**
     * Returns the first FIN-flagged packet in the list, or null for a null list or one without a
     * FIN; it tells whether a local FIN has been acknowledged.
     */
    private static Packet findFinPacket(ArrayList<Packet> acked) {
        Packet fin = null;

        if (acked != null) {
            for (Packet p : acked) {
                if (p.isFin()) {
                    fin = p;
                    break;
                }
            }
        }

        return fin;
    }

    /**
     * Entry point for every received packet. It counts the packet, records the receive time used
     * for supervision, then acts by state. States 1, 2 and 3 run the handshake; the remaining
     * non-zero states accept data in sequence order, retire acked packets and advance the close
     * sequence. In state 0 the packet is only counted.
     */
    public final void handleIncomingPacket(NetworkLayer connection, Packet packet) {
        stats.getCurrent().packetsReceived++;

        synchronized (lock) {
            long now = connection.nowMillis();

            lastReceiveTime = now;

            // A SYN without ACK starts a passive handshake; a FIN closes; anything else is counted
            // as dropped.
            if (state == 2) {
                if (packet.isFin()) {
                    closeReason = -2;
                    timeoutDeadline = 0;
                    state = 0;
                    if (this.sessionLayer != null) {
                        this.sessionLayer.onTransportClosed();
                    }
                    connection.transmit(this, "Remote peer requested connection be terminated with fin flag, listening state..");
                } else if (packet.isSyn() && packet.isAck() == false) {
                    // The peer's initial sequence number becomes the ack number, and the next
                    // expected number follows it.
                    ackNumber = packet.getSeqNum();

                    remoteSeq = Packet.SeqNumField.wrapSeq(packet.getSeqNum());
                    // Makes the acknowledgement due on the next timer tick.
                    retransmitDeadline = now;
                    timeoutDeadline = now + abortDueInterval;
                    state = 3;

                    if (sessionLayer != null) {
                        SessionLayer.initialize();
                    }

                    // Handled inline, so the SYN's payload is processed before the reply is built.
                    dispatchPacket(packet, connection, "handling SYN i.e., moving from LISTENING to SYN-RECEIVED", false);

                    // The reply is a SYN-flagged packet; executeTimerTasks adds the ACK flag when
                    // it transmits, because ackNumber is now valid.
                    fillOutgoing(true, "SYN-ACK/newtorkLayerDidReceivePacket", 1);
                } else {
                    stats.getCurrent().packetsDropped++;
                }
            } else if (state == 1) {
                // Only a SYN+ACK whose ack retires our SYN completes the active handshake; any
                // other acked packet closes the connection with reason -1.
                if (packet.isFin()) {
                    closeReason = -2;
                    timeoutDeadline = 0;
                    state = 0;
                    if (this.sessionLayer != null) {
                        this.sessionLayer.onTransportClosed();
                    }
                    connection.transmit(this, "Remote peer requested connection be terminated with fin flag, syn sent state.");
                } else if (packet.isSyn() && packet.isAck()) {
                    ArrayList<Packet> acked = acknowledgePackets(packet, now);
                    Packet synPacket = null;
                    // inFlightPackets keeps admission order, so the first acked packet is the
                    // oldest one, which should be the SYN.
                    if (acked != null && acked.isEmpty() == false) {
                        synPacket = acked.get(0);
                    }
                    if (synPacket == null || synPacket.isSyn() == false) {
                        // not syn-ack
                        closeReason = -1;
                        timeoutDeadline = 0;
                        state = 0;
                        if (this.sessionLayer != null) {
                            this.sessionLayer.onTransportClosed();
                        }
                        connection.transmit(this, "Locally initiated disconnect on unset syn flag.");
                    } else {
                        ackNumber = packet.getSeqNum();
                        remoteSeq = Packet.SeqNumField.wrapSeq(packet.getSeqNum());
                        retransmitDeadline = now;
                        timeoutDeadline = 0;
                        state = 4;
                        if (this.sessionLayer != null) {
                            this.sessionLayer.onTransportConnected(this);
                        }
                        // Handled asynchronously, unlike the SYN in state 2.
                        dispatchPacket(packet, connection, "handling SYN-ACK i.e., moving from SYN-SENT to ESTABLISHED", true);
                    }
                } else {
                    stats.getCurrent().packetsDropped++;
                }
            } else if (state == 3) {
                // Waits for the ACK that completes a passive handshake. It must not carry SYN, its
                // sequence must be the expected one or 0 for a pure ack, and its ack must retire
                // our SYN, which went out with the ACK flag.
                if (packet.isFin()) {
                    closeReason = -2;
                    timeoutDeadline = 0;
                    state = 0;
                    if (this.sessionLayer != null) {
                        this.sessionLayer.onTransportClosed();
                    }
                    connection.transmit(this, "Remote peer requested termination with fin flag, syn received state");
                } else if (packet.isSyn() == false && packet.isAck() && (packet.getSeqNum() == remoteSeq || packet.getSeqNum() == 0)) {
                    ArrayList<Packet> acked = acknowledgePackets(packet, now);
                    Packet synPacket = null;
                    if (acked != null && acked.isEmpty() == false) {
                        synPacket = acked.get(0);
                    }
                    if (synPacket == null || synPacket.isSyn() == false || synPacket.isAck() == false) {
                        // not syn-ack
                        closeReason = -1;
                        timeoutDeadline = 0;
                        state = 0;
                        if (this.sessionLayer != null) {
                            this.sessionLayer.onTransportClosed();
                        }
                        connection.transmit(this, "Locally-initiated disconnect, syn received state");
                    } else {
                        timeoutDeadline = 0;
                        state = 4;

                        // A pure ack carries no data, so the expected number stays where it is.
                        if (packet.getSeqNum() != 0) {
                            ackNumber = packet.getSeqNum();
                            remoteSeq = Packet.SeqNumField.wrapSeq(packet.getSeqNum());

                            ++ackCount;
                            // Delayed ack: due after delayedAckInterval, but at once when ackCount
                            // reaches two fifths of the window, and never later than an already
                            // scheduled deadline. With windowSize 10 the threshold is 10*2/5 = 4,
                            // so a third packet sets now+500 and a fourth sets now.
                            retransmitDeadline = Math.min(retransmitDeadline > 0 ? retransmitDeadline : Long.MAX_VALUE, now + (ackCount >= (settings.windowSize * 2) / 5 ? 0 : delayedAckInterval));
                            if (fastAck) {
                                retransmitDeadline = now;
                            }
                        }

                        if (sessionLayer != null) {
                            sessionLayer.onTransportConnected(this);
                        }

                        dispatchPacket(packet, connection, "handling ACK after SYN-ACK i.e., moving from SYN-RECEIVED to ESTABLISHED", true);
                    }
                } else {
                    stats.getCurrent().packetsDropped++;
                }
            } else if (state != 0) {
                // A SYN after the handshake is dropped.
                if (packet.isSyn()) {
                    stats.getCurrent().packetsDropped++;
                } else {
                    int incomingSeq = packet.getSeqNum();
                    if (incomingSeq != 0) {
                        // Distance ahead of the expected number, modulo 4095. With remoteSeq 4090,
                        // incoming 3 gives -4087, which becomes 8 and is accepted. A distance of
                        // 2047 or more is treated as outside the window: an ack is made due at
                        // once and the packet is dropped.
                        int diff = incomingSeq - remoteSeq;
                        // Outside the receive window: re-acknowledge and drop
                        if ((diff < 0 ? diff + 4095 : diff) >= 2047) {
                            retransmitDeadline = now;
                            stats.getCurrent().packetsDropped++;
                            return;
                        }
                    }
                    // Every packet goes through the reorder list; after sorting relative to the
                    // expected number, in-order packets and pure acks are taken from the front
                    // until a gap is found, and later ones wait for the gap to fill.
                    outOfOrderPackets.add(packet);
                    final int expectedAck = remoteSeq;
                    Collections.sort(outOfOrderPackets, new SequenceComparator(TransportLayer.this, expectedAck));
                    while (outOfOrderPackets.isEmpty() == false) {
                        int seqNum = outOfOrderPackets.get(0).getSeqNum();
                        if (seqNum != remoteSeq && seqNum != 0) {
                            break;
                        }
                        packet = outOfOrderPackets.remove(0);
                        ArrayList<Packet> acked = acknowledgePackets(packet, now);
                        // Pure acks are processed for their ack but do not advance the receive
                        // sequence or the ack schedule.
                        if (seqNum != 0) {
                            ackNumber = seqNum;
                            ++ackCount;
                            retransmitDeadline = Math.min(retransmitDeadline > 0 ? retransmitDeadline : Long.MAX_VALUE, now + (ackCount >= (settings.windowSize * 2) / 5 ? 0 : delayedAckInterval));
                            if (fastAck) {
                                retransmitDeadline = now;
                            }
                            remoteSeq = Packet.SeqNumField.wrapSeq(packet.getSeqNum());
                        }
                        // A FIN in state 4 moves to 9 with an immediate ack; initiateShutdown then
                        // sends our FIN+ACK and moves on to 10 within the same call.
                        if (state == 4) {
                            if (packet.isFin()) {
                                if (closeReason == 0) {
                                    closeReason = 2;
                                }
                                retransmitDeadline = now;
                                timeoutDeadline = now + abortDueInterval;
                                state = 9;
                                if (this.sessionLayer != null) {
                                    SessionLayer.onRemoteClose();
                                }

                                initiateShutdown("TransportLayer.networkLayerDidReceivePacket");
                            }
                        } else if (state == 5) {
                            Packet finAcked = findFinPacket(acked);
                            if (finAcked != null) {
                                if (packet.isFin()) {
                                    retransmitDeadline = now;
                                    timeoutDeadline = now + abortDueInterval;
                                    state = 8;
                                } else {
                                    timeoutDeadline = now + abortDueInterval;
                                    state = 6;
                                }
                            } else if (packet.isFin()) {
                                retransmitDeadline = now;
                                timeoutDeadline = now + abortDueInterval;
                                state = 7;
                            }
                        } else if (state == 6) {
                            if (packet.isFin()) {
                                retransmitDeadline = now;
                                timeoutDeadline = now + abortDueInterval;
                                state = 8;
                            }
                        } else if (state == 8) {
                            if (packet.isFin()) {
                                retransmitDeadline = now;
                            }
                        } else if (state == 9) {
                            retransmitDeadline = now;
                        } else if (state == 7) {
                            Packet finAcked = findFinPacket(acked);
                            if (finAcked != null) {
                                timeoutDeadline = now + abortDueInterval;
                                state = 8;
                            }
                        } else if (state == 10) {
                            Packet finAcked = findFinPacket(acked);
                            if (finAcked != null) {
                                timeoutDeadline = 0;
                                state = 0;
                                if (sessionLayer != null) {
                                    sessionLayer.onTransportClosed();
                                }
                                connection.transmit(this, "Terminating connection from LAST_ACK state.");
                            }
                        }
                        // Acked packets are recycled only if their size matches the current
                        // bytesPerPacket, so packets built under earlier settings are dropped
                        // instead of pooled.
                        if (acked != null) {
                            for (Packet p : acked) {
                                p.flags = 0;
                                synchronized(packetPool) {
                                    if (p.data.length == settings.bytesPerPacket) {
                                        packetPool.push(p);
                                    }
                                }
                            }
                        }
                        // The payload is delivered in every state except 8 and 0, where the
                        // connection has finished.
                        if (state != 8 && state != 0) {
                            dispatchPacket(packet, connection, "handling normal packet in ESTABLISHED state", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a packet's payload to a ReceiveTask. Pure acks (sequence 0) carry nothing to deliver.
     * When async is true the task goes to the single-thread executor; otherwise it runs on the
     * caller's thread and is timed.
     */
    private void dispatchPacket(Packet packet, NetworkLayer connection, String origin, boolean async) {
        if (packet.getSeqNum() == 0) {
            return;
        }

        // A FIN that has options and whose bytes after the header are all zero has nothing to
        // parse and is skipped.
        boolean handled = packet != null && packet.isFin() && packet.hasOptions() && ByteUtils.isZero(packet.data, Packet.HeaderLayout.start + (Packet.HeaderLayout.length / 8), packet.data.length - (Packet.HeaderLayout.start + Packet.HeaderLayout.length / 8));
        if (handled) {
            return;
        }

        for (TransportListener listener : listeners) {
        }

        ReceiveTask task = new ReceiveTask();
        task.connection = connection;
        task.packet = packet.copy();
        // The executor is created under the lock so concurrent first dispatches cannot create two
        // of them.
        synchronized (lock) {
            if (dispatchExecutor == null) {
                dispatchExecutor = Executors.newSingleThreadExecutor(Executors.privilegedThreadFactory());
            }
        }

        if (async) {
            dispatchExecutor.submit(task);
        } else {
            long start = System.nanoTime();
            task.run();
            ArrayList<Message2> messages = task.messages;
            long elapsed = System.nanoTime() - start;
            // Inline processing over 25 ms (25*1000*1000 ns) is logged with the type and delivery
            // of each parsed message.
            if (elapsed > 25 * 1000 * 1000) {
                StringBuffer buffer = null;
                if (messages != null && messages.isEmpty() == false) {
                    for (Message2 m : messages) {
                        if (buffer == null) {
                            buffer = new StringBuffer();
                            buffer.append("; ");
                        } else {
                            buffer.append(", ");
                        }
                        String name = MessageType.getName(m.getType());
                        buffer.append(name);
                        buffer.append('/');
                        String delivery = Delivery.name(m.getDelivery());
                        buffer.append(delivery);
                    }
                }
                String info = buffer != null ? buffer.toString() : "";
                Logger2.getInstance().warn(origin, "processing took too long, took %d ns%s", elapsed, info);
            }
        }
    }

    /**
     * Applies tuning values from a key-value map; an absent key leaves its field unchanged, except
     * the two coercion key lists, which become null when absent. Afterwards a configured
     * device-status interval is pushed to the session layer, even when options is null.
     */
    public final void applyOptions(KeyValueMap options) {
        if (options != null) {
            if (options.containsKey("retry-interval")) {
                retryInterval = Numbers.toLong(options.get("retry-interval"));
            }
            if (options.containsKey("abort-due-interval")) {
                abortDueInterval = Numbers.toLong(options.get("abort-due-interval"));
            }
            if (options.containsKey("syn-repeat-interval")) {
                synRepeatInterval = Numbers.toLong(options.get("syn-repeat-interval"));
            }
            if (options.containsKey("retry-count")) {
                retryCount = Numbers.toInt(options.get("retry-count"));
            }
            if (options.containsKey("supervision-timeout")) {
                supervisionTimeout = Numbers.toInt(options.get("supervision-timeout"));
            }
            if (options.containsKey("coerce-signature-key")) {
                // Invalid identifiers make parseKeyList throw, leaving the earlier fields already
                // updated.
                signatureKeys = parseKeyList(options.get("coerce-signature-key"), KeyHolder.signSeeds);
            } else {
                signatureKeys = null;
            }
            if (options.containsKey("coerce-cipher-key")) {
                cipherKeys = parseKeyList(options.get("coerce-cipher-key"), KeyHolder.keySeeds);
            } else {
                cipherKeys = null;
            }
            if (options.containsKey("fast-ack")) {
                fastAck = Truthiness.isTruthy((Object) options.get("fast-ack"));
            }
            if (options.containsKey("delayed-ack-interval")) {
                delayedAckInterval = Numbers.toLong(options.get("delayed-ack-interval"));
            }
            if (options.containsKey("redundant-ack-interval")) {
                redundantAckInterval = Numbers.toLong(options.get("redundant-ack-interval"));
            }
            if (options.containsKey("redundant-data-interval")) {
                redundantDataInterval = Numbers.toLong(options.get("redundant-data-interval"));
            }
            if (options.containsKey("device-status-interval")) {
                deviceStatusInterval = Numbers.toLong(options.get("device-status-interval"));
            }
        }

        if (this.sessionLayer != null && this.deviceStatusInterval != null) {
            SessionLayer session = this.sessionLayer;
            long interval = this.deviceStatusInterval;
            // A changed interval also clears a positive idleDeadline on the session.
            if (interval != session.syncIntervalMs) {
                session.syncIntervalMs = interval;
                if (session.idleDeadline > 0) {
                    session.idleDeadline = 0;
                }
            }
        }
    }

    /**
     * Parses a comma-separated list of decimal or 0x-prefixed hex identifiers, keeping only the
     * low 16 bits of each. Zero entries are skipped, identifiers not in valid throw
     * IllegalArgumentException, and malformed numbers throw NumberFormatException. A blank list
     * gives null, while a list of only zeros gives an empty array.
     */
    private static short[] parseKeyList(String list, short[] valid) {
        short[] coerceList = null;
        if (StringUtils.isBlank(list) == false) {
            ArrayList<Short> keys = new ArrayList<Short>();
            String[] pieces = StringUtils.split(list, new char[]{','});
            for (String k : pieces) {
                int v;
                if (k.startsWith("0x")) {
                    v = Integer.parseInt(k.substring(2), 16);
                } else {
                    v = Integer.parseInt(k);
                }

                short keyId = (short)(v & 0x0000FFFF);
                if (keyId != 0) {
                    if (KeyHolder.indexOf(keyId, valid) >= 0 == false) {
                        throw new IllegalArgumentException(String.format(Locale.ROOT, "Specified coersion key identifier \"%s\" is not a recognized key identifier", k));
                    }
                    keys.add(new Short(keyId));
                }
            }
            coerceList = new short[keys.size()];
            for (int p = 0; p < keys.size(); ++p) {
                coerceList[p] = keys.get(p).shortValue();
            }
        }

        return coerceList;
    }


    /**
     * Periodic driver. It returns false in state 0 and true in state 2 without doing anything.
     * Otherwise it works out how many send slots the pacing rate allows, admits parked packets,
     * packs new ones, and for each slot transmits one ready packet or a standalone ack. It also
     * enforces retry and receive timeouts. Packets go to the connection only after the lock is
     * released; the return value says whether anything was sent.
     */
    public final boolean executeTimerTasks(NetworkLayer connection, long now) {
        boolean terminate = false;
        Boolean handled = null;
        String terminateInfo = "Terminate network layer in timer tasks.";
        ArrayList<Packet> sendPackets = null;

        synchronized (lock) {

            if (state == 0) {
                return false;
            }

            if (state == 2) {
                return true;
            }

            Options s = settings;
            if (!s.frozen) {
                int reason = 0;

                // Once at least 1000 ms have passed since s.lastTime, rate adjustment is switched
                // off and adjustRate is called with false; the first call only records the time.
                if (s.lastTime > 0) {
                    long interval = now - s.lastTime;
                    if (interval >= 1000) {
                        s.enabled = false;
                        reason += s.adjustRate(now, false);
                    }
                } else {
                    s.lastTime = now;
                }

                if (reason != 0 && listeners != null) {
                    for (TransportListener listener : listeners) {
                        int packetsPerSecond = settings.packetsPerSecond;
                    }
                }
            }

            int addCount = 0;

            if (!s.frozen) {
                // Pacing budget: loadFactor collects elapsed milliseconds and each slot costs one
                // interval. With 20 packets per second the interval is 50 ms; 120 ms elapsed from
                // 0 gives one slot at the 40 ms (80%) threshold, leaving 70, then a second slot,
                // leaving 20 to carry forward.
                double interval = (1000.0 / s.packetsPerSecond);

                // The first call credits one full interval, so it can send at once.
                double delta = s.lastSeenTime != 0 ? now - s.lastSeenTime : interval;
                s.loadFactor += delta;
                s.lastSeenTime = now;

                if (s.loadFactor >= interval * 0.8) {
                    ++addCount;
                    s.loadFactor -= interval;
                    while (s.loadFactor >= interval) {
                        s.loadFactor -= interval;
                        ++addCount;
                    }
                }

                // While paused, at most one slot is used per call.
                if (addCount > 1 && s.paused) {
                    addCount = 1;
                }
            }


            synchronized(lock) {
                // Parked packets enter the window first, so they get their sequence numbers before
                // anything packed in this call.
                while (pendingPackets.isEmpty() == false && inFlightPackets.size() < getWindowSize()) {
                    Packet packet = pendingPackets.pop();
                    packet = sendPacket(packet);
                }

                fillOutgoing(false, "DATA/populateOutgoingPacketsInFlight", addCount);
            }

            // The closed snapshot itself is not kept; listeners are only told that a window has
            // ended.
            if (stats.takeSnapshot() != null) {
                if (listeners != null) {
                    for (TransportListener listener : listeners) {
                        listener.onStatsReady();
                    }
                }
            }

            // Supervision: nothing received for supervisionTimeout ms makes the deadline due now,
            // which takes the closing branch below.
            if (lastReceiveTime > 0 && now > lastReceiveTime + supervisionTimeout) {
                timeoutDeadline = now;
            }

            if (timeoutDeadline <= 0 || now < timeoutDeadline) {
                for (int a = 0; a < addCount; ++a) {
                    Packet packet = null;
                    // Packets whose wait has passed become ready again. A packet that is due again
                    // after retryCount+1 transmissions closes the connection: with retryCount 2
                    // that is after three transmissions.
                    for (Packet p : inFlightPackets) {
                        assert p != null;
                        if (p.flags == 2 && p.dueTime <= now) {
                            p.flags = 1;
                            if (p.retryCount >= retryCount + 1) {
                                for (TransportListener listener : listeners) {
                                }
                                timeoutDeadline = 0;
                                state = 0;
                                terminateInfo = "Locally-initiated disconnect packet retry count exceeded " + p.retryCount + " > " + retryCount;
                                break;
                            }
                        }
                        // The first ready packet in window order is chosen, limited to rejectedSeq
                        // when that holds a real sequence number.
                        if (p.flags == 1 && packet == null && (rejectedSeq <= 0 || rejectedSeq >= 4095 || rejectedSeq == p.getSeqNum())) {
                            packet = p;
                        }
                    }
                    // With no data ready, a due ack goes out alone. After redundantDataDeadline
                    // the packet takes a fresh sequence number so the peer has to acknowledge it;
                    // otherwise sequence 0 makes it a pure ack.
                    if (packet == null && state != 0 && retransmitDeadline > 0 && retransmitDeadline <= now && ackNumber > 0 && ackNumber < 4095) {
                        String origin = null;
                        packet = obtainPacket();
                        if (redundantDataDeadline > 0 && redundantDataDeadline <= now) {
                            packet.setSeqNum(4095);
                            origin = "REDUNDANT-DATA/transportLayerShouldExecuteTimerTasks";
                        } else {
                            packet.setSeqNum(0);
                            origin = "ACK/transportLayerShouldExecuteTimerTasks";
                        }

                        packet.setPayload(null, true, null);

                        packet = sendPacket(packet);
                        packet.origin = origin;
                    }

                    if (packet != null) {
                        // Each numbered transmission pushes the redundant-data deadline forward.
                        if (redundantDataInterval > 0 && packet.getSeqNum() != 0) {
                            redundantDataDeadline = now + redundantDataInterval;
                        }
                        // Marked as waiting. A SYN is repeated after synRepeatInterval, anything
                        // else after retryInterval.
                        packet.flags = 2;
                        int missedIntervals = packet.retryCount++;
                        packet.intervalIndex = a + 1;
                        packet.intervalCount = addCount;

                        packet.dueTime = now + (packet.isSyn() ? synRepeatInterval : retryInterval);
                        // Every transmission carries the current ack, so a scheduled standalone
                        // ack is no longer needed; it is replaced by the redundant-ack deadline or
                        // cleared.
                        packet.setAck(ackNumber > 0 && ackNumber < 4095);
                        packet.setAckNum(ackNumber);
                        retransmitDeadline = redundantAckInterval > 0 ? now + redundantAckInterval : 0;
                        ackCount = 0;
                        // Recomputed after the ack fields change.
                        packet.updateChecksum();

                        // Kept from the first transmission, so measured latency includes any
                        // retransmission delay.
                        if (packet.sentTime <= 0) {
                            packet.sentTime = now;
                        }

                        if (sendPackets == null) {
                            sendPackets = new ArrayList<Packet>();
                        }
                        sendPackets.add(packet);

                        // The count before incrementing: 0 means a first transmission, anything
                        // higher a retransmission, which is counted and may switch rate adjustment
                        // back on.
                        if (missedIntervals == 0) {
                            stats.getCurrent().packetsSent++;
                        } else {
                            stats.getCurrent().packetsSent ++;
                            stats.getCurrent().packetsRetransmitted++;
                            updateStats(now, "packet retransmission");
                        }

                        // Nothing ever acknowledges a pure ack, so it leaves the window once it is
                        // sent.
                        if (packet.getSeqNum() == 0) {
                            inFlightPackets.remove(packet);
                        }

                        handled = true;
                    }
                    if (state == 0) {
                        // Breaks out of n-addCounts
                        terminate = true;
                        handled = false;
                        break;
                    }

                    if (packet == null) {
                        // Breaks out of n-addCounts
                        break;
                    }
                }
            } else {
                // Timeout branch: a handshake, close step or supervision deadline has passed, so
                // the connection closes with reason -1 unless a reason is already set.
                terminate = true;
                terminateInfo = "Locally-initiated disconnect due to no packet received in last " + (now - lastReceiveTime) + " ms (end of loop exit)";
                if (closeReason == 0) {
                    closeReason = -1;
                }
                timeoutDeadline = 0;
                state = 0;
                if (sessionLayer != null) {
                    sessionLayer.onTransportClosed();
                }
                handled = false;
                connection.transmit(this, "Locally-initiated disconnect due to no packet received in last " + (now - lastReceiveTime) + " ms");
            }
        }

        // Network calls happen after the lock is released. On termination nothing collected is
        // sent and reset clears all transport state.
        if (terminate) {
            connection.transmit(this, terminateInfo);
            reset();
        } else if (sendPackets != null) {
            for (Packet packet : sendPackets) {
                connection.sendPacket(packet, this);
            }
        }

        return handled != null ? handled : false;
    }


    /**
     * Estimates how many packets the queued messages need: the ceiling of queued bytes over
     * payload capacity. With 100 payload bytes per packet and 250 queued bytes this gives
     * (250+99)/100 = 3.
     */
    private int pendingPacketCount() {
        int pendingPacketCount = 0;

        if (this.sendQueue.isEmpty() == false) {
            int pendingBytes = 0;
            synchronized (this.lock) {
                for (Message2 m : this.sendQueue) {
                    pendingBytes += m.length;
                }
            }

            pendingPacketCount = (pendingBytes + (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8)) - 1) / (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8));
        }

        return pendingPacketCount;
    }


    /**
     * Picks a random signature and cipher key identifier from the coercion lists, or 0 where a
     * list is absent or empty.
     */
    public final SecurityExchangeData newSecurityExchangeData() {
        short signatureKey = signatureKeys != null && signatureKeys.length > 0 ? signatureKeys[(int)(Math.random() * signatureKeys.length)] : (short)0;
        short cipherKey = cipherKeys != null && cipherKeys.length > 0 ? cipherKeys[(int)(Math.random() * cipherKeys.length)] : (short)0;

        return new SecurityExchangeData(signatureKey, cipherKey);
    }


    /**
     * AES in CBC mode without padding: each update processes whole 16-byte blocks, and chaining
     * carries over from one packet to the next. packetCoding chooses the key material and is
     * remembered in localEncryption.
     */
    public final void setLocalCipher(SecurityExchangeData securityExchange, boolean packetCoding) {
        localEncryption = packetCoding;
        encryptCipher = AesCipher.createCipher(Cipher.ENCRYPT_MODE, SecurityExchangeData.getKeyMaterial(securityExchange, localEncryption), SecurityExchangeData.getNonceA(securityExchange), "AES/CBC/NoPadding");

        for (TransportListener listener : this.listeners) {
        }
    }

    /**
     * Mirror of setLocalCipher for incoming packets; ReceiveTask decrypts with it in arrival
     * order.
     */
    public final void setRemoteCipher(SecurityExchangeData securityExchange, boolean packetCoding) {
        remoteEncryption = packetCoding;

        decryptCipher = AesCipher.createCipher(Cipher.DECRYPT_MODE, SecurityExchangeData.getKeyMaterial(securityExchange, remoteEncryption), SecurityExchangeData.getNonceA(securityExchange), "AES/CBC/NoPadding");

        for (TransportListener listener : this.listeners) {
        }
    }

    /**
     * Swaps the attached session layer, detaching the old one only if it still points back to this
     * transport. The first time a session is set, it also starts the timer that runs
     * TransportPumpTask every 50 ms; reset stops it.
     */
    public final void setSessionLayer(SessionLayer sessionLayer) {
        synchronized (this.lock) {

            if (this.sessionLayer != sessionLayer) {
                SessionLayer oldValue = this.sessionLayer;
                this.sessionLayer = null;

                if (oldValue != null && oldValue.getTransportLayer() == this) {
                    oldValue.setTransportLayer(null);
                }

                this.sessionLayer = sessionLayer;
                if (this.sessionLayer != null) {
                    this.sessionLayer.setTransportLayer(this);
                }

                if (this.timer == null) {
                    this.timer = new TransportExecutor(this, 1, new TransportThreadFactory(this));

                    this.timer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                    this.timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

                    TransportPumpTask task = new TransportPumpTask(this);
                    this.timer.scheduleWithFixedDelay(task, 50L, 50L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice.
     */
    public final void addListener(TransportListener listener, boolean retainWeak) {
        this.listeners.add(listener);
    }

    /**
     * Null when no connection was bound, after initiateShutdown dropped it, or once the weak
     * reference is cleared.
     */
    public final NetworkLayer getConnection() {
        return connection != null ? connection.get() : null;
    }

    private int getWindowSize() {
        return settings.windowSize;
    }

    protected static boolean hasSessionLayer(SessionLayer sessionLayer) {
        return sessionLayer != null;
    }

    /**
     * Reuses a pooled packet after zeroing its bytes and send bookkeeping, or allocates one of the
     * current bytesPerPacket size with maxRetries copied from retryCount.
     */
    private Packet obtainPacket() {

        Packet packet;

        synchronized (packetPool) {
            if (packetPool.isEmpty()) {
                packet = new Packet(settings.bytesPerPacket);

                packet.maxRetries = retryCount;
            } else {

                packet = packetPool.pop();

                ByteUtils.fillZero(packet.data, 0, packet.data.length);
                packet.flags = 0;
                packet.sentTime = 0;
                packet.retryCount = 0;
                packet.intervalIndex = 0;
                packet.intervalCount = 0;

                if (packet.getHeader() != 0) {
                    packet = null;
                }
            }
        }
        return packet;
    }

    /**
     * Called by the pump task: in state 4 with a session attached, it tells the session whether
     * the transport is idle and how many more packets it could usefully queue. With windowSize 10
     * and idleLoadLimit 0.5 the threshold is 5; 2 in flight plus 1 pending is idle and gives
     * desired = 2, always kept between 1 and 30.
     */
    public static void pumpWindow(TransportLayer transportLayer) {
        long now = System.currentTimeMillis();
        if (transportLayer.state == 4 && transportLayer.sessionLayer != null) {
            boolean idle = false;
            int inFlight = transportLayer.inFlightPackets.size();
            int pending = transportLayer.pendingPacketCount();
            int queue = (int)(transportLayer.getWindowSize() * transportLayer.settings.idleLoadLimit);
            if ((inFlight + pending) <= queue) {
                idle = true;
            }


            // A busy transport is still reported idle once it has gone more than 35 seconds
            // without an idle report, and the quiet deadline then moves 35 seconds ahead.
            if (idle) {
                transportLayer.lastSendTime = now;
                transportLayer.quietDeadline = transportLayer.lastSendTime + 35000;
            } else if (transportLayer.lastSendTime > 0 && now - transportLayer.lastSendTime > 35000 && transportLayer.quietDeadline < now) {
                transportLayer.quietDeadline = now + 35000;

                for (TransportLayer.TransportListener listener : transportLayer.listeners) {
                }

                transportLayer.lastSendTime = now;
                transportLayer.quietDeadline = transportLayer.lastSendTime + 35000;
                idle = true;
            }

            int capacity = inFlight + pending;
            int desired = Math.min(Math.max(queue - capacity, 1), 30);

            transportLayer.sessionLayer.update(transportLayer, transportLayer.getConnection(), idle, desired);
        }
    }

    private byte[] sendBuffer;
    private int sendBufferLength;


    /**
     * Returns to state 0 and clears sequence numbers, deadlines and packet lists. The timer is
     * stopped first and outside the lock, the dispatch executor is shut down, and the session is
     * notified after the lock is released.
     */
    private void reset() {
        if (this.timer != null) {
            this.timer.shutdown();
            this.timer = null;
        }

        SessionLayer session = null;
        synchronized (lock) {
            state = 0;
            outOfOrderPackets.clear();
            remoteSeq = -1;
            localSeq = 4095;
            ackNumber = -1;
            retransmitDeadline = 0;
            ackCount = 0;
            timeoutDeadline = 0;
            inFlightPackets.clear();
            pendingPackets.clear();
            sendQueue.clear();
            session = this.sessionLayer;

            if (dispatchExecutor != null) {
                dispatchExecutor.shutdown();
                dispatchExecutor = null;
            }
        }

        if (session != null) {
            session.onTransportClosed();
        }
    }


    /**
     * Packs queued messages into packets, for at most limit rounds and only while there is a
     * forced SYN, queued messages or staged bytes. Each round moves messages into sendBuffer, cuts
     * packets from it and admits them through sendPacket. Any tail kept for the next round moves
     * to the front, and the session layer is then told about each drained message with the round's
     * first packet.
     */
    private void fillOutgoing(boolean forceSyn, String origin, int limit) {
        ArrayList<Message2> msgs = new ArrayList<Message2>();
        int max = limit;
        for (int a = 0; a < max && (forceSyn || !sendQueue.isEmpty() || sendBufferLength > 0); ++a) {
            Packet finished = null;
            synchronized (lock) {
                msgs.clear();
                ByteUtils.fillZero(sendBuffer, sendBufferLength, sendBuffer.length - sendBufferLength);
                // Normally one payload's worth is staged. Spanning, or a head message bigger than
                // one payload, lets the staged total reach two max-size packets.
                int payloadCapacity = (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8));
                // Spanning, or a head message larger than one payload, allows a double-sized chunk
                int copyLimit = (settings.allowSpan || (!sendQueue.isEmpty() && sendQueue.peek().length > payloadCapacity) ? (Packet.PacketLimits.maxSize * 2) : payloadCapacity) - sendBufferLength;
                // The return value is used as the bytes copied; the drained messages are collected
                // in msgs.
                sendBufferLength += Message2.drainInto(sendQueue, sendBuffer, sendBufferLength, copyLimit, msgs);
                if (settings.requirePadding) {
                    // Rounds the staged bytes up to whole payloads with zero filler: with 100-byte
                    // payloads, 130 staged bytes become 200.
                    int paddedBytes = (sendBufferLength + (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8)) - 1) / (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8)) * (settings.bytesPerPacket - (Packet.HeaderLayout.length / 8));
                    if (paddedBytes > sendBufferLength) {
                        ByteUtils.fillZero(sendBuffer, sendBufferLength, paddedBytes - sendBufferLength);
                        sendBufferLength = paddedBytes;
                    }
                }
                int bytesCopied = 0;
                // Once the queue is empty, a short tail is sent now; while more messages are
                // queued and spanning is allowed, the tail waits to be filled by the next round.
                boolean syncModeActive = sendQueue.isEmpty();
                while (forceSyn || (settings.bytesPerPacket + bytesCopied <= sendBufferLength || (bytesCopied < sendBufferLength && (syncModeActive || settings.allowSpan == false)))) {
                    Packet packet = obtainPacket().setSeqNum(4095);
                    if (forceSyn) {
                        packet.setSyn(true);
                        forceSyn = false;
                    }
                    int maxSegment = sendBufferLength - bytesCopied;
                    int bytesCap = packet.getPayloadLength();
                    int bytesToSend = Math.min(maxSegment, bytesCap);
                    ByteUtils.copyBytes(packet.data, packet.getPayloadOffset(), sendBuffer, bytesCopied, bytesToSend);
                    stats.getCurrent().bytesSent += bytesToSend;
                    // Advances by a full payload even when fewer bytes were copied, so a short
                    // final piece ends the loop.
                    bytesCopied += packet.getPayloadLength();
                    packet.updateChecksum();

                    packet = sendPacket(packet);
                    packet.origin = origin;
                    if (finished == null) {
                        finished = packet;
                    }
                }
                // The unsent tail moves to the start of the buffer for the next round.
                if (bytesCopied < sendBufferLength) {
                    ByteUtils.copyBytes(sendBuffer, 0, sendBuffer, bytesCopied, sendBufferLength - bytesCopied);
                    sendBufferLength -= bytesCopied;
                } else {
                    sendBufferLength = 0;
                }
            }

            // Runs after the lock is released; finished is null when nothing was cut this round.
            for (Message2 msg : msgs) {
                for (TransportListener listener : listeners) {
                }
                if (sessionLayer != null) {
                    sessionLayer.receiveRemoteMessage(msg, this, finished);
                }
            }
        }
    }


    /**
     * Cumulative acknowledgement: every in-flight packet whose sequence number is at most 2046
     * behind the ack number, modulo 4095, counts as acked. With ack number 5, sequence 4093 gives
     * -4088+4095 = 7 and is acked, while sequence 10 gives -5+4095 = 4090 and is not. A latency
     * sample is recorded for each acked packet. Returns null when the packet has no ACK flag or
     * nothing matched.
     */
    private ArrayList<Packet> acknowledgePackets(Packet packet, long now) {
        ArrayList<Packet> acked = null;
        if (packet.isAck()) {
            synchronized (lock) {
                int ackNum = packet.getAckNum();
                for (Packet p : inFlightPackets) {
                    int diff = ackNum - p.getSeqNum();
                    if (diff < 0 || diff >= 2047) {
                        diff += 4095;
                        if (diff < 2047 == false) {
                            continue;
                        }
                    }
                    if (acked == null) {
                        acked = new ArrayList<Packet>();
                    }
                    acked.add(p);
                    StatsTracker.ConnectionStats stats = this.stats.getCurrent();

                    // Negative values are clamped to 0, for example when a packet has no recorded
                    // send time.
                    long sample = Math.max(0, now - p.sentTime);
                    stats.latencySamples[stats.sampleCount] = sample;

                    ++stats.sampleCount;
                    // Grows the array by 200 once it fills, so the next sample always has room.
                    if (stats.sampleCount >= stats.latencySamples.length) {
                        stats.latencySamples = Arrays.copyOf(stats.latencySamples, stats.sampleCount + 200);
                    }
                }
                if (acked != null) {
                    // Listeners see the acked packets before they leave the window.
                    for (TransportListener listener : listeners) {
                        listener.onPacketsAcked(acked);
                    }
                    inFlightPackets.removeAll(acked);
                }
            }
        }
        return acked;
    }


    /**
     * Immediate local teardown without a FIN: it records reason -3 unless a reason is already set,
     * then resets.
     */
    public final void abort() {
        if (closeReason == 0) {
            closeReason = -3;
        }

        reset();
    }
}
