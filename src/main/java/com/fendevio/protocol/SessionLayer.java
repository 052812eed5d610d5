/*
 * Runs the session layer of a device protocol on top of a TransportLayer. receiveMessage takes
 * each decoded message and acts on its delivery: 0 is a notification, 1 a request, 2 a response
 * and 3 a rejection. It answers requests, matches responses to the oldest pending request of the
 * same type, and handles rejections. Outgoing requests go through dispatchMessage, which holds
 * them in deferred lists until device information, the three-part security exchange and both
 * passkey stages are done, and releases them as each stage finishes. update is the periodic tick
 * that resends device status, polls clock sync, streams sync data within a packet budget, times
 * out a version query and offers what remains to listeners. Upgrade, diagnostic and sync state
 * lives in shared fields, several of them guarded by lock.
 */
package com.fendevio.protocol;

import com.fendevio.protocol.settings.AppConfigSetting;
import com.fendevio.protocol.settings.AppConfigValue;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AddressCodec;
import unnamed.Bounds;
import unnamed.ByteUtils;
import unnamed.CapabilityCheck;
import unnamed.Compressor;
import unnamed.Decompressor;
import unnamed.FirmwareVersion2;
import unnamed.Holder;
import unnamed.JsonException;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageQueue2;
import unnamed.MessageType;
import unnamed.NetworkLayer;
import unnamed.Numbers;
import unnamed.NtpPacket;
import unnamed.Packet;
import unnamed.PairingAddress;
import unnamed.SessionLayerCallback;
import unnamed.Storage;
import unnamed.CalendarFactory;
import unnamed.Truthiness;

public class SessionLayer {

    /**
     * Process-wide counter, read only through the synchronized nextId, so each SessionLayer gets a
     * distinct sessionId starting at 1.
     */
    private static long idCounter = 0L;
    /**
     * Identity marker set as the attachment of upgrade requests this class builds itself.
     * receiveMessage compares a response's parent attachment with it to choose the follow-up
     * negotiation and to keep draining pendingUpgradeIds.
     */
    private static final Object upgradeTag = new Object();

    /**
     * Decompressor for incoming compressed sync data. handleSyncBegin creates it when the
     * SYNC_BEGIN response is compressed, SYNC_DATA notifications feed it, and it is ended and
     * nulled on SYNC_END. While it is null, SYNC_DATA notifications are ignored.
     */
    private Decompressor syncBuffer;
    /**
     * Passkey hashed into connection-passkey (specifier 1) entries, both when this side sends one
     * and when it checks the peer's.
     */
    private String localPasskey;
    /**
     * Set once the connection-passkey stage succeeds, either by verifying the peer's entry or by
     * receiving the peer's acceptance. While it is false and the device requires a connection
     * passkey, checkMessageAllowed holds ordinary requests.
     */
    private boolean passkeyStage1Done;
    /**
     * Counts failed connection-passkey attempts in both directions. It resets to zero on a
     * successful check, and the third failure ends the attempt.
     */
    private int passkeyStage1Failures;
    /**
     * Raised while device information is still absent, so that update sends a DeviceStatus on the
     * next tick with a suitable transport; cleared once that status is queued.
     */
    private boolean deviceInfoMissing;
    /**
     * Makes startSecurityExchange run at most once per session. It is set under lock before the
     * transport is checked, so a call made while no transport is attached still uses up the single
     * start.
     */
    private boolean securityExchangeStarted;
    /**
     * Configuration-passkey counterpart of passkeyStage1Done; it is the last gate checked by
     * checkMessageAllowed.
     */
    private boolean passkeyStage2Done;
    /**
     * Set once by processPendingRequests when both exchanges are free of failure and the peer's
     * hash matched. It gates security-dependent requests and clock sync polling in update.
     */
    private boolean exchangeVerified;
    /**
     * Failed configuration-passkey attempts; reset on success, and the third failure ends the
     * attempt.
     */
    private int passkeyStage2Failures;
    /**
     * Passkey for configuration-passkey (specifier 2) entries: sent by sendPasskeyEntry and
     * checked by handlePasskeyEntry.
     */
    private String remotePasskey;
    /**
     * Bytes of the current incoming diagnostic transfer written to diagnosticSink so far; compared
     * with diagnosticLength to detect completion.
     */
    private int diagnosticBytesWritten;
    /**
     * When true, handleSyncBeginRequest creates no Compressor, so outgoing sync data is sent
     * uncompressed.
     */
    private boolean compressionDisabled;
    /**
     * Set when the peer's SYNC_BEGIN request is accepted. While it holds and syncBeginSeen is
     * false, sendSyncData still has to produce the SYNC_BEGIN response.
     */
    private boolean syncInProgress;
    /**
     * Client-side clock sync state. When it is non-null, update polls it after the exchange is
     * verified, and sync data waits until it is finished.
     */
    private NtpPacket.NtpClockState clockSync;
    /**
     * Server-side clock state; when set, CLOCK_CONFIGURATION requests that no listener answers are
     * answered from it.
     */
    private NtpPacket.NtpClockState clockServer;
    /**
     * Chooses how diagnostic data is fetched after the metadata arrives: paced requests spread
     * over ticks through requestDiagnosticData, or a single request for the whole length.
     */
    private boolean diagnosticPaced;
    /**
     * Set once this side has sent its continue-upgrades test, or has refused the peer's test.
     * After that, requestProtocolUpgrade refuses any further requests.
     */
    private boolean upgradeTestSent;
    /**
     * True once the peer has shown it handles PROTOCOL_UPGRADE, either by answering this side's
     * version query or by sending its own. requestProtocolUpgrade requires it.
     */
    private boolean remoteUpgradeSupported;
    /**
     * True once startUpgrade has dispatched a version query. notifyDeviceInformation then leaves
     * starting the security exchange to the upgrade-completion paths.
     */
    private boolean upgradeRequested;
    /**
     * Millisecond deadline for the answer to the version query; zero means no timeout is pending.
     * update treats expiry as a rejection.
     */
    private long upgradeDeadline;
    /**
     * Largest display area known to be covered. It starts from the device's physical size and
     * grows through accepted WORKSPACE exchanges; presentation bounds outside it trigger a
     * WORKSPACE request.
     */
    private Bounds screenBounds;
    /**
     * Set after this side queues its SYNC_END. It stops sendSyncData from sending a second one and
     * blocks device-reset handling.
     */
    private boolean syncEndSent;
    /**
     * Set when the peer's SYNC_END notification arrives. It lets update keep draining presentation
     * data and blocks device-reset handling.
     */
    private boolean syncEndReceived;
    /**
     * Compressor for outgoing sync data, created for each accepted SYNC_BEGIN request. It is
     * finished, closed and nulled when SYNC_END goes out, or dropped when the response ends up
     * uncompressed.
     */
    private Compressor syncCompressor;
    /**
     * Set by handleSyncBeginResponse to mark that the SYNC_BEGIN response, or its refusal, has
     * been handled for the current sync.
     */
    private boolean syncBeginSeen;
    /**
     * Makes completeClockSync act only once.
     */
    private boolean clockSyncCompleted;
    /**
     * Set when an accepted device reset arrives while clock sync is running; completeClockSync
     * then starts the deferred sync.
     */
    private boolean clockSyncPending;
    /**
     * Byte offset up to which paced diagnostic data has been requested.
     */
    private int diagnosticRequested;
    /**
     * Total bytes to request in paced mode; requestDiagnosticData stops once diagnosticRequested
     * reaches it.
     */
    private int diagnosticRequestLimit;
    /**
     * Last SYNC_DATA packet fed to syncBuffer. It is passed to listeners together with each
     * message decoded from it.
     */
    private SyncData lastSyncData;
    /**
     * Copies of every PROTOCOL_UPGRADE reply sent to the peer that was not a rejection; the list
     * is created on first use.
     */
    private ArrayList<ProtocolUpgrade> appliedUpgrades;
    /**
     * FIFO of upgrade ids still to be negotiated; drainUpgrades pops them and sends at most one
     * request per call.
     */
    private ArrayDeque<Integer> pendingUpgradeIds;
    /**
     * Set by receiveRemoteMessage when the peer's packet-length proposal arrives; cleared by
     * either of the packet-length completion paths.
     */
    private boolean awaitingUpgradeAck;
    /**
     * Copy of the device information received in answer to this side's request, and null until
     * then. While it is null, most checks fall back to the connection's own device information.
     */
    public DeviceInformation deviceInfo;
    /**
     * When set, it gets the first chance to answer DEVICE_SETTING requests.
     */
    CapabilityCheck settingsPlugin;
    /**
     * Queue that supplies outgoing sync messages and receives incoming ones. sendSyncData sets it
     * to null when it is finished with it.
     */
    public MessageQueue2 presentation;
    /**
     * Weak, so the session does not keep the transport alive; getTransportLayer returns null once
     * the transport has been collected.
     */
    private WeakReference<TransportLayer> transportRef;
    /**
     * Exchange data assembled from the peer's three SECURITY_EXCHANGE parts. Its fingerprint is
     * sent back in the part-3 response and hashed into this side's outgoing passkey entries.
     */
    private SecurityExchangeData localExchange;
    /**
     * Exchange data this side generated and sent in three parts. The peer's part-3 hash and
     * incoming passkey hashes are checked against its fingerprint.
     */
    private SecurityExchangeData remoteExchange;
    /**
     * Set when the peer's part-3 hash matches the fingerprint of remoteExchange.
     */
    private boolean hashVerified;
    /**
     * Local file served in chunks to the peer's DIAGNOSTIC_DATA requests when the request's source
     * matches diagnosticMetadata.
     */
    private File diagnosticFile;
    /**
     * Storage that receives the current incoming diagnostic transfer. A non-null value means a
     * transfer is in progress, and requestDiagnostics refuses to start another.
     */
    private Storage diagnosticSink;
    /**
     * Expected byte count, taken from the peer's DIAGNOSTIC_METADATA response.
     */
    private int diagnosticLength;
    /**
     * Copy of that metadata; its source and verbosity are repeated in every data request.
     */
    private DiagnosticMetadata diagnosticMetadata;
    /**
     * The outstanding SYNC_BEGIN: either this side's request from startSyncBegin or a copy of the
     * peer's. While it is non-null, startSyncBegin refuses; it is cleared on the peer's SYNC_END
     * or when dispatch refuses the request.
     */
    private SyncBegin lastSyncBegin;
    /**
     * Stamped on every received message and on every message decoded from sync data.
     */
    public final long sessionId = nextId();
    /**
     * Guards the security start, sync start and streaming, the diagnostic state and transport
     * swaps.
     */
    private Object lock = new Object();
    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop is iterating.
     */
    private CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SettingFilter> settingFilters = new CopyOnWriteArrayList<>();
    /**
     * Received SECURITY_EXCHANGE request parts, indexed by part number minus one. Set to null
     * after a successful assembly and recreated on the next request.
     */
    private SecurityExchange[] exchangeParts = new SecurityExchange[3];
    /**
     * Time in milliseconds at which update next marks device information as missing. A value of -1
     * disables the check; 0 makes it due at once.
     */
    long idleDeadline = -1L;
    /**
     * Requests sent and still awaiting a response, in send order. markResponse takes the oldest
     * one of a matching type, and onTransportClosed completes them all with null.
     */
    ArrayList<Message2> pendingRequests = new ArrayList<>();
    /**
     * Cached outgoing configuration-passkey entry (specifier 2). While it is non-null,
     * sendPasskeyEntry does not send another; a failure clears it.
     */
    PasskeyEntry passkeyMessage1 = null;
    /**
     * Cached outgoing connection-passkey entry (specifier 1). While it is non-null,
     * sendConfirmPasskeyEntry does not send another; a failure clears it.
     */
    PasskeyEntry passkeyMessage2 = null;
    /**
     * Requests held until the security exchange is verified; processPendingRequests dispatches
     * them again.
     */
    ArrayList<Message2> deferredRequests = new ArrayList<>();
    /**
     * Requests held for the connection passkey; handlePasskeyNotification dispatches them again
     * when the peer accepts this side's entry.
     */
    ArrayList<Message2> deferredStage1Requests = new ArrayList<>();
    /**
     * Requests held for the configuration passkey, released in the same way as
     * deferredStage1Requests.
     */
    ArrayList<Message2> deferredStage2Requests = new ArrayList<>();
    /**
     * Interval in milliseconds between repeated DeviceStatus sends while device information is
     * missing. A value of zero or less makes update stop after one send.
     */
    long syncIntervalMs = 5500L;
    /**
     * Latest PROTOCOL_UPGRADE exchanged for each upgrade id. drainUpgrades reads the peer's
     * protocol-version level from entry 1.
     */
    private HashMap<Integer, ProtocolUpgrade> upgradeById = new HashMap<>();

    /**
     * Answers a DEVICE_SETTING request. The settings plugin answers first. Otherwise setting 26 is
     * offered to each SettingFilter, with operation 0 going through filterRead and operation 1
     * through filterWrite. The first filter returning true produces a delivery-2 reply carrying
     * the request's identifier. Any other setting or operation, or a request no filter claims,
     * gets a delivery-3 reply with the same setting and operation.
     */
    private DeviceSetting handleDeviceSetting(DeviceSetting setting, TransportLayer transport) {
        DeviceSetting response;
        if (settingsPlugin != null) {
            response = DeviceSetting.filterSetting(settingsPlugin, setting, this, transport);
            if (response != null) {
                return response;
            }
        }
        if (setting.getSetting() == 26) {
            response = null;
            if (setting.getOperation() == 0) {
                AppConfigSetting request = setting.asAppConfigSetting();
                // Built before the loop so that an accepted read reply already carries the
                // requested identifier; it is returned only if a filter accepts.
                DeviceSetting candidate = new DeviceSetting(2, setting.getSetting(), setting.getOperation());
                candidate.asAppConfigValue().setIdentifier(request.getIdentifier());
                for (SettingFilter filter : settingFilters) {
                    request.getIdentifier();
                    if (filter.filterRead()) {
                        response = candidate;
                        break;
                    }
                }
            } else if (setting.getOperation() == 1) {
                AppConfigValue value = setting.asAppConfigValue();
                for (SettingFilter filter : settingFilters) {
                    value.getIdentifier();
                    value.getValue();
                    if (filter.filterWrite()) {
                        response = new DeviceSetting(2, setting.getSetting(), setting.getOperation());
                        AppConfigSetting result = response.asAppConfigSetting();
                        result.setIdentifier(value.getIdentifier());
                        break;
                    }
                }
            }
            if (response != null) {
                return response;
            }
        }
        return new DeviceSetting(3, setting.getSetting(), setting.getOperation());
    }

    /**
     * Removes and returns the oldest pending request of the given type, or null if there is none.
     * Scanning from index 0 pairs responses with requests first in, first out; for example, two
     * outstanding DEVICE_STATUS requests are matched in the order they were sent.
     */
    private Message2 takePendingRequest(int type) {
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); ++i) {
                Message2 request = pendingRequests.get(i);
                if (request.getType() == type) {
                    pendingRequests.remove(i);
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * Lets listeners answer the peer's clock request first, and the first non-null answer wins.
     * Without one, a server clock state builds a response by adding the peer's sample with its max
     * stratum and the current time. If neither exists, the null result becomes a rejection in
     * receiveMessage.
     */
    private Message2 handleClockConfiguration(ClockConfiguration configuration, TransportLayer transport) {
        Message2 response = null;
        for (SessionListener listener : listeners) {
            response = listener.onClockConfiguration(configuration);
            if (response != null) {
                break;
            }
        }
        return response == null && clockServer != null
                ? new ClockConfiguration(2).setClock(NtpPacket.NtpClockState.addSample(configuration.getClock(),
                        clockServer.maxStratum, System.currentTimeMillis()))
                : response;
    }

    /**
     * Decides on the peer's reset request only while neither side has ended sync, and only when
     * the request asks to reset strokes, sharing is not disabled and the presentation queue is
     * open. Otherwise the null result becomes a rejection in receiveMessage.
     */
    private Message2 handleDeviceReset(DeviceReset reset, TransportLayer transport) {
        Message2 reply;
        if (!syncEndSent && !syncEndReceived) {
            if (reset.getResetStrokes() && !getDeviceInformation().getDisableSharing() && presentation != null && presentation.isOpen()) {
                Boolean consent;
                // With no listeners the request is refused. Otherwise the first listener returning
                // non-null decides; if all return null, the peer gets only the null-message reply.
                if (listeners.isEmpty()) {
                    consent = Boolean.FALSE;
                } else {
                    consent = null;
                    for (SessionListener listener : listeners) {
                        if ((consent = listener.onDeviceReset(reset)) != null) {
                            break;
                        }
                    }
                }
                if (consent != null) {
                    boolean sync = consent;
                    TransportLayer layer = getTransportLayer();
                    if (layer != null) {
                        // Answered directly on the transport as a response (2) or a rejection (3),
                        // and tagged so that a later rejection of it can be recognised.
                        DeviceReset response = new DeviceReset(sync ? 2 : 3);
                        response.setAttachment("ACCEPT_OR_REJECT_SYNC_DEVICE_RESET_TAG");
                        notifyMessageSent(response);
                        layer.queueMessage(response);
                        // Accepting also starts a sync from this side. While clock sync is still
                        // running, the start is deferred to completeClockSync through
                        // clockSyncPending.
                        if (sync) {
                            if (clockSync != null && !clockSync.isFinished()) {
                                clockSyncPending = true;
                            } else {
                                startSyncBegin(0L, null, true);
                            }
                        }
                    }
                }
                // receiveMessage still queues the returned null message, so the request is
                // acknowledged even when no decision was made.
                reply = NullMessage.INSTANCE;
            } else {
                reply = null;
            }
        } else {
            for (SessionListener listener : listeners) {}
            reply = null;
        }
        return reply;
    }

    /**
     * Serves the peer's DIAGNOSTIC_DATA request from diagnosticFile when the source matches. The
     * requested data is split into chunks that each fit one packet payload, and every chunk is
     * queued directly. Without a file, or with a different source, it returns null, which becomes
     * a rejection.
     */
    private Message2 handleDiagnosticDataRequest(DiagnosticData data, TransportLayer transport) {
        Message2 reply;
        if (diagnosticFile != null && diagnosticMetadata != null && data.getSource() == diagnosticMetadata.getSource()) {
            NetworkLayer.Options options;
            if (transport != null) {
                options = transport.settings;
            } else {
                options = null;
            }
            // Payload room is bytesPerPacket minus the header layout length divided by 8, using
            // default options when the transport has no settings. For example, 100 bytes per
            // packet with a layout length of 64 gives 92.
            int chunkSize = (options == null ? NetworkLayer.Options.DEFAULT : options).bytesPerPacket - Packet.HeaderLayout.length / 8;
            File file = diagnosticFile;
            diagnosticMetadata.getSource();
            diagnosticMetadata.getVerbosity();
            DiagnosticData[] responses = DiagnosticData.readFileChunks(chunkSize, file, data);
            if (responses != null && responses.length >= 0) {
                for (int i = 0; i < responses.length; i++) {
                    notifyMessageSent(responses[i]);
                    transport.queueMessage(responses[i]);
                }
                reply = NullMessage.INSTANCE;
            } else {
                reply = null;
            }
        } else {
            reply = null;
        }
        return reply;
    }

    private Message2 handlePasskeyEntry(PasskeyEntry entry, TransportLayer transport) {
        if (entry.getSpecifier() == 1) {
            // The expected hash uses the exchange data this side generated. The peer's sending
            // side hashes with the data it assembled from this side's parts, so both sides hash
            // the same exchange.
            byte[] fingerprint = SecurityExchangeData.getFingerprint(remoteExchange);
            PasskeyEntry expected = new PasskeyEntry(localPasskey, fingerprint).setSpecifier(1);
            if (Arrays.equals(entry.getHash(), expected.getHash())) {
                passkeyStage1Failures = 0;
                passkeyStage1Done = true;
                notifyPasskeyStageDone();
                // Acceptance goes out as a delivery-2 entry with the same specifier, which the
                // peer's handlePasskeyNotification turns into stage completion. The null message
                // returned here is queued too.
                PasskeyEntry passkeyEvent = new PasskeyEntry(2).setSpecifier(entry.getSpecifier());
                notifyMessageSent(passkeyEvent);
                transport.queueMessage(passkeyEvent);
                requestDeviceInformation(transport);
                return NullMessage.INSTANCE;
            } else {
                // Clearing this stage's cached outgoing entry lets sendConfirmPasskeyEntry build
                // and send it again.
                passkeyMessage2 = null;
                ++passkeyStage1Failures;
                for (SessionListener listener : listeners) {
                    listener.onClientPasskeyFailed();
                }
                // The third consecutive failure hands the reason to the connection and stops
                // answering with rejections; the first two failures each get a rejection with the
                // same specifier.
                if (passkeyStage1Failures >= 3) {
                    transport.getConnection().transmit(transport, "Maximum number of client passkey entry failures: " + passkeyStage1Failures);
                    return NullMessage.INSTANCE;
                } else {
                    return new PasskeyEntry(3).setSpecifier(entry.getSpecifier());
                }
            }
        } else {
            byte[] fingerprint = SecurityExchangeData.getFingerprint(remoteExchange);
            PasskeyEntry expected = new PasskeyEntry(remotePasskey, fingerprint).setSpecifier(2);
            if (Arrays.equals(entry.getHash(), expected.getHash())) {
                passkeyStage2Failures = 0;
                passkeyStage2Done = true;
                notifyPasskeyEntryComplete();
                PasskeyEntry passkeyEvent = new PasskeyEntry(2).setSpecifier(entry.getSpecifier());
                notifyMessageSent(passkeyEvent);
                transport.queueMessage(passkeyEvent);
                return NullMessage.INSTANCE;
            } else {
                ++passkeyStage2Failures;
                // Clears the cached configuration-passkey entry (specifier 2) so sendPasskeyEntry
                // can send a new one.
                passkeyMessage1 = null;
                notifyPasskeyFailed(passkeyStage2Failures, expected, entry);
                if (passkeyStage2Failures >= 3) {
                    transport.getConnection().transmit(transport, "Invalid security exchange hash encountered.");
                    return NullMessage.INSTANCE;
                } else {
                    return new PasskeyEntry(3).setSpecifier(entry.getSpecifier());
                }
            }
        }
    }

    private void notifyPasskeyFailed(int failures, PasskeyEntry expected, PasskeyEntry received) {
        for (SessionListener listener : listeners) {
            listener.onPasskeyFailed();
        }
    }

    /**
     * Stores a copy of the peer's device information and tells listeners. Unless a version query
     * is in flight, it goes straight on to the security exchange when the device requires one;
     * with a query in flight, the upgrade-completion paths do this instead. The screen bounds
     * restart from the full physical size, and the presentation queue is reconfigured; an
     * IOException there is rethrown unchecked.
     */
    private void notifyDeviceInformation(DeviceInformation information, TransportLayer transport) {
        deviceInfo = information.copy2();
        for (SessionListener listener : listeners) {
            listener.onDeviceInformation(this, information);
        }
        if (!upgradeRequested) {
            applyProtocolUpgrades(transport.getConnection());
            if (deviceInfo.getRequireSecurityExchange()) {
                startSecurityExchange(transport.newSecurityExchangeData());
            }
        }
        screenBounds = new Bounds(0, 0, information.getPhysicalWidth(), information.getPhysicalHeight());
        if (presentation != null) {
            try {
                presentation.setDeviceInformation(information, false, 40, null);
            } catch (IOException e) {
                throw new UnsupportedOperationException("Failed to prepare presentation layer", e);
            }
        }
    }

    private void notifyDeviceReset(DeviceReset request, DeviceReset response) {
        for (SessionListener listener : listeners) {}
    }

    private void notifyDeviceStatus(DeviceStatus status) {
        for (SessionListener listener : listeners) {
            listener.onDeviceStatus(status);
        }
    }

    /**
     * Appends one DIAGNOSTIC_DATA payload to the sink at the sink's current position, which
     * handleDiagnosticMetadata set to 0. When the running total reaches diagnosticLength,
     * listeners receive the finished sink and all transfer state is cleared so a new transfer may
     * start. For example, with length 200, chunks of 90, 90 and 20 bytes complete on the third.
     */
    private void writeDiagnosticData(DiagnosticData data) {
        if (diagnosticSink != null) {
            try {
                diagnosticSink.write(data.data, data.getPayloadOffset() + 0, data.getLength());
            } catch (IOException e) {
                // A write failure aborts the whole transfer, and the failed chunk is not counted.
                closeDiagnosticOutput(new IOException("Attempt to write diagnostic data to the output stream failed", e));
                return;
            }
            diagnosticBytesWritten += data.getLength();
            if (diagnosticBytesWritten >= diagnosticLength) {
                notifyDiagnosticMetadataSink(diagnosticMetadata, diagnosticSink);
                diagnosticMetadata = null;
                diagnosticSink = null;
                diagnosticBytesWritten = 0;
                diagnosticLength = 0;
            }
        }
    }

    private void notifyDiagnosticData(DiagnosticData data, Storage sink) {
        for (SessionListener listener : listeners) {
            listener.onDiagnosticData(data);
        }
    }

    private void notifyDiagnosticMetadata(DiagnosticMetadata metadata) {
        for (SessionListener listener : listeners) {
            listener.onDiagnosticMetadata();
        }
    }

    /**
     * Handles the peer's metadata response for a requested transfer: it sizes the sink to the
     * announced length, rewinds it to 0 and then requests the data. If truncating or seeking
     * fails, the transfer is aborted before anything is requested.
     */
    private void handleDiagnosticMetadata(DiagnosticMetadata metadata, TransportLayer transport) {
        diagnosticMetadata = (DiagnosticMetadata) metadata.copy();
        if (diagnosticSink != null) {
            diagnosticLength = metadata.getLength();
            try {
                diagnosticSink.truncate(metadata.getLength());
                diagnosticSink.seek(0L, 0);
            } catch (IOException e) {
                closeDiagnosticOutput(new IOException(String.format(Locale.ROOT, "Failed to set the length of the output file to %d bytes",
                        Integer.valueOf(metadata.getLength())), e));
                return;
            }
            diagnosticBytesWritten = 0;
            // Paced mode requests one chunk now and the rest as update hands out packet budget;
            // otherwise a single request asks for everything from offset 0.
            if (diagnosticPaced) {
                diagnosticRequested = 0;
                diagnosticRequestLimit = diagnosticLength;
                requestDiagnosticData(transport, 1);
            } else {
                // remaining equals the full length here, because diagnosticBytesWritten was just
                // reset.
                int remaining = diagnosticLength - diagnosticBytesWritten;
                DiagnosticData request = new DiagnosticData(1).setSource(diagnosticMetadata.getSource())
                        .setVerbosity(diagnosticMetadata.getVerbosity()).setOffset(diagnosticBytesWritten).setLength(remaining);
                notifyMessageSent(request);
                transport.queueMessage(request);
            }
        }
    }

    private void notifyDiagnosticMetadataSink(DiagnosticMetadata metadata, Storage sink) {
        for (SessionListener listener : listeners) {
            listener.onDiagnosticMetadataSink(metadata, sink);
        }
    }

    /**
     * Guards every upgrade request this class sends: the peer must have shown upgrade support, and
     * no continue test may have been sent yet. The request then passes through the normal dispatch
     * gating.
     */
    private void requestProtocolUpgrade(ProtocolUpgrade request) {
        if (!remoteUpgradeSupported) {
            throw new IllegalStateException("Can't request a PROTOCOL_UPGRADE with a remote party that does not support at least SMART kapp Wireless Protocol L0 Rev. Aug 1, 2015 DRAFT.");
        }
        if (upgradeTestSent) {
            throw new IllegalStateException("Can't make more PROTOCOL_UPGRADE requests after already sending a test request to CONTINUE_UPGRADING.");
        }
        dispatch(request);
    }

    private void notifyProtocolUpgrade(ProtocolUpgrade request, ProtocolUpgrade response) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Ends a PROTOCOL_UPGRADE exchange that was rejected or timed out, keyed on the original
     * request found through getParent. A refused version query (1, not negotiating) clears the
     * timeout and continues as if no upgrade took place. A refused continue test (0, negotiating)
     * means upgrading is over. In both cases the security exchange starts if required. A refused
     * packet-length proposal re-applies the current transport settings when the peer's proposal
     * was awaiting acknowledgement.
     */
    private void handleProtocolUpgrade(ProtocolUpgrade message, TransportLayer transport) {
        ProtocolUpgrade initiation = (ProtocolUpgrade) message.getParent();
        if (initiation.getUpgrade() == 1 && !initiation.getNegotiate()) {
            upgradeDeadline = 0L;
            notifyUpgradeStarted();
            if (deviceInfo != null) {
                applyProtocolUpgrades(transport.getConnection());
                if (deviceInfo.getRequireSecurityExchange()) {
                    startSecurityExchange(transport.newSecurityExchangeData());
                }
            }
        } else if (initiation.getUpgrade() == 0 && initiation.getNegotiate()) {
            notifyUpgradeCompleted();
            if (deviceInfo != null) {
                applyProtocolUpgrades(transport.getConnection());
                if (deviceInfo.getRequireSecurityExchange()) {
                    startSecurityExchange(transport.newSecurityExchangeData());
                }
            }
        } else if (initiation.getUpgrade() == 2 && initiation.getNegotiate()) {
            if (awaitingUpgradeAck) {
                awaitingUpgradeAck = false;
                // Clearing awaitingUpgradeAck first makes this re-application happen only once per
                // awaited proposal.
                transport.setSettings(transport.settings);
            }
            notifyUpgradeResponse(initiation, message);
        } else {
            notifyUpgradeResponse(initiation, message);
        }
    }

    private void notifyProtocolUpgradeResult(ProtocolUpgrade message, Holder<ProtocolUpgrade> response) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Only the part-3 response matters: its 32-byte hash must equal the fingerprint of
     * remoteExchange byte for byte. On a match, the hash is marked verified, the local cipher is
     * installed if the device requires encryption, and processPendingRequests may complete the
     * exchange. On a mismatch, listeners are told and the transport shuts down. Responses to parts
     * 1 and 2 are ignored.
     */
    private void handleSecurityExchangeResponse(SecurityExchange exchange, TransportLayer transport) {
        boolean matched = false;
        if (exchange.getPartNumber() == 3) {
            SecurityExchangeData expected = remoteExchange;
            boolean initiator = transport.settings.versionNegotiated;
            if (exchange.getDelivery() != 2) {
                throw new IllegalStateException("Method verifyHash is only available when the message delivery is RESPONSE.");
            }
            if (exchange.getPartNumber() != 3) {
                throw new IllegalStateException(String.format(Locale.ROOT,
                        "Unexpected call to verifyHash on partNumber=%d; expected partNumber=3",
                        Integer.valueOf(exchange.getPartNumber())));
            }
            // Compare the 32-byte fingerprint against the hash carried after the part number.
            int index = 0;
            while (true) {
                if (index >= 32) {
                    matched = true;
                    break;
                }
                if (SecurityExchangeData.getFingerprint(expected)[index] != exchange.data[exchange.getPayloadOffset() + 1 + index]) {
                    break;
                }
                index++;
            }
            if (matched) {
                hashVerified = true;
                notifySecurityVerified(remoteExchange, transport);
                DeviceInformation information = getDeviceInformation();
                if (information != null && information.getRequireEncryption()) {
                    transport.setLocalCipher(remoteExchange, transport.settings.versionNegotiated);
                }
                processPendingRequests(transport);
                return;
            }
            notifyHashMismatch(remoteExchange, exchange.getHash(), null);
            transport.initiateShutdown((String) null);
        }
    }

    /**
     * Sends this side's exchange data as three SECURITY_EXCHANGE requests, guarded under lock so
     * this happens once per session. The requests are queued directly in part order; they are not
     * recorded as pending.
     */
    private void startSecurityExchange(SecurityExchangeData exchange) {
        synchronized (lock) {
            if (!securityExchangeStarted) {
                securityExchangeStarted = true;
                TransportLayer transport = getTransportLayer();
                if (transport != null) {
                    // Setting remoteExchange here keeps handleSecurityExchangeRequest from
                    // starting a second exchange and gives the peer's part-3 hash something to
                    // compare with.
                    remoteExchange = exchange;
                    for (SessionListener listener : listeners) {}
                    // The key data is sent in three parts of 86 bytes each.
                    byte[][] parts = new byte[3][];
                    // Slices cover bytes 0-85, 86-171 and 172-257 of encryptedData;
                    // Arrays.copyOfRange pads with zeros if the array is shorter.
                    for (int i = 0; i < 3; i++) {
                        parts[i] = Arrays.copyOfRange(exchange.encryptedData, i * 86, (i + 1) * 86);
                    }
                    SecurityExchange[] messages = new SecurityExchange[3];
                    for (int i = 0; i < 3; i++) {
                        SecurityExchange message = new SecurityExchange(1);
                        int partNumber = i + 1;
                        byte[] part = parts[i];
                        if (message.getDelivery() != 1) {
                            throw new IllegalStateException("Fields partNumber and partData are only available when the message delivery is REQUEST.");
                        }
                        // Payload layout: byte 0 holds the part number (1 to 3), and the following
                        // 86 bytes hold the slice.
                        ByteUtils.writeLong(partNumber, message.data, message.getPayloadOffset(), 1);
                        ByteUtils.copyBytes(message.data, message.getPayloadOffset() + 1, part, 0, 86);
                        messages[i] = message;
                    }
                    notifyMessageSent(messages[0]);
                    transport.queueMessage(messages[0]);
                    notifyMessageSent(messages[1]);
                    transport.queueMessage(messages[1]);
                    notifyMessageSent(messages[2]);
                    transport.queueMessage(messages[2]);
                }
            }
        }
    }

    private void notifySecurityVerified(SecurityExchangeData exchange, TransportLayer transport) {
        for (SessionListener listener : listeners) {}
    }

    private void notifySecurityFailed(SecurityExchangeData exchange, Exception failure) {
        for (SessionListener listener : listeners) {
            listener.onSecurityFailed();
        }
    }

    private void notifyHashMismatch(SecurityExchangeData exchange, byte[] hash, Exception failure) {
        for (SessionListener listener : listeners) {
            listener.onSecurityHashMismatch();
        }
    }

    /**
     * After a SYNC_BEGIN exchange, checks whether the presentation's bounds fit the known screen
     * and requests a WORKSPACE if they do not.
     */
    private void notifySyncBegin(SyncBegin request, SyncBegin response, boolean accepted) {
        for (SessionListener listener : listeners) {}
        if (presentation != null) {
            handlePresentationState(presentation);
        }
    }

    /**
     * Handles the peer's response to this side's SYNC_BEGIN. fromPush is read from the JSON
     * attachment that startSyncBegin put on the original request; a key that is present but null
     * throws JsonException. A compressed response gets a new Decompressor, otherwise any old one
     * is dropped. The response is then added to the open presentation queue, and an IOException
     * there is rethrown unchecked.
     */
    private void handleSyncBegin(SyncBegin message, TransportLayer transport) {
        JsonObject metadata;
        boolean pushInitiated;
        if (message.getParent() != null && message.getParent().getAttachment() instanceof JsonObject
                && (metadata = (JsonObject) message.getParent().getAttachment()).map.containsKey("fromPush")) {
            Object value;
            if ("fromPush" == null) {
                value = null;
            } else {
                value = metadata.map.get("fromPush");
            }
            if (value == null) {
                throw new JsonException("JSONObject[" + JsonObject.quote("fromPush") + "] not found.");
            }
            pushInitiated = Truthiness.isTruthy(value);
        } else {
            pushInitiated = false;
        }
        if (message.isCompressed()) {
            TransportLayer layer = getTransportLayer();
            NetworkLayer.Options options;
            if (layer != null) {
                options = layer.settings;
            } else {
                options = null;
            }
            // Same size rule as sendSyncData: payload room minus 3 when it is at least 96,
            // otherwise minus 2. For example, 92 gives 90 and 120 gives 117.
            int payloadSize = (options == null ? NetworkLayer.Options.DEFAULT : options).bytesPerPacket - Packet.HeaderLayout.length / 8;
            if (payloadSize >= 96) {
                payloadSize -= 3;
            } else {
                payloadSize -= 2;
            }
            syncBuffer = new Decompressor(payloadSize);
        } else {
            syncBuffer = null;
        }
        if (presentation != null && presentation.isOpen()) {
            try {
                presentation.addSyncBegin(message);
                if (pushInitiated) {
                    message.getParent();
                    getDeviceInformation(transport);
                }
            } catch (IOException e) {
                throw new UnsupportedOperationException("Failed to receive sync data", e);
            }
        }
    }

    /**
     * Passes the peer's SYNC_END to the open presentation queue, then requests a WORKSPACE if the
     * queue's bounds exceed the known screen.
     */
    private void handleSyncEnd(SyncEnd message) {
        if (presentation != null && presentation.isOpen()) {
            try {
                presentation.addSyncEnd(message);
            } catch (IOException e) {
                throw new UnsupportedOperationException("Failed to receive sync data", e);
            }
            handlePresentationState(presentation);
        }
    }

    private void notifySyncEnd(SyncEnd message, boolean outgoing) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Appends upgrade ids and sends the next one. Once none remain, it sends a single
     * continue-upgrades test (upgrade 0, negotiating) if the peer supports upgrades and no test
     * has gone out. It is called again after each tagged upgrade response, so ids go out one at a
     * time.
     */
    private void queueProtocolUpgrades(TransportLayer transport, ArrayList<Integer> upgradeIds) {
        if (pendingUpgradeIds == null) {
            pendingUpgradeIds = new ArrayDeque<>();
        }
        if (upgradeIds != null) {
            pendingUpgradeIds.addAll(upgradeIds);
        }
        if (!drainUpgrades(transport)) {
            Holder<Boolean> canContinue = new Holder<>();
            canContinue.value = Boolean.TRUE;
            synchronized (listeners) {
                for (SessionListener listener : listeners) {}
            }
            if (canContinue.value != null && canContinue.value && remoteUpgradeSupported && !upgradeTestSent) {
                upgradeTestSent = true;
                ProtocolUpgrade request = new ProtocolUpgrade(1, 0, true);
                request.getContinueUpgrades().setEnabled(true);
                dispatch(request);
            }
        }
    }

    /**
     * Routes a rejection from the peer after linking it to the oldest pending request of its type;
     * request is null when nothing matches.
     */
    private void handleRejection(TransportLayer transport, Message2 message) {
        Message2 request = markResponse(message);
        switch (MessageType.fromId(message.getType())) {
            case PROTOCOL_UPGRADE:
                handleProtocolUpgrade((ProtocolUpgrade) message, transport);
                break;
            case PASSKEY_ENTRY: {
                notifyMessagePair(message, request);
                PasskeyEntry entry = (PasskeyEntry) message;
                // A rejected connection-passkey entry counts as a failure. Below three failures
                // the cached entry is cleared and a new one sent; at three the transport shuts
                // down. The configuration passkey follows the same rule.
                if (entry.getSpecifier() == 1) {
                    ++passkeyStage1Failures;
                    if (passkeyStage1Failures >= 3) {
                        transport.initiateShutdown("SessionLayer.sessionLayerDidFailPasskeyEntry#1");
                        break;
                    }
                    passkeyMessage2 = null;
                    sendConfirmPasskeyEntry(transport);
                    break;
                }
                if (entry.getSpecifier() == 2) {
                    ++passkeyStage2Failures;
                    if (passkeyStage2Failures >= 3) {
                        transport.initiateShutdown("SessionLayer.sessionLayerDidFailPasskeyEntry#2");
                        break;
                    }
                    passkeyMessage1 = null;
                    sendPasskeyEntry(transport);
                }
                break;
            }
            case SYNC_BEGIN: {
                notifyMessagePair(message, request);
                SyncBegin rejection = (SyncBegin) message;
                SyncBegin sync = (SyncBegin) request;
                for (SessionListener listener : listeners) {}
                break;
            }
            // A refused clock request cancels clock sync and completes it, which may start a
            // deferred sync.
            case CLOCK_CONFIGURATION:
                if (clockSync != null) {
                    clockSync.cancel("CLOCK_CONFIGURATION/REJECTION received");
                    completeClockSync();
                }
                break;
            case DIAGNOSTIC_METADATA:
            // A refusal of either diagnostic message aborts the incoming transfer.
            case DIAGNOSTIC_DATA:
                notifyMessagePair(message, request);
                closeDiagnosticOutput(new Exception(String.format(Locale.ROOT, "Rejection received for message type %s", MessageType.getName(message.getType()))));
                break;
            case NEW_FIRMWARE_DATA:
            case NEW_FIRMWARE_METADATA: {
                notifyMessagePair(message, request);
                handleFirmwareMessage(message);
                break;
            }
            case DEVICE_RESET:
                notifyMessagePair(message, request);
                // Compared by reference with the same string literal, which Java interns, so only
                // requests carrying the tag that resetDevice attaches match.
                if (request.getAttachment() == "ACCEPT_OR_REJECT_SYNC_DEVICE_RESET_TAG") {
                    notifyDeviceReset((DeviceReset) message, (DeviceReset) request);
                }
                break;
            case VIEWPORT:
                break;
            case WORKSPACE:
                notifyWorkspace((Workspace) message, (Workspace) request);
                break;
            default:
                notifyMessagePair(message, request);
                break;
        }
    }

    /**
     * Takes the peer's WORKSPACE response: a visible area that contains the current screen bounds,
     * or any visible area when none are known, becomes the new screen bounds.
     */
    private void handleWorkspace(Workspace response) {
        Workspace request = (Workspace) response.getParent();
        Bounds bounds = response.getBounds();
        if (response.isVisible() && (screenBounds == null || bounds.contains(screenBounds))) {
            screenBounds = response.getBounds();
        }
        for (SessionListener listener : listeners) {}
    }

    private void notifyWorkspace(Workspace workspace, Workspace requested) {
        for (SessionListener listener : listeners) {
            listener.onWorkspaceChanged(workspace, requested);
        }
    }

    /**
     * Aborts an incoming diagnostic transfer in progress: listeners get the metadata through
     * onDiagnosticAborted, and all transfer fields reset so requestDiagnostics may be called
     * again. It does nothing when no sink is set.
     */
    private void closeDiagnosticOutput(Exception error) {
        synchronized (lock) {
            if (diagnosticSink != null) {
                DiagnosticMetadata metadata = diagnosticMetadata;
                Storage sink = diagnosticSink;
                for (SessionListener listener : listeners) {
                    listener.onDiagnosticAborted(metadata);
                }
                diagnosticMetadata = null;
                diagnosticSink = null;
                diagnosticBytesWritten = 0;
                diagnosticLength = 0;
            }
        }
    }

    private void notifyMessageReceived(Message2 message) {
        for (SessionListener listener : listeners) {
            listener.onMessageReceived(message);
        }
    }

    private void notifySyncData(Message2 message, SyncData source) {
        for (SessionListener listener : listeners) {}
    }

    private void notifyMessagePair(Message2 message, Message2 request) {
        for (SessionListener listener : listeners) {
            listener.onResponse(message);
        }
    }

    private void applyProtocolUpgrades(NetworkLayer network) {
        if (network != null && deviceInfo != null) {
            ProtocolUpgrade[] upgrades = new ProtocolUpgrade[0];
            if (appliedUpgrades != null) {
                appliedUpgrades.toArray(upgrades);
            }
        }
    }

    /**
     * Requests a WORKSPACE with the presentation's bounds when they do not already lie inside
     * screenBounds. A null bounds value, or one already covered, sends nothing.
     */
    private void handlePresentationState(MessageQueue2 state) {
        Bounds bounds = state.getConnection();
        if (bounds != null && (screenBounds == null || !screenBounds.contains(bounds))) {
            Workspace message = new Workspace(1);
            message.setBounds(bounds);
            dispatch(message);
        }
    }

    /**
     * Listeners add the upgrade ids they want negotiated to upgradeIds; the callers then queue
     * whatever was added.
     */
    private void notifyUpgradeList(FirmwareVersion2 version, ArrayList<Integer> upgradeIds) {
        for (SessionListener listener : listeners) {
            listener.onUpgradeList(this, upgradeIds);
        }
    }

    /**
     * Streams messages from the presentation queue to the peer until this tick's byte budget is
     * used, handling the SYNC_BEGIN response on the way and sending SYNC_END when the stream
     * finishes. Returns whether any message was taken; update uses this to keep listeners from
     * sending in the same tick.
     */
    private boolean sendSyncData(TransportLayer transport, int packets) {
        int bytesPerPacket = transport.settings.bytesPerPacket;
        // chunkSize is the payload room less 3 bytes from 96 upwards, and less 2 below that. For
        // example, bytesPerPacket 100 with an 8-byte header gives payload 92 and chunk 90.
        int payloadSize = bytesPerPacket - Packet.HeaderLayout.length / 8;
        int chunkSize;
        if (payloadSize >= 96) {
            chunkSize = payloadSize - 3;
        } else {
            chunkSize = payloadSize - 2;
        }
        // budget counts payload bytes. For example, 6 packets of 92 bytes allow 552 bytes before
        // the loop stops with finished false.
        int budget = packets * (bytesPerPacket - Packet.HeaderLayout.length / 8);
        ArrayList<Message2> compressed = null;
        int pendingInput = 0;
        // Compressed output is flushed once at least this many input bytes are pending; for
        // example, bytesPerPacket 100 gives 666.
        int flushThreshold = (int) (bytesPerPacket / 0.15);
        int sent = 0;
        boolean sentAny = false;
        boolean finished;
        while (true) {
            if (sent >= budget) {
                finished = false;
                break;
            }
            try {
                Message2 message = presentation.nextMessage();
                // An exhausted queue is closed and dropped. If the SYNC_BEGIN response was never
                // produced, the refusal path still marks it as seen, so finished becomes true and
                // SYNC_END goes out.
                if (message == null) {
                    presentation.close();
                    presentation = null;
                    if (syncInProgress && !syncBeginSeen) {
                        handleSyncBeginResponse(new SyncBegin(3), transport);
                    }
                    finished = syncBeginSeen;
                } else {
                    if (!message.isType(MessageType.NULL)) {
                        // A SYNC_BEGIN from the queue answers the peer's request. A refusal
                        // (delivery 3) ends streaming and drops the queue without sending
                        // SYNC_END; otherwise a copy is sent as the response.
                        if (message.isType(MessageType.SYNC_BEGIN)) {
                            if (syncInProgress && !syncBeginSeen) {
                                if (message.getDelivery() == 3) {
                                    handleSyncBeginResponse((SyncBegin) message, transport);
                                    try {
                                        presentation.close();
                                    } catch (Exception e) {
                                        // Closing failures are ignored; the queue is dropped either way.
                                    } finally {
                                        presentation = null;
                                    }
                                    finished = false;
                                    break;
                                }
                                handleSyncBeginResponse((SyncBegin) message.copy(), transport);
                            }
                        } else {
                            // Any other message that arrives before the response makes one from
                            // the queue's oldest, newest, uuid and flags, so the peer sees the
                            // response before any data.
                            if (syncInProgress && !syncBeginSeen) {
                                handleSyncBeginResponse(new SyncBegin(2).setOldest(presentation.getOldest()).setNewest(presentation.getNewest())
                                        .setUuid(presentation.getUuid()).setFlags(presentation.getFlags()), transport);
                            }
                            if (message.isType(MessageType.SYNC_END)) {
                                finished = true;
                                break;
                            }
                            // With compression, input builds up in the deflater, and only
                            // completed packets are sent and counted against the budget.
                            // pendingInput restarts at 0 whenever output appears.
                            if (syncCompressor != null) {
                                syncCompressor.deflater.setInput(message.data, message.offset, message.length);
                                pendingInput += message.length;
                                if (compressed == null) {
                                    compressed = new ArrayList<>();
                                } else {
                                    compressed.clear();
                                }
                                boolean flush = pendingInput >= flushThreshold;
                                syncCompressor.compress(MessageType.SYNC_DATA, 0, chunkSize, compressed, flush);
                                for (Message2 packet : compressed) {
                                    sent += packet.length;
                                    notifyMessageSent(packet);
                                    transport.queueMessage(packet);
                                    pendingInput = 0;
                                }
                            } else {
                                sent = message.length + sent;
                                notifyMessageSent(message);
                                transport.queueMessage(message);
                            }
                        }
                        sentAny = true;
                        continue;
                    }
                    // A NULL message ends this round; if the response was already handled, it also
                    // counts as the end of the stream.
                    finished = syncBeginSeen;
                }
            } catch (IOException e) {
                throw new UnsupportedOperationException(e);
            }
            break;
        }
        // Finishing flushes the compressor's remaining packets before SYNC_END, sends SYNC_END
        // once, and closes the queue unless it is to be kept open.
        if (finished && !syncEndSent) {
            if (syncCompressor != null) {
                if (compressed == null) {
                    compressed = new ArrayList<>();
                } else {
                    compressed.clear();
                }
                syncCompressor.finish(MessageType.SYNC_DATA, 0, chunkSize, compressed);
                syncCompressor.close();
                syncCompressor = null;
                for (Message2 packet : compressed) {
                    notifyMessageSent(packet);
                    transport.queueMessage(packet);
                }
            }
            SyncEnd end = new SyncEnd();
            notifyMessageSent(end);
            transport.queueMessage(end);
            syncEndSent = true;
            if (presentation != null && !presentation.isKeptOpen()) {
                try {
                    presentation.close();
                } catch (Exception e) {
                    // Closing failures are ignored; the queue is dropped either way.
                } finally {
                    presentation = null;
                }
            }
        }
        return sentAny;
    }

    /**
     * Classifies a request by handshake stage. 1 means it may be sent now. 0 means it is blocked
     * because no device information exists. -1 waits for the security exchange, -2 for the
     * connection passkey and -3 for the configuration passkey. The stages are checked in that
     * order, and each allows the earlier stages' types plus its own; with only the configuration
     * passkey pending, SYNC_BEGIN passes but WORKSPACE gets -3.
     */
    private int checkMessageAllowed(Message2 message, TransportLayer transport) {
        int allowed = 1;
        DeviceInformation deviceInfo;
        if (this.deviceInfo != null) {
            deviceInfo = this.deviceInfo;
        } else {
            deviceInfo = getDeviceInformation(transport);
        }
        if (deviceInfo == null) {
            switch (MessageType.fromId(message.getType())) {
                case NULL:
                case DEVICE_INFORMATION:
                case PROTOCOL_UPGRADE:
                case DEVICE_STATUS:
                    break;
                default:
                    allowed = 0;
                    break;
            }
        } else if (deviceInfo.getRequireSecurityExchange() && !exchangeVerified) {
            switch (MessageType.fromId(message.getType())) {
                case NULL:
                case DEVICE_INFORMATION:
                case PROTOCOL_UPGRADE:
                case DEVICE_STATUS:
                case SECURITY_EXCHANGE:
                    break;
                default:
                    allowed = -1;
                    break;
            }
        } else if (deviceInfo.getRequireConnectionPasskey() && !passkeyStage1Done) {
            switch (MessageType.fromId(message.getType())) {
                case NULL:
                case DEVICE_INFORMATION:
                case PROTOCOL_UPGRADE:
                case DEVICE_STATUS:
                case SECURITY_EXCHANGE:
                case PASSKEY_ENTRY:
                    break;
                default:
                    allowed = -2;
                    break;
            }
        } else if (deviceInfo.getRequireConfigurationPasskey() && !passkeyStage2Done) {
            switch (MessageType.fromId(message.getType())) {
                case NULL:
                case DEVICE_INFORMATION:
                case PROTOCOL_UPGRADE:
                case DEVICE_STATUS:
                case SECURITY_EXCHANGE:
                case PASSKEY_ENTRY:
                case SYNC_BEGIN:
                case SNAPSHOT:
                    break;
                default:
                    allowed = -3;
                    break;
            }
        }
        return allowed;
    }

    /**
     * Always returns null, so receiveMessage rejects the peer's DIAGNOSTIC_METADATA requests.
     */
    private Message2 handleDiagnosticMetadataRequest(DiagnosticMetadata metadata) {
        new Holder<Integer>().value = new Integer(0);
        for (SessionListener listener : listeners) {}
        return null;
    }

    /**
     * Accepts the peer's SYNC_BEGIN when a presentation queue exists. It remembers the request,
     * prepares compression unless disabled, formats the queue for the device, requests a WORKSPACE
     * covering the queue's bounds, and streams one packet at once unless clock sync is still
     * running. sendSyncData produces the real response later; the null message returned here is
     * queued now. Without a queue, the null result becomes a rejection.
     */
    private Message2 handleSyncBeginRequest(SyncBegin begin, TransportLayer transport) {
        lastSyncBegin = (SyncBegin) begin.copy();
        Message2 message;
        if (presentation == null) {
            message = null;
        } else {
            try {
                DeviceInformation information = deviceInfo != null ? deviceInfo : getDeviceInformation(transport);
                if (!compressionDisabled) {
                    syncCompressor = new Compressor();
                }
                synchronized (lock) {
                    syncInProgress = true;
                    presentation.setDeviceInformation(information, true, 0, begin);
                    Bounds bounds = presentation.getConnection();
                    if (bounds != null) {
                        Workspace workspace = new Workspace(1);
                        workspace.setBounds(bounds);
                        dispatch(workspace);
                    }
                    if (clockSync == null || clockSync.isFinished()) {
                        sendSyncData(transport, 1);
                    }
                }
                message = NullMessage.INSTANCE;
            } catch (IOException e) {
                throw new UnsupportedOperationException(e);
            }
        }
        return message;
    }

    /**
     * Links a response or rejection to the oldest pending request of its type. The request records
     * the response, and the message keeps a weak reference to it as its parent. Returns that
     * request, or null when none is pending.
     */
    private Message2 markResponse(Message2 message) {
        if (message.getDelivery() != 2 && message.getDelivery() != 3) {
            throw new IllegalArgumentException("Message must have delivery RESPONSE or REJECTION");
        }
        Message2 pendingRequest = takePendingRequest(message.getType());
        if (pendingRequest != null) {
            pendingRequest.setResponse(message);
            message.parentRef = pendingRequest != null ? new WeakReference<>(pendingRequest) : null;
        }
        return pendingRequest;
    }

    /**
     * Adds one NTP-style sample from the peer's CLOCK_CONFIGURATION response while fewer than
     * requiredSamples have been collected. A sample is rejected, and clock sync cancelled and
     * completed, when its originate time does not match the outstanding request, or the peer's
     * stratum is not below maxStratum. The same happens when transmit precedes receive, or when
     * receive or transmit, in milliseconds, fall outside the two fixed limits. The cancel reason
     * names the first failing check.
     */
    private void handleClockConfigurationResponse(ClockConfiguration configuration, TransportLayer transport) {
        for (SessionListener listener : listeners) {}
        if (configuration.getDelivery() == 2 && clockSync != null) {
            NtpPacket.NtpClockState state = clockSync;
            NtpPacket packet = configuration.getClock();
            long now = System.currentTimeMillis();
            boolean accepted;
            if (state.sampleCount < state.requiredSamples) {
                long originate = NtpPacket.fromNtpTime(packet.originTime);
                long receive = NtpPacket.fromNtpTime(packet.receiveTime);
                long transmit = NtpPacket.fromNtpTime(packet.transmitTime);
                if (originate != state.lastTime || packet.stratum >= state.maxStratum || transmit < receive || receive < 1420070400000L || transmit > 2085436800000L) {
                    state.cancel(originate != state.lastTime
                            ? String.format(Locale.ROOT,
                            "NTP sanity check failed: out-of-order or duplicate packet detected: ntp.org was 0x%016x (%d, %s) but expected 0x%016x (%d, %s)",
                            Long.valueOf(packet.originTime), Long.valueOf(originate), CalendarFactory.formatTimestamp(originate), Long.valueOf(NtpPacket.toNtpTime(state.lastTime)),
                            Long.valueOf(state.lastTime), CalendarFactory.formatTimestamp(state.lastTime))
                            : packet.stratum >= state.maxStratum
                            ? String.format(Locale.ROOT,
                            "NTP sanity check failed: remote clock that generated response is not any better than local clock: ntp.stratum was %d but expected < %d",
                            Integer.valueOf(packet.stratum), Integer.valueOf(state.maxStratum))
                            : receive < 1420070400000L
                            ? String.format(Locale.ROOT,
                            "NTP sanity check failed: ntp.rec was 0x%016x (%d, %s) but needs to be at least 0x%016x (%d, %s)",
                            Long.valueOf(packet.receiveTime), Long.valueOf(receive), CalendarFactory.formatTimestamp(receive), Long.valueOf(NtpPacket.toNtpTime(1420070400000L)),
                            Long.valueOf(1420070400000L), CalendarFactory.formatTimestamp(1420070400000L))
                            : String.format(Locale.ROOT,
                            "NTP sanity check failed: ntp.xmt was 0x%016x (%d, %s) but needs no more than 0x%016x (%d, %s)",
                            Long.valueOf(packet.transmitTime), Long.valueOf(transmit), CalendarFactory.formatTimestamp(transmit), Long.valueOf(NtpPacket.toNtpTime(2085436800000L)),
                            Long.valueOf(2085436800000L), CalendarFactory.formatTimestamp(2085436800000L)));
                    accepted = false;
                } else {
                    if (state.thetas == null) {
                        state.thetas = new double[state.requiredSamples];
                    }
                    if (state.deltas == null) {
                        state.deltas = new double[state.requiredSamples];
                    }
                    // delta is the round-trip delay and theta the clock offset, which with weight
                    // 1 match the NTP formulas. For example, originate 1000, receive 1510,
                    // transmit 1520 and now 1050 give delta 1050-1000-10 = 40 and theta 0.5*510 +
                    // 0.5*(1520-1050) = 490.
                    state.deltas[state.sampleCount] = now - originate - (transmit - receive);
                    double forwardWeight = 0.5 * state.weight;
                    double backwardWeight = 0.5 / state.weight;
                    state.thetas[state.sampleCount] = packet.stratum < state.maxStratum ? forwardWeight * (receive - originate) + (transmit - now) * backwardWeight : 0.0;
                    state.sampleCount++;
                    // The estimates are robust means over all samples so far. lastTime goes back
                    // to 0 so that pollClockSync sends the next request.
                    state.delta = Numbers.robustMean(state.deltas, 0, state.sampleCount);
                    state.theta = Numbers.robustMean(state.thetas, 0, state.sampleCount);
                    state.lastTime = 0L;
                    accepted = true;
                }
            } else {
                accepted = true;
            }
            if (!accepted) {
                completeClockSync();
            }
        }
    }

    private void notifyDeviceStatusResponse(DeviceStatus status) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Marks a passkey stage complete when the peer accepts this side's entry, then dispatches
     * again the requests held for that stage. They pass through checkMessageAllowed again and may
     * be held for the next stage. Each list is copied and cleared under its own lock, so
     * dispatching happens outside that lock.
     */
    private void handlePasskeyNotification(PasskeyEntry passkeyEvent, TransportLayer transport) {
        ArrayList<Message2> stage = null;
        if (passkeyEvent.getSpecifier() == 1) {
            passkeyStage1Done = true;
            synchronized (deferredStage1Requests) {
                if (!deferredStage1Requests.isEmpty()) {
                    stage = new ArrayList<>();
                    stage.addAll(deferredStage1Requests);
                    deferredStage1Requests.clear();
                }
            }
            if (stage != null) {
                for (Message2 buffered : stage) {
                    dispatchMessage(buffered, transport);
                }
            }
            notifyPasskeyStageDone();
        } else if (passkeyEvent.getSpecifier() == 2) {
            passkeyStage2Done = true;
            synchronized (deferredStage2Requests) {
                if (!deferredStage2Requests.isEmpty()) {
                    stage = new ArrayList<>();
                    stage.addAll(deferredStage2Requests);
                    deferredStage2Requests.clear();
                }
            }
            if (stage != null) {
                for (Message2 buffered : stage) {
                    dispatchMessage(buffered, transport);
                }
            }
            notifyPasskeyEntryComplete();
        }
    }

    private void notifyUpgradeResponse(ProtocolUpgrade request, ProtocolUpgrade response) {
        for (SessionListener listener : listeners) {}
    }

    private void notifyUpgradeResult(ProtocolUpgrade message, Holder<ProtocolUpgrade> response) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * In paced mode, sends up to packets DIAGNOSTIC_DATA requests, each for the next range of at
     * most one payload less 2 bytes. For example, 1000 bytes with 90-byte chunks take 12 requests,
     * the last for 10 bytes at offset 990. Once the limit is reached, calls send nothing.
     */
    private void requestDiagnosticData(TransportLayer transport, int packets) {
        if (diagnosticPaced) {
            int chunkSize = transport.settings.bytesPerPacket - Packet.HeaderLayout.length / 8 - 2;
            for (int packet = 0; packet < packets; packet++) {
                if (diagnosticRequested < diagnosticRequestLimit) {
                    int length = Math.min(diagnosticRequestLimit - diagnosticRequested, chunkSize);
                    DiagnosticData request = new DiagnosticData(1).setSource(diagnosticMetadata.getSource())
                            .setVerbosity(diagnosticMetadata.getVerbosity()).setOffset(diagnosticRequested).setLength(length);
                    notifyMessageSent(request);
                    transport.queueMessage(request);
                    diagnosticRequested = length + diagnosticRequested;
                }
            }
        }
    }

    /**
     * Device information as known to the transport's connection, or null when the transport or its
     * connection is missing.
     */
    private static DeviceInformation getDeviceInformation(TransportLayer transport) {
        if (transport != null) {
            NetworkLayer network = transport.getConnection();
            if (network != null) {
                return network.getDeviceInfo();
            }
        }
        return null;
    }

    /**
     * Collects the peer's three exchange parts. Part 1 restarts collection and starts this side's
     * own exchange if it has not begun; parts 1 and 2 are acknowledged with a response naming the
     * part. Part 3 assembles the exchange data: on success the response carries part number 3 and
     * the fingerprint, and on failure listeners are told and a rejection is returned. Any other
     * part number returns null, which receiveMessage turns into a rejection.
     */
    private Message2 handleSecurityExchangeRequest(Message2 message, TransportLayer transport) {
        SecurityExchange response = null;
        if (exchangeParts == null) {
            exchangeParts = new SecurityExchange[3];
        }
        SecurityExchange request = (SecurityExchange) message;
        if (request.getPartNumber() == 1) {
            exchangeParts[0] = (SecurityExchange) request.copy();
            exchangeParts[1] = null;
            exchangeParts[2] = null;
            // Starting here covers the case where the peer begins the exchange before this side
            // does.
            if (remoteExchange == null) {
                startSecurityExchange(transport.newSecurityExchangeData());
            }
            response = new SecurityExchange(2).setPartNumber(1);
        } else if (request.getPartNumber() == 2) {
            exchangeParts[1] = (SecurityExchange) request.copy();
            exchangeParts[2] = null;
            response = new SecurityExchange(2).setPartNumber(2);
        } else if (request.getPartNumber() == 3) {
            exchangeParts[2] = (SecurityExchange) request.copy();
            localExchange = SecurityExchangeData.fromParts(exchangeParts[0].getPartData(), exchangeParts[1].getPartData(), exchangeParts[2].getPartData());
            if (localExchange != null && localExchange.failure == null) {
                // Nulling the parts makes the next part-1 request recreate the array.
                exchangeParts = null;
                SecurityExchangeData exchange = localExchange;
                for (SessionListener listener : listeners) {}
                response = new SecurityExchange(2);
                response.setPartNumber(3);
                byte[] fingerprint = SecurityExchangeData.getFingerprint(localExchange);
                if (response.getDelivery() != 2) {
                    throw new IllegalStateException("Field hash is only available when the message delivery is RESPONSE.");
                }
                // Same layout as the requests: a part-number byte, then the 32-byte fingerprint,
                // which the peer's handleSecurityExchangeResponse compares.
                ByteUtils.writeLong(3, response.data, response.getPayloadOffset(), 1);
                ByteUtils.copyBytes(response.data, response.getPayloadOffset() + 1, fingerprint, 0, 32);
            } else {
                notifySecurityFailed(localExchange, localExchange != null ? localExchange.failure : null);
                response = new SecurityExchange(3);
            }
        }
        return response;
    }

    public static void initialize() {}

    public static void onRemoteClose() {}

    /**
     * Marks the SYNC_BEGIN response as handled and, only for an acceptance (delivery 2), fills in
     * its flags and sends it; refusals are only recorded. Bit 7 reports whether a compressor
     * exists. Bit 6 carries the process-wide SyncBegin.Settings.enabled flag, which is then
     * cleared, so only the first response after it is set reports it.
     */
    private void handleSyncBeginResponse(SyncBegin response, TransportLayer transport) {
        syncBeginSeen = true;
        if (response.getDelivery() == 2) {
            boolean compressed = syncCompressor != null;
            if (response.getDelivery() != 2) {
                throw new IllegalStateException("Field compressed of SYNC_BEGIN is only available when delivery is RESPONSE.");
            }
            response.setFlags(ByteUtils.setBit(response.getFlags(), compressed, 7));
            boolean firstSyncSincePowerReset = SyncBegin.Settings.enabled;
            if (response.getDelivery() != 2) {
                throw new IllegalStateException("Field firstSyncSincePowerReset of SYNC_BEGIN is only available when delivery is RESPONSE.");
            }
            response.setFlags(ByteUtils.setBit(response.getFlags(), firstSyncSincePowerReset, 6));
            SyncBegin.Settings.enabled = false;
            notifySyncBegin(lastSyncBegin, response, true);
            // A response left without the compressed flag drops the compressor, so sendSyncData
            // sends raw messages.
            if (!response.isCompressed() && syncCompressor != null) {
                syncCompressor.close();
                syncCompressor = null;
            }
            notifyMessageSent(response);
            transport.queueMessage(response);
        }
    }

    private void notifyUnhandledMessage(Message2 message) {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Sends this side's configuration-passkey entry (specifier 2), hashed with the fingerprint of
     * the exchange data assembled from the peer's parts. The entry is cached, so repeated calls
     * return it without resending. Nothing is sent before those parts have been assembled; the
     * cached entry, or null, is returned.
     */
    private PasskeyEntry sendPasskeyEntry(TransportLayer transport) {
        if (passkeyMessage1 == null && localExchange != null) {
            passkeyMessage1 = new PasskeyEntry(1);
            passkeyMessage1.setSpecifier(2);
            byte[] fingerprint = SecurityExchangeData.getFingerprint(localExchange);
            passkeyMessage1.setPasskey(remotePasskey, fingerprint);
            PasskeyEntry message = passkeyMessage1;
            for (SessionListener listener : listeners) {}
            notifyMessageSent(passkeyMessage1);
            transport.queueMessage(passkeyMessage1);
        }
        return passkeyMessage1;
    }

    private void notifyMessageSent(Message2 message) {
        for (SessionListener listener : listeners) {
            listener.onOutgoing(message);
        }
    }

    /**
     * Sends or holds one request according to checkMessageAllowed. An allowed request is recorded
     * as pending before it is queued, so a fast response finds it. A held request goes to the list
     * for the stage it waits for; the configuration-passkey case also sends this side's passkey
     * entry. Returns true when the request was queued or held, and false for a missing transport
     * or a blocked request.
     */
    private boolean dispatchMessage(Message2 message, TransportLayer transport) {
        boolean queued = false;
        if (message.getDelivery() != 1) {
            throw new IllegalArgumentException("Message must have delivery type REQUEST");
        }
        if (transport != null) {
            switch (checkMessageAllowed(message, transport)) {
                case -3:
                    sendPasskeyEntry(getTransportLayer());
                    synchronized (deferredStage2Requests) {
                        deferredStage2Requests.add(message);
                    }
                    queued = true;
                    break;
                case -2:
                    synchronized (deferredStage1Requests) {
                        deferredStage1Requests.add(message);
                    }
                    queued = true;
                    break;
                case -1:
                    synchronized (deferredRequests) {
                        deferredRequests.add(message);
                    }
                    queued = true;
                    break;
                case 1:
                    synchronized (pendingRequests) {
                        pendingRequests.add(message);
                    }
                    notifyMessageSent(message);
                    transport.queueMessage(message);
                    queued = true;
                    break;
                default:
                    break;
            }
        }
        return queued;
    }

    /**
     * Connection-passkey counterpart of sendPasskeyEntry: it uses specifier 1 and localPasskey,
     * and is cached in passkeyMessage2 so only one is outstanding until a failure clears it.
     */
    private PasskeyEntry sendConfirmPasskeyEntry(TransportLayer transport) {
        if (passkeyMessage2 == null && localExchange != null) {
            passkeyMessage2 = new PasskeyEntry(1);
            passkeyMessage2.setSpecifier(1);
            byte[] fingerprint = SecurityExchangeData.getFingerprint(localExchange);
            passkeyMessage2.setPasskey(localPasskey, fingerprint);
            PasskeyEntry message = passkeyMessage2;
            for (SessionListener listener : listeners) {}
            notifyMessageSent(passkeyMessage2);
            transport.queueMessage(passkeyMessage2);
        }
        return passkeyMessage2;
    }

    /**
     * Feeds one incoming sync message to the open presentation queue; messages that arrive without
     * an open queue are dropped.
     */
    private void addSyncMessage(Message2 message) {
        if (presentation != null && presentation.isOpen()) {
            try {
                presentation.addMessage(message);
            } catch (IOException e) {
                throw new UnsupportedOperationException("Failed to receive sync data", e);
            }
        }
    }

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Completes the security exchange once both sides' data has assembled without failure and the
     * peer's hash matched. Whichever comes last, the part-3 response or this side's own hash
     * reply, triggers the completion. It runs once, releases the requests held for the exchange,
     * then sends the connection passkey or requests device information. Returns whether the
     * exchange is verified.
     */
    private boolean processPendingRequests(TransportLayer transport) {
        if (remoteExchange != null && remoteExchange.failure == null && localExchange != null && localExchange.failure == null && hashVerified && !exchangeVerified) {
            exchangeVerified = true;
            SecurityExchangeData remote = remoteExchange;
            SecurityExchangeData local = localExchange;
            for (SessionListener listener : listeners) {}
            ArrayList<Message2> deferred = null;
            synchronized (deferredRequests) {
                if (!deferredRequests.isEmpty()) {
                    deferred = new ArrayList<>();
                    deferred.addAll(deferredRequests);
                    deferredRequests.clear();
                }
            }
            if (deferred != null) {
                for (Message2 buffered : deferred) {
                    dispatchMessage(buffered, transport);
                }
            }
            if (deviceInfo != null && deviceInfo.getRequireConnectionPasskey()) {
                sendConfirmPasskeyEntry(transport);
            } else {
                requestDeviceInformation(transport);
            }
        }
        return exchangeVerified;
    }

    /**
     * Dispatches through the current transport; with no transport, the request is neither sent nor
     * held.
     */
    private boolean dispatch(Message2 message) {
        return dispatchMessage(message, getTransportLayer());
    }

    /**
     * Gives listeners the first chance to replace a firmware message with a reply. Otherwise, a
     * firmware metadata notification received once device information is known is handed to the
     * presentation queue with a callback to this session. Returns the replacement, or null.
     */
    private Message2 handleFirmwareMessage(Message2 message) {
        for (SessionListener listener : listeners) {
            Message2 replacement = listener.interceptMessage(message, this);
            if (replacement != null) {
                return replacement;
            }
        }
        if (deviceInfo != null && MessageType.fromId(message.getType()) == MessageType.NEW_FIRMWARE_METADATA && message.getDelivery() == 0) {
            NewFirmwareMetadata metadata = (NewFirmwareMetadata) message;
            for (SessionListener listener : listeners) {}
            if (presentation != null) {
                presentation.handleFirmwareMetadata(metadata, new SessionLayerCallback(this));
            }
        }
        return null;
    }

    /**
     * Pops ids until one yields a request, fills it from the current connection options and sends
     * it, returning true; unknown ids are skipped. Id 1 proposes the lower of this side's latest
     * level and the level the peer advertised. Id 2 offers the connection's bytesPerPacket, and id
     * 3 its packet rate and window. Returns false once the queue is empty.
     */
    private boolean drainUpgrades(TransportLayer transport) {
        while (!pendingUpgradeIds.isEmpty()) {
            NetworkLayer.Options options = transport.getConnection().snapshotOptions();
            int upgradeId = pendingUpgradeIds.pop().intValue();
            ProtocolUpgrade request = new ProtocolUpgrade(1, upgradeId, false);
            switch (upgradeId) {
                case 1: {
                    request.setHeader(ByteUtils.setBit(request.getHeader(), true, 15));
                    request.getProtocolVersion().setLevel(Math.min(FirmwareVersion2.LATEST.packed, upgradeById.get(Integer.valueOf(1)).getProtocolVersion().getLevel()));
                    break;
                }
                case 2: {
                    request.getPacketLength().setLength(options.bytesPerPacket);
                    break;
                }
                case 3: {
                    request.getPacketRate().applyDefaults().setPacketsPerSecond(options.packetsPerSecond).setWindowSize(options.windowSize);
                    break;
                }
                default:
                    request = null;
                    break;
            }
            if (request != null) {
                // The tag marks the request as generated by this class, so its response continues
                // the queue.
                request.setAttachment(upgradeTag);
                requestProtocolUpgrade(request);
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that concurrent constructions never share an id; the compound increment
     * returns 1 for the first session.
     */
    private static synchronized long nextId() {
        return idCounter += 1L;
    }

    /**
     * Drives one step of clock sync. While samples are missing, it sends a new request when none
     * is outstanding (lastTime 0), cancels after 4000 ms without an answer, or otherwise waits.
     * Returns false only when a request was sent this tick, which makes update hold back sync data
     * and listener traffic. When nothing was sent and the state is finished, clock sync completes.
     */
    private boolean pollClockSync(TransportLayer transport) {
        boolean done = false;
        NtpPacket.NtpClockState state = clockSync;
        long now = System.currentTimeMillis();
        NtpPacket packet;
        if (state.sampleCount < state.requiredSamples) {
            if (state.lastTime > 0L && now > state.lastTime + 4000L) {
                state.cancel(String.format(Locale.ROOT, "Failed to receive a response within %d ms", Integer.valueOf(4000)));
                packet = null;
            } else if (state.lastTime == 0L) {
                state.lastTime = now;
                packet = new NtpPacket();
                // The request carries this side's max stratum and the same time as both originate
                // and transmit; the answer's originate time must convert back to lastTime.
                packet.stratum = state.maxStratum;
                packet.originTime = NtpPacket.toNtpTime(now);
                packet.transmitTime = packet.originTime;
            } else {
                packet = null;
            }
        } else {
            packet = null;
        }
        if (packet != null) {
            ClockConfiguration request = new ClockConfiguration(1).setClock(packet);
            notifyMessageSent(request);
            transport.queueMessage(request);
        } else {
            if (clockSync.isFinished()) {
                completeClockSync();
            }
            done = true;
        }
        return done;
    }

    private void notifyUpgradeStarted() {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Only marks device information as missing, so that update sends a DeviceStatus; nothing is
     * sent from here.
     */
    private void requestDeviceInformation(TransportLayer transport) {
        if (deviceInfo == null) {
            markDeviceInfoMissing();
        }
    }

    private void notifyUpgradeCompleted() {
        for (SessionListener listener : listeners) {}
    }

    private void notifyPasskeyEntryComplete() {
        for (SessionListener listener : listeners) {}
    }

    private void notifyPasskeyStageDone() {
        for (SessionListener listener : listeners) {}
    }

    /**
     * Builds the DEVICE_STATUS response stamped with the current wall-clock time.
     */
    private Message2 createDeviceStatus() {
        DeviceStatus status = new DeviceStatus(2);
        status.setTimestamp(System.currentTimeMillis());
        notifyDeviceStatusResponse(status);
        return status;
    }

    /**
     * Falls back to the connection's device information; the transport is dereferenced without a
     * null check, so callers need one attached.
     */
    private DeviceInformation getDeviceInformation() {
        return deviceInfo != null ? deviceInfo : getTransportLayer().getConnection().getDeviceInfo();
    }

    /**
     * Under lock, flags device information as missing and, if the idle deadline was disabled,
     * makes it due at once. Returns false when device information already exists.
     */
    private boolean markDeviceInfoMissing() {
        boolean marked = true;
        synchronized (lock) {
            if (deviceInfo == null) {
                deviceInfoMissing = true;
                if (idleDeadline < 0L) {
                    idleDeadline = 0L;
                }
            } else {
                marked = false;
            }
            return marked;
        }
    }

    /**
     * Acts only once; if an accepted device reset was waiting for clock sync, it starts that sync
     * now.
     */
    private void completeClockSync() {
        if (!clockSyncCompleted) {
            clockSyncCompleted = true;
            for (SessionListener listener : listeners) {}
            if (clockSyncPending) {
                startSyncBegin(0L, null, true);
            }
        }
    }

    /**
     * Listeners are appended without a duplicate check, so a listener added twice is notified
     * twice.
     */
    public final void addListener(SessionListener listener, boolean unused) {
        listeners.add(listener);
    }

    /**
     * Swaps the transport under lock. The old transport is detached only if it still points back
     * at this session; the new one is held weakly and told about this session. Passing the current
     * transport does nothing, and passing null only detaches.
     */
    public final void setTransportLayer(TransportLayer transport) {
        synchronized (lock) {
            TransportLayer current = getTransportLayer();
            if (current != transport) {
                transportRef = null;
                if (current != null && current.sessionLayer == this) {
                    current.setSessionLayer((SessionLayer) null);
                }
                if (transport != null) {
                    transportRef = new WeakReference<>(transport);
                    transport.setSessionLayer(this);
                }
            }
        }
    }

    /**
     * Periodic tick, given the number of packets the transport can take. In order, it resends
     * device status while device information is missing, polls clock sync once the exchange is
     * verified, and streams sync data. It then times out a pending version query and offers the
     * remaining budget to listeners and paced diagnostic requests. ready carries each step's
     * outcome, so a step that sends keeps the later steps quiet for this tick.
     */
    public final void update(TransportLayer transport, NetworkLayer network, boolean ready, int packets) {
        int batch = 1;
        long now = network.nowMillis();
        if (deviceInfo == null && idleDeadline >= 0L) {
            if (!deviceInfoMissing && deviceInfo == null && now >= idleDeadline) {
                deviceInfoMissing = true;
            }
            // The status goes out only in transport state 4 and is rescheduled syncIntervalMs
            // later; for example, now 10000 gives a next deadline of 15500.
            if (deviceInfoMissing && transport != null && transport.state == 4) {
                deviceInfoMissing = false;
                if (syncIntervalMs > 0L) {
                    idleDeadline = syncIntervalMs + now;
                } else {
                    idleDeadline = -1L;
                }
                DeviceStatus status = new DeviceStatus();
                status.setTimestamp(System.currentTimeMillis());
                notifyDeviceStatusResponse(status);
                notifyMessageSent(status);
                transport.queueMessage(status);
            }
        }
        if (ready && exchangeVerified && clockSync != null) {
            ready = pollClockSync(transport);
        }
        if (ready && presentation != null && presentation.hasPending() && (syncInProgress || syncEndReceived) && (clockSync == null || clockSync.isFinished())) {
            synchronized (lock) {
                // Sync data gets the packets minus an integer-division quarter, and at least 1: 8
                // packets give 6, 3 give 3, and 0 gives 1.
                packets -= packets * 25 / 100;
                if (packets <= 0) {
                    packets = 1;
                }
                // If nothing was streamed, listeners may use this tick; otherwise they wait until
                // the next one.
                if (!sendSyncData(transport, packets)) {
                    ready = true;
                } else {
                    ready = false;
                }
            }
        }
        if (upgradeDeadline > 0L && upgradeDeadline < now) {
            // The version upgrade request timed out; treat it as rejected.
            ProtocolUpgrade timeout = new ProtocolUpgrade(3);
            // Pairing the rejection with the oldest pending PROTOCOL_UPGRADE request gives
            // handleProtocolUpgrade the original query, and that handler resets upgradeDeadline so
            // the timeout fires only once.
            markResponse(timeout);
            handleProtocolUpgrade(timeout, transport);
        }
        if (ready) {
            // The quarter is taken off again here. For example, 8 gives 6, or 5 when an idle sync
            // step had already cut the budget to 6; a budget of 0 leaves batch at 1.
            int reduced = packets - packets * 25 / 100;
            if (reduced > 0) {
                batch = reduced;
            }
            for (SessionListener listener : listeners) {
                listener.onReadyToSend(this, transport, batch);
            }
            requestDiagnosticData(transport, batch);
        }
    }

    /**
     * Entry point for each decoded message from the transport. A request gets a reply that is
     * queued at the end, and a null handler result becomes a rejection. Responses are matched to
     * pending requests first, rejections go to handleRejection, and notifications feed sync data,
     * status and firmware handling.
     */
    public final void receiveMessage(Message2 message, TransportLayer transport, NetworkLayer network) {
        message.sessionId = sessionId;
        int delivery = message.getDelivery();
        MessageType type = MessageType.fromId(message.getType());
        // SYNC_END notifications are reported to listeners later, after buffered sync data has
        // been decoded and delivered.
        if (type != MessageType.SYNC_END || delivery != 0) {
            notifyMessageReceived(message);
        }
        if (delivery == 1) {
            Message2 reply;
            // Once device information is stored, every request is handled; before that, only
            // requests for which checkMessageAllowed returns a positive result are handled.
            if (deviceInfo != null || checkMessageAllowed(message, transport) > 0) {
                switch (type) {
                    case NULL:
                        reply = NullMessage.INSTANCE;
                        break;
                    // Answers with the connection's own device information when the request names
                    // no valid address, or names this device's address. Bit 3 of payload byte 28
                    // is set from the presentation's read-only state. Otherwise the reply becomes
                    // a rejection.
                    case DEVICE_INFORMATION: {
                        DeviceInformation request = (DeviceInformation) message;
                        DeviceInformation local = null;
                        boolean matched = false;
                        TransportLayer current = getTransportLayer();
                        if (current != null) {
                            NetworkLayer connection = current.getConnection();
                            if (connection != null) {
                                local = connection.getDeviceInfo();
                                if (screenBounds == null && local != null) {
                                    screenBounds = new Bounds(0, 0, local.getPhysicalWidth(), local.getPhysicalHeight());
                                }
                                AddressCodec address = request.getRequestEui();
                                if (local != null && (address == null || !address.isValid() || address.equals(local.getBluetoothAddress()))) {
                                    if (presentation != null) {
                                        boolean readOnly = presentation.isReadOnly();
                                        local.requireResponse();
                                        local.data[local.getPayloadOffset() + 28] = (byte) (ByteUtils.setBit(local.data[local.getPayloadOffset()
                                                + 28] & 0xff, readOnly, 3) & 0xff);
                                    }
                                    matched = true;
                                }
                            }
                        }
                        reply = matched ? local : null;
                        break;
                    }
                    case PROTOCOL_UPGRADE: {
                        ProtocolUpgrade upgrade = (ProtocolUpgrade) message;
                        // The reply starts as a rejection and is replaced only on acceptance;
                        // keeping it in a Holder lets listener callbacks change it.
                        Holder<ProtocolUpgrade> response = new Holder<>();
                        response.value = new ProtocolUpgrade(3);
                        switch (upgrade.getUpgrade()) {
                            // Id 0 is the continue-upgrades test. The peer's negotiating test ends
                            // upgrading here and starts the security exchange if required;
                            // upgradeTestSent records a refusal, so this side stops requesting. A
                            // non-negotiating query is answered with whether this side still wants
                            // to upgrade.
                            case 0: {
                                if (upgrade.getNegotiate()) {
                                    notifyUpgradeResult(upgrade, response);
                                    upgradeTestSent = response.value != null && response.value.getDelivery() == 3;
                                    notifyUpgradeCompleted();
                                    if (deviceInfo != null) {
                                        applyProtocolUpgrades(transport.getConnection());
                                        if (deviceInfo.getRequireSecurityExchange()) {
                                            startSecurityExchange(transport.newSecurityExchangeData());
                                        }
                                    }
                                    break;
                                }
                                response.value = new ProtocolUpgrade(2, 0, false);
                                response.value.getContinueUpgrades().setEnabled(!upgradeTestSent);
                                break;
                            }
                            // Id 1 is the protocol version. A proposal at or below this side's
                            // latest level is echoed back as accepted. A query is answered with
                            // the latest level; it also marks the peer as upgrade-capable, flags
                            // the transport as version-negotiated and queues any ids that
                            // listeners add.
                            case 1: {
                                if (upgrade.getNegotiate()) {
                                    if (upgrade.getProtocolVersion().getLevel() <= FirmwareVersion2.LATEST.packed) {
                                        response.value = new ProtocolUpgrade(2, 1, true);
                                        response.value.getProtocolVersion().setLevel(upgrade.getProtocolVersion().getLevel());
                                    }
                                    notifyProtocolUpgradeResult(upgrade, response);
                                    break;
                                }
                                response.value = new ProtocolUpgrade(2, 1, false);
                                response.value.getProtocolVersion().setLevel(FirmwareVersion2.LATEST.packed);
                                remoteUpgradeSupported = true;
                                upgradeById.put(upgrade.getUpgrade(), (ProtocolUpgrade) upgrade.copy());
                                ArrayList<Integer> upgradeIds = new ArrayList<>();
                                NetworkLayer.Options options = transport.settings.copy();
                                options.versionNegotiated = true;
                                transport.setSettings(options);
                                notifyUpgradeList(upgrade.getProtocolVersion().getVersion(), upgradeIds);
                                if (!upgradeIds.isEmpty()) {
                                    queueProtocolUpgrades(transport, upgradeIds);
                                }
                                break;
                            }
                            // Id 2 is the packet length: a proposal no larger than this side's
                            // bytesPerPacket is accepted, and a query is answered with that
                            // maximum.
                            case 2:
                                if (upgrade.getNegotiate()) {
                                    NetworkLayer.Options options = transport.getConnection().snapshotOptions();
                                    if (upgrade.getPacketLength().getLength() <= options.bytesPerPacket) {
                                        response.value = new ProtocolUpgrade(2, 2, true);
                                        response.value.getPacketLength().setLength(upgrade.getPacketLength().getLength());
                                    }
                                } else {
                                    NetworkLayer.Options options = transport.getConnection().snapshotOptions();
                                    response.value = new ProtocolUpgrade(2, 2, false);
                                    response.value.getPacketLength().setLength(options.bytesPerPacket);
                                }
                                notifyProtocolUpgradeResult(upgrade, response);
                                break;
                            // Id 3 is the packet rate: a proposal within this side's
                            // packetsPerSecond and windowSize is applied to the transport at once
                            // and echoed back. A query is answered with defaults plus this side's
                            // rate and window.
                            case 3:
                                if (upgrade.getNegotiate()) {
                                    NetworkLayer.Options options = transport.getConnection().snapshotOptions();
                                    if (upgrade.getPacketRate().getPacketsPerSecond() <= options.packetsPerSecond && upgrade.getPacketRate().getWindowSize() <= options.windowSize) {
                                        NetworkLayer.Options updated = transport.settings.copy();
                                        updated.setPacketsPerSecond(upgrade.getPacketRate().getPacketsPerSecond());
                                        updated.setWindowSize(upgrade.getPacketRate().getWindowSize());
                                        transport.setSettings(updated);
                                        response.value = new ProtocolUpgrade(2, 3, true).getPacketRate().setPacketsPerSecond(upgrade.getPacketRate().getPacketsPerSecond())
                                                .setSupervisionTimeout(upgrade.getPacketRate().getSupervisionTimeout()).setDelayedAckInterval(upgrade.getPacketRate().getDelayedAckInterval())
                                                .setRedundantAckInterval(upgrade.getPacketRate().getRedundantAckInterval()).setRetryCount(upgrade.getPacketRate().getRetryCount())
                                                .setRetryInterval(upgrade.getPacketRate().getRetryInterval()).setWindowSize(upgrade.getPacketRate().getWindowSize()).upgrade;
                                    }
                                } else {
                                    NetworkLayer.Options options = transport.getConnection().snapshotOptions();
                                    response.value = new ProtocolUpgrade(2, 3, false);
                                    response.value.getPacketRate().applyDefaults().setPacketsPerSecond(options.packetsPerSecond).setWindowSize(options.windowSize);
                                }
                                notifyProtocolUpgradeResult(upgrade, response);
                                break;
                            default:
                                notifyProtocolUpgradeResult(upgrade, response);
                                break;
                        }
                        // Every reply that is not a rejection is kept in appliedUpgrades.
                        if (response.value != null && response.value.getDelivery() != 3) {
                            if (appliedUpgrades == null) {
                                appliedUpgrades = new ArrayList<>();
                            }
                            appliedUpgrades.add((ProtocolUpgrade) response.value.copy());
                        }
                        reply = response.value;
                        break;
                    }
                    case DEVICE_STATUS:
                        reply = createDeviceStatus();
                        break;
                    case SECURITY_EXCHANGE:
                        reply = handleSecurityExchangeRequest(message, transport);
                        break;
                    case PASSKEY_ENTRY:
                        reply = handlePasskeyEntry((PasskeyEntry) message, transport);
                        break;
                    case SYNC_BEGIN:
                        reply = handleSyncBeginRequest((SyncBegin) message, transport);
                        break;
                    case CLOCK_CONFIGURATION:
                        reply = handleClockConfiguration((ClockConfiguration) message, transport);
                        break;
                    case DIAGNOSTIC_METADATA:
                        reply = handleDiagnosticMetadataRequest((DiagnosticMetadata) message);
                        break;
                    case DIAGNOSTIC_DATA:
                        reply = handleDiagnosticDataRequest((DiagnosticData) message, transport);
                        break;
                    case NEW_FIRMWARE_DATA:
                        reply = handleFirmwareMessage(message);
                        break;
                    case NEW_FIRMWARE_METADATA:
                        reply = handleFirmwareMessage(message);
                        break;
                    case DEVICE_RESET:
                        reply = handleDeviceReset((DeviceReset) message, transport);
                        break;
                    // A visible area in a request is applied to the presentation and answered with
                    // an acceptance or a rejection carrying the same bounds; an empty request is
                    // answered with the presentation's current bounds. A hidden area, no
                    // presentation or no bounds leaves the reply null, which becomes a rejection.
                    case WORKSPACE: {
                        Workspace requested = (Workspace) message;
                        Workspace workspace = null;
                        if (presentation != null) {
                            if (requested.getDelivery() == 1 && requested.getPayloadLength() != 0) {
                                if (requested.isVisible()) {
                                    Bounds bounds = requested.getBounds();
                                    if (presentation.applyWorkspace(bounds)) {
                                        workspace = new Workspace(2);
                                        if (screenBounds == null || bounds.contains(screenBounds)) {
                                            screenBounds = bounds;
                                        }
                                    } else {
                                        workspace = new Workspace(3);
                                    }
                                    workspace.setBounds(bounds);
                                }
                            } else {
                                Bounds bounds = presentation.getConnection();
                                if (bounds != null) {
                                    workspace = new Workspace(2);
                                    workspace.setBounds(bounds);
                                }
                            }
                        }
                        reply = workspace;
                        break;
                    }
                    case DEVICE_SETTING:
                        reply = handleDeviceSetting((DeviceSetting) message, transport);
                        break;
                    default:
                        // Types without a handler are rejected.
                        reply = Message2.create(message.getType(), 3);
                        for (SessionListener listener : listeners) {}
                        break;
                }
            } else {
                reply = null;
            }
            if (reply == null) {
                reply = Message2.create(message.getType(), 3);
            }
            // The reply is queued when it is the null message or has a delivery other than
            // notification.
            if (reply.isType(MessageType.NULL) || reply.getDelivery() != 0) {
                notifyMessageSent(reply);
                transport.queueMessage(reply);
                // Sending the part-3 hash may be the last step of the exchange, so completion is
                // checked right after it.
                if (reply.isType(MessageType.SECURITY_EXCHANGE) && reply.getDelivery() == 2 && ((SecurityExchange) reply).hasHash()) {
                    processPendingRequests(transport);
                }
            }
        } else if (delivery == 3) {
            handleRejection(transport, message);
        } else if (delivery == 2) {
            // Links the response to its request first, because the cases below read the request
            // through getParent.
            markResponse(message);
            switch (type) {
                case DEVICE_INFORMATION:
                    notifyDeviceInformation((DeviceInformation) message, transport);
                    break;
                case PROTOCOL_UPGRADE: {
                    ProtocolUpgrade upgrade = (ProtocolUpgrade) message;
                    ProtocolUpgrade initiation = (ProtocolUpgrade) upgrade.getParent();
                    // Answer to this side's version query. It clears the timeout, records the peer
                    // as upgrade-capable, replaces upgradeById with this answer and flags version
                    // negotiation. It then starts the queue with the ids listeners add; with none,
                    // queueProtocolUpgrades goes straight to the continue test.
                    if (initiation.getUpgrade() == 1 && !initiation.getNegotiate()) {
                        upgradeDeadline = 0L;
                        remoteUpgradeSupported = true;
                        upgradeById.clear();
                        upgradeById.put(upgrade.getUpgrade(), (ProtocolUpgrade) upgrade.copy());
                        NetworkLayer.Options options = transport.settings.copy();
                        options.versionNegotiated = true;
                        transport.setSettings(options);
                        ArrayList<Integer> upgradeIds = new ArrayList<>();
                        notifyUpgradeList(upgrade.getProtocolVersion().getVersion(), upgradeIds);
                        queueProtocolUpgrades(transport, upgradeIds);
                        break;
                    }
                    // Response to a request generated by this class. For a query, a packet length
                    // of 244 against 128 proposes 128 only if that exceeds PacketLimits.minSize,
                    // and a packet rate must exceed the default rate. Without a follow-up, the
                    // queue moves on.
                    if (upgradeTag.equals(initiation.getAttachment())) {
                        upgradeById.put(upgrade.getUpgrade(), (ProtocolUpgrade) upgrade.copy());
                        if (!initiation.getNegotiate()) {
                            // Propose the smaller of both sides' values as the negotiated setting.
                            ProtocolUpgrade followUp;
                            switch (initiation.getUpgrade()) {
                                case 2: {
                                    int min = Math.min(initiation.getPacketLength().getLength(), upgrade.getPacketLength().getLength());
                                    if (min > Packet.PacketLimits.minSize) {
                                        followUp = new ProtocolUpgrade(1, 2, true).getPacketLength().setLength(min).upgrade;
                                        break;
                                    }
                                    followUp = null;
                                    break;
                                }
                                case 3: {
                                    int min = Math.min(initiation.getPacketRate().getPacketsPerSecond(), upgrade.getPacketRate().getPacketsPerSecond());
                                    if (min > NetworkLayer.Options.DEFAULT.packetsPerSecond) {
                                        followUp = new ProtocolUpgrade(1, 3, true).getPacketRate().setPacketsPerSecond(min)
                                                .setSupervisionTimeout(Math.min(initiation.getPacketRate().getSupervisionTimeout(), upgrade.getPacketRate().getSupervisionTimeout()))
                                                .setDelayedAckInterval(Math.min(initiation.getPacketRate().getDelayedAckInterval(), upgrade.getPacketRate().getDelayedAckInterval()))
                                                .setRedundantAckInterval(Math.min(initiation.getPacketRate().getRedundantAckInterval(), upgrade.getPacketRate().getRedundantAckInterval()))
                                                .setRetryCount(Math.min(initiation.getPacketRate().getRetryCount(), upgrade.getPacketRate().getRetryCount()))
                                                .setRetryInterval(Math.min(initiation.getPacketRate().getRetryInterval(), upgrade.getPacketRate().getRetryInterval()))
                                                .setWindowSize(Math.min(initiation.getPacketRate().getWindowSize(), upgrade.getPacketRate().getWindowSize())).upgrade;
                                        break;
                                    }
                                    followUp = null;
                                    break;
                                }
                                default:
                                    followUp = null;
                                    break;
                            }
                            if (followUp != null) {
                                followUp.setAttachment(upgradeTag);
                                requestProtocolUpgrade(followUp);
                                break;
                            }
                            notifyProtocolUpgrade(initiation, upgrade);
                            queueProtocolUpgrades(transport, null);
                            break;
                        }
                        // An accepted proposal is applied: a packet length becomes bytesPerPacket
                        // and a null message is queued at once, and a packet rate sets
                        // packetsPerSecond and windowSize. The next queued id is sent afterwards.
                        notifyProtocolUpgrade(initiation, upgrade);
                        switch (initiation.getUpgrade()) {
                            case 2:
                                awaitingUpgradeAck = false;
                                transport.setSettings(transport.settings.copy().setBytesPerPacket(initiation.getPacketLength().getLength()));
                                transport.queueMessage(NullMessage.INSTANCE);
                                break;
                            case 3:
                                transport.setSettings(transport.settings.copy().setPacketsPerSecond(initiation.getPacketRate().getPacketsPerSecond())
                                        .setWindowSize(initiation.getPacketRate().getWindowSize()));
                                break;
                            default:
                                break;
                        }
                        queueProtocolUpgrades(transport, null);
                        break;
                    }
                    // Responses to requests this class did not tag are only recorded and reported.
                    upgradeById.put(upgrade.getUpgrade(), (ProtocolUpgrade) upgrade.copy());
                    notifyProtocolUpgrade(initiation, upgrade);
                    break;
                }
                case SECURITY_EXCHANGE:
                    handleSecurityExchangeResponse((SecurityExchange) message, transport);
                    break;
                case PASSKEY_ENTRY:
                    handlePasskeyNotification((PasskeyEntry) message, transport);
                    break;
                case SYNC_BEGIN:
                    handleSyncBegin((SyncBegin) message, transport);
                    notifySyncBegin(lastSyncBegin, (SyncBegin) message, false);
                    break;
                case CLOCK_CONFIGURATION:
                    handleClockConfigurationResponse((ClockConfiguration) message, transport);
                    break;
                case DIAGNOSTIC_METADATA:
                    notifyDiagnosticMetadata((DiagnosticMetadata) message);
                    handleDiagnosticMetadata((DiagnosticMetadata) message, transport);
                    break;
                // Each chunk is written before listeners are told; when a chunk completes the
                // transfer, the sink passed to listeners is already null.
                case DIAGNOSTIC_DATA:
                    writeDiagnosticData((DiagnosticData) message);
                    notifyDiagnosticData((DiagnosticData) message, diagnosticSink);
                    break;
                case NEW_FIRMWARE_DATA:
                case NEW_FIRMWARE_METADATA: {
                    sendMessage(handleFirmwareMessage(message), transport);
                    break;
                }
                case WORKSPACE:
                    handleWorkspace((Workspace) message);
                    break;
                default:
                    break;
            }
        } else if (delivery == 0) {
            switch (type) {
                case NULL:
                    break;
                case DEVICE_STATUS:
                    notifyDeviceStatus((DeviceStatus) message);
                    break;
                case SNAPSHOT:
                case VIEWPORT:
                case CURVE_PATH:
                case LINE_PATH:
                case STROKE_BEGIN:
                case CIRCLE_SHAPE:
                case ELLIPSE_SHAPE:
                case STROKE_END:
                    // Uncompressed sync content goes straight to the presentation queue.
                    addSyncMessage(message);
                    notifySyncData(message, (SyncData) null);
                    break;
                case NEW_FIRMWARE_DATA:
                case NEW_FIRMWARE_METADATA: {
                    sendMessage(handleFirmwareMessage(message), transport);
                    break;
                }
                case SYNC_DATA:
                    // Compressed sync data is decoded only while a Decompressor exists. Each
                    // packet may release zero or more complete messages, each stamped with this
                    // session's id before delivery.
                    if (syncBuffer != null) {
                        syncBuffer.add(message);
                        lastSyncData = (SyncData) message;
                        ArrayList<Message2> decoded = new ArrayList<>();
                        syncBuffer.drain(decoded);
                        if (!decoded.isEmpty()) {
                            for (Message2 item : decoded) {
                                item.sessionId = sessionId;
                                addSyncMessage(item);
                                notifySyncData(item, lastSyncData);
                            }
                        }
                    }
                    break;
                case SYNC_END:
                    // Remaining buffered data is flushed and the inflater ended before the
                    // SYNC_END itself is reported and applied.
                    if (syncBuffer != null) {
                        ArrayList<Message2> decoded = new ArrayList<>();
                        syncBuffer.finish(decoded);
                        if (!decoded.isEmpty()) {
                            for (Message2 item : decoded) {
                                item.sessionId = sessionId;
                                addSyncMessage(item);
                                notifySyncData(item, lastSyncData);
                            }
                        }
                        Decompressor decompressor = syncBuffer;
                        decompressor.inflater.end();
                        decompressor.inflater = null;
                        syncBuffer = null;
                        lastSyncData = null;
                    }
                    notifyMessageReceived(message);
                    handleSyncEnd((SyncEnd) message);
                    notifySyncEnd((SyncEnd) message, false);
                    // Clearing lastSyncBegin lets startSyncBegin begin another sync.
                    syncEndReceived = true;
                    lastSyncBegin = null;
                    break;
                default:
                    notifyUnhandledMessage(message);
                    break;
            }
        }
    }

    /**
     * Reacts to some messages using the packet that carried them. A packet-length proposal request
     * stores that packet's sequence number on the transport under its lock and waits for
     * acknowledgement. A packet-length proposal response applies its length to the transport. A
     * SECURITY_EXCHANGE with a hash installs the remote cipher from localExchange when encryption
     * is required, and SYNC_END is reported to listeners.
     */
    public void receiveRemoteMessage(Message2 message, TransportLayer transport, Packet packet) {
        switch (MessageType.fromId(message.getType())) {
            case PROTOCOL_UPGRADE:
                if (message.getDelivery() == 1 && ((ProtocolUpgrade) message).getUpgrade() == 2 && ((ProtocolUpgrade) message).getNegotiate()) {
                    synchronized (transport.lock) {
                        transport.rejectedSeq = packet.getSeqNum();
                    }
                    awaitingUpgradeAck = true;
                    break;
                }
                if (message.getDelivery() == 2 && ((ProtocolUpgrade) message).getUpgrade() == 2 && ((ProtocolUpgrade) message).getNegotiate()) {
                    transport.setSettings(transport.settings.copy().setBytesPerPacket(((ProtocolUpgrade) message).getPacketLength().getLength()));
                }
                break;
            case SECURITY_EXCHANGE: {
                DeviceInformation deviceInfo;
                if (this.deviceInfo != null) {
                    deviceInfo = this.deviceInfo;
                } else {
                    deviceInfo = transport.getConnection().getDeviceInfo();
                }
                if (deviceInfo != null && deviceInfo.getRequireEncryption() && ((SecurityExchange) message).hasHash()) {
                    transport.setRemoteCipher(localExchange, transport.settings.versionNegotiated);
                }
                break;
            }
            case SYNC_END:
                notifySyncEnd((SyncEnd) message, true);
                break;
            default:
                break;
        }
    }

    /**
     * Starts upgrading by sending a version query when the device's firmware is at least the
     * model's minimum version. The answer is due within 1800 ms, which update enforces. If no
     * query could be sent, the start notification fires at once. Returns true when upgrading is
     * already supported or requested; otherwise it returns whether the query went out.
     */
    public final boolean startUpgrade() {
        boolean result = true;
        if (!remoteUpgradeSupported && !upgradeRequested) {
            if (deviceInfo != null && deviceInfo.getFirmwareVersion() >= deviceInfo.getDefaultModel().minimumVersion) {
                ProtocolUpgrade versionUpgrade = new ProtocolUpgrade(1, 1, false);
                versionUpgrade.getProtocolVersion().setLevel(FirmwareVersion2.LATEST.packed);
                upgradeRequested = dispatch(versionUpgrade);
            }
            if (!upgradeRequested) {
                notifyUpgradeStarted();
            } else {
                upgradeDeadline = getTransportLayer().getConnection().nowMillis() + 1800L;
            }
            result = upgradeRequested;
        }
        return result;
    }

    /**
     * Asks the peer for diagnostic metadata for the given category and identifier, packed as bit
     * fields into the first payload byte. It throws if a transfer is already in progress. The sink
     * is stored, and unpaced mode chosen, only when the request was sent or held; the peer's
     * metadata response then sizes the sink and triggers the data requests.
     */
    public final boolean requestDiagnostics(int category, int identifier, Storage sink, boolean unused) {
        boolean requested = true;
        synchronized (lock) {
            if (diagnosticSink != null) {
                throw new IllegalStateException("Diagnostic data transfer already in progress");
            }
            DiagnosticMetadata metadata = new DiagnosticMetadata(1);
            int categoryOffset = metadata.getPayloadOffset();
            metadata.data[categoryOffset] = (byte) (ByteUtils.setBits(metadata.data[categoryOffset] & 0xff, category, 7, 5) & 0xff);
            int identifierOffset = metadata.getPayloadOffset();
            metadata.data[identifierOffset] = (byte) (ByteUtils.setBits(metadata.data[identifierOffset] & 0xff, identifier, 2, 3) & 0xff);
            if (dispatch(metadata)) {
                diagnosticSink = sink;
                diagnosticPaced = false;
            } else {
                requested = false;
            }
            return requested;
        }
    }

    /**
     * Sends a SYNC_BEGIN request carrying oldest as an 8-byte value at payload offset 0, plus a
     * JSON attachment recording fromPush that handleSyncBegin reads back from the response's
     * parent. Only one sync begin may be outstanding: it returns false while lastSyncBegin is set,
     * and clears it again if dispatch neither sent nor held the request.
     */
    public final boolean startSyncBegin(long oldest, UUID uuid, boolean fromPush) {
        boolean started = true;
        synchronized (lock) {
            if (lastSyncBegin == null) {
                SyncBegin begin = new SyncBegin(1);
                if (begin.getDelivery() == 1) {
                    ByteUtils.writeLong(oldest, begin.data, begin.getPayloadOffset() + 0, 8);
                } else {
                    if (begin.getDelivery() != 2) {
                        throw new IllegalStateException("Field oldest of SYNC_BEGIN is only available when delivery is REQUEST or RESPONSE.");
                    }
                    begin.expand();
                    ByteUtils.writeLong(oldest, begin.data, begin.getPayloadOffset() + 17, 8);
                    if (begin.hasPayload() && ByteUtils.isZero(begin.getPayload(), 17, begin.getPayloadLength() - 17)) {
                        begin.compact();
                    }
                }
                lastSyncBegin = begin.setUuid((UUID) null);
                JsonObject metadata = new JsonObject();
                metadata.put("fromPush", fromPush);
                lastSyncBegin.setAttachment(metadata);
                if (dispatch(lastSyncBegin)) {
                    return started;
                }
                lastSyncBegin = null;
            }
            return false;
        }
    }

    /**
     * Sends any message according to its delivery: requests go through dispatchMessage,
     * notifications only in transport state 4, and responses and rejections straight to the queue.
     * Returns false for a null message or transport, for a request that was neither sent nor held,
     * or for a notification while the transport is in another state.
     */
    public final boolean sendMessage(Message2 message, TransportLayer transport) {
        boolean sent = true;
        if (message != null && transport != null) {
            if (message.getDelivery() == 1) {
                sent = dispatchMessage(message, transport);
            } else if (message.getDelivery() == 0) {
                if (message.getDelivery() != 0) {
                    throw new IllegalArgumentException("Message must have delivery type NOTIFICATION");
                }
                if (transport != null && transport.state == 4) {
                    notifyMessageSent(message);
                    transport.queueMessage(message);
                } else {
                    sent = false;
                }
            } else {
                notifyMessageSent(message);
                transport.queueMessage(message);
            }
        } else {
            sent = false;
        }
        return sent;
    }

    public final TransportLayer getTransportLayer() {
        return transportRef != null ? transportRef.get() : null;
    }

    /**
     * Removes only the last registration of a listener that was added more than once.
     */
    public final void removeListener(SessionListener listener, boolean unused) {
        int lastIndexOf = listeners.lastIndexOf(listener);
        if (lastIndexOf >= 0) {
            listeners.remove(lastIndexOf);
        }
    }

    /**
     * When the connection already knows the device needs no security exchange, device information
     * is flagged as missing right away, so update starts asking for it.
     */
    public final void onTransportConnected(TransportLayer transport) {
        DeviceInformation information = getDeviceInformation(transport);
        if (information != null && !information.getRequireSecurityExchange()) {
            requestDeviceInformation(transport);
        }
    }

    /**
     * On close, any incoming diagnostic transfer is aborted, and every pending request is
     * completed with a null response before the list is cleared.
     */
    public final void onTransportClosed() {
        closeDiagnosticOutput(new Exception("Transport layer was closed."));
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                pendingRequests.get(i).setResponse((Message2) null);
            }
            pendingRequests.clear();
        }
    }

    /**
     * Requests the peer's device information, naming the current pairing's address as a 6-byte
     * EUI, or zero when that address is invalid; with no pairing, no address is written. It is
     * queued directly, bypassing dispatch gating and the pending list.
     */
    public final void sendDeviceInformation() {
        TransportLayer transport = getTransportLayer();
        if (transport != null) {
            NetworkLayer network = transport.getConnection();
            if (network != null) {
                DeviceInformation information = new DeviceInformation(1);
                PairingAddress pairing = network.currentState();
                if (pairing != null) {
                    AddressCodec address = pairing.toEui();
                    information.requireRequest();
                    if (address != null && address.isValid()) {
                        ByteUtils.writeLong(address.toLong(), information.data, information.getPayloadOffset() + 0, 6);
                    } else {
                        ByteUtils.writeLong(0L, information.data, information.getPayloadOffset() + 0, 6);
                    }
                }
                notifyMessageSent(information);
                transport.queueMessage(information);
            }
        }
    }

    /**
     * Prepares the presentation queue for the device, then sends a DEVICE_RESET request with bit 6
     * of the first payload byte set. The reset tag is attached so that handleRejection can
     * recognise a refusal. Returns false only when no transport is attached.
     */
    public final boolean resetDevice() {
        boolean requested = true;
        if (presentation != null) {
            try {
                presentation.setDeviceInformation(getDeviceInformation(), true, 40, null);
            } catch (IOException e) {
                throw new UnsupportedOperationException("Failed to format client sync data for target device.", e);
            }
        }
        TransportLayer transport = getTransportLayer();
        if (transport != null) {
            DeviceReset reset = new DeviceReset(1);
            reset.ensureWritable();
            reset.data[reset.getPayloadOffset() + 0] = (byte) (ByteUtils.setBit(reset.data[reset.getPayloadOffset() + 0] & 0xff, true, 6) & 0xff);
            reset.setAttachment("ACCEPT_OR_REJECT_SYNC_DEVICE_RESET_TAG");
            dispatchMessage(reset, transport);
        } else {
            requested = false;
        }
        return requested;
    }

    /**
     * Decides whether reads and writes of setting 26 are claimed; the first filter returning true
     * answers the request.
     */
    public interface SettingFilter {
        boolean filterRead();

        boolean filterWrite();
    }

    /**
     * Adapter whose methods do nothing; the methods that return a decision return null, leaving it
     * to other listeners or the default handling.
     */
    public static class SessionListenerAdapter implements SessionListener {
        @Override
        public Message2 onClockConfiguration(ClockConfiguration request) {
            return null;
        }

        @Override
        public Message2 interceptMessage(Message2 message, SessionLayer session) {
            return null;
        }

        @Override
        public void onPasskeyFailed() {}

        @Override
        public void onDeviceStatus(DeviceStatus status) {}

        @Override
        public void onDiagnosticData(DiagnosticData data) {}

        @Override
        public void onDiagnosticAborted(DiagnosticMetadata metadata) {}

        @Override
        public void onDiagnosticMetadataSink(DiagnosticMetadata metadata, Storage sink) {}

        @Override
        public void onDeviceInformation(SessionLayer session, DeviceInformation information) {}

        @Override
        public void onReadyToSend(SessionLayer session, TransportLayer transport, int packets) {}

        @Override
        public void onUpgradeList(SessionLayer session, ArrayList<Integer> upgradeIds) {}

        @Override
        public void onWorkspaceChanged(Workspace workspace, Workspace requested) {}

        @Override
        public void onMessageReceived(Message2 message) {}

        @Override
        public void onClientPasskeyFailed() {}

        @Override
        public void onResponse(Message2 message) {}

        @Override
        public void onSecurityHashMismatch() {}

        @Override
        public void onOutgoing(Message2 message) {}

        @Override
        public void onSecurityFailed() {}

        @Override
        public void onDiagnosticMetadata() {}

        @Override
        public Boolean onDeviceReset(DeviceReset request) {
            return null;
        }
    }

    /**
     * Callbacks invoked from within the session's methods; for the ones that return an answer, the
     * first non-null result wins.
     */
    public interface SessionListener {
        Message2 onClockConfiguration(ClockConfiguration request);

        Message2 interceptMessage(Message2 message, SessionLayer session);

        void onPasskeyFailed();

        void onDeviceStatus(DeviceStatus status);

        void onDiagnosticData(DiagnosticData data);

        void onDiagnosticAborted(DiagnosticMetadata metadata);

        void onDiagnosticMetadataSink(DiagnosticMetadata metadata, Storage sink);

        void onDeviceInformation(SessionLayer session, DeviceInformation information);

        void onReadyToSend(SessionLayer session, TransportLayer transport, int packets);

        void onUpgradeList(SessionLayer session, ArrayList<Integer> upgradeIds);

        void onWorkspaceChanged(Workspace workspace, Workspace requested);

        void onMessageReceived(Message2 message);

        void onClientPasskeyFailed();

        void onResponse(Message2 message);

        void onSecurityHashMismatch();

        void onOutgoing(Message2 message);

        void onSecurityFailed();

        void onDiagnosticMetadata();

        /** Consents to (true) or refuses (false) the board's request to reset its strokes; null leaves it to others. */
        Boolean onDeviceReset(DeviceReset request);
    }

    /**
     * Creates sessions through the class's public no-argument constructor, found by reflection,
     * and attaches each new session to the given transport.
     */
    public static class SessionLayerFactory {
        private Constructor<?> constructor;

        public SessionLayerFactory() {
            this(SessionLayer.class);
        }

        private SessionLayerFactory(Class<?> type) {
            try {
                // A lookup failure is printed and leaves constructor null, so every createSession
                // call returns null.
                constructor = type.getConstructor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public SessionLayer createSession(TransportLayer transport) {
            SessionLayer session;
            if (constructor != null) {
                try {
                    // Construction or attachment failures are printed and give null.
                    session = (SessionLayer) constructor.newInstance();
                    session.setTransportLayer(transport);
                } catch (Exception e) {
                    e.printStackTrace();
                    session = null;
                }
            } else {
                session = null;
            }
            return session;
        }
    }
}
