/*
 * Moves a firmware image between this side and a peer in fixed-size chunks, driven by messages.
 * The constructor opens the named file and derives its version, length and digest from the file
 * name and contents. Callers then alternate between nextMessage, which yields the next outgoing
 * message, and handleMessage, which reacts to an incoming one and may return a reply. Peer data
 * requests (delivery 1) are answered from the file with delivery-2 chunks. Incoming chunks are
 * written into a temporary file, checked against the stored digest and renamed over the target.
 * Offsets, counters and the finished flag are shared by both directions, and a TransferListener
 * hears about start, progress, completion, failure and abort.
 */
package unnamed;

import com.fendevio.protocol.NewFirmwareData;
import com.fendevio.protocol.NewFirmwareMetadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirmwareTransfer {

    /**
     * Chooses the branch of nextMessage and is fixed in the constructor.
     */
    private final boolean sendMode;
    /**
     * Both receive-mode branches of nextMessage require this to be true.
     */
    private boolean ready;
    /**
     * Set when a receive-mode data request is emitted, so nextMessage sends only one at a time;
     * cleared once the requested range has fully arrived.
     */
    private boolean dataRequested;
    /**
     * Once true, nextMessage returns null. It is set on completion, failure, abort or the peer's
     * final metadata message.
     */
    private boolean finished;
    /**
     * Lets the metadata message go out at most once, in either mode.
     */
    private boolean metadataSent;

    /**
     * Taken from the URL's component property, and 0 when that property is absent. It is stamped
     * on outgoing metadata and requests and checked against incoming requests.
     */
    private int component = 0;
    private int chunkCount;

    private File firmwareFile;
    private File tempFile;

    private NewFirmwareMetadata metadata;
    private KeyValueMap properties;
    private TransferListener listener;
    private RandomAccessFile firmwareFileHandle;
    private RandomAccessFile tempFileHandle;

    /**
     * Receive side: the next temp-file position to write and the bytes still expected.
     */
    private long writeOffset, remainingLength;
    /**
     * Send side: the next file position to read and the bytes still owed. Both become -1 after a
     * range ends or a read fails.
     */
    private long readOffset, readRemaining;

    /**
     * Last measured rate in bits per millisecond; NaN until the first report.
     */
    private double speed = Double.NaN;
    private int bytesSinceReport;
    private int totalBytes;
    private long lastReportMillis;
    private long startMillis;

    /**
     * Maximum payload bytes per outgoing chunk.
     */
    private int transferSize = 94;
    private int callsSinceReport;

    /**
     * Every call site checks the listener for null before calling it.
     */
    public interface TransferListener {

        void onStart();

        boolean onMetadataAccepted();

        void onMetadataReady();

        void onProgress(int amount);

        boolean onComplete();

        boolean onFailed();

        void onAborted();
    }

    /**
     * Splits firmwareUrl at the first ';' into a URL-decoded file path and a property string;
     * without ';' the whole string is the path and the properties are empty. Throws IOException if
     * the file cannot be opened or its name fits no firmware pattern, and keeps the read handle
     * open until close.
     */
    public FirmwareTransfer(boolean sendMode, String firmwareUrl, TransferListener listener) throws IOException {
        this.sendMode = sendMode;
        int idx = firmwareUrl.indexOf(';');
        if (idx < 0) {
            firmwareFile = new File(StringUtils.decodeUrl(firmwareUrl));
            properties = new KeyValueMap();
        } else {
            String fn = firmwareUrl.substring(0, idx);
            String propertiesStr = firmwareUrl.substring(idx + 1);

            firmwareFile = new File(StringUtils.decodeUrl(fn));
            properties = new KeyValueMap(propertiesStr);
        }

        if (properties.containsKey("component")) {
            component = Numbers.toInt(properties.get("component"));
        }

        this.listener = listener;
        this.firmwareFileHandle = new RandomAccessFile(firmwareFile, "r");
        // parseMetadata runs before setComponent, so the URL's component overrides whatever the
        // parsed metadata held.
        this.metadata = parseMetadata(firmwareFile, firmwareFileHandle);
        this.metadata.setComponent(component);
    }

    /**
     * Closes both handles, ignoring close errors, and drops the file and metadata references. Each
     * handle is nulled after closing, so a second call closes nothing.
     */
    public final void close() {
        if (firmwareFileHandle != null) {
            try {
                firmwareFileHandle.close();
            } catch (Exception e) { }
            finally {
                firmwareFileHandle = null;
            }
        }
        if (tempFileHandle != null) {
            try {
                tempFileHandle.close();
            } catch (Exception e) { }
            finally {
                tempFileHandle = null;
            }
        }
        firmwareFile = tempFile = null;
        this.metadata = null;
    }

    /**
     * Returns the next outgoing message, or null when nothing is due or the transfer is finished.
     * handleMessage also calls it to chain a reply after a data packet.
     */
    public final Message2 nextMessage() {
        if (finished) {
            return null;
        }

        if (sendMode) {
            // The first send-mode call returns a copy of the parsed metadata and fires onStart.
            if (metadata != null && !metadataSent) {
                metadataSent = true;
                if (listener != null) {
                    listener.onStart();
                }
                return metadata.copy();
            }
            // Chunks flow only after handleMessage has accepted a request and set the read range;
            // the initial 0/0 range yields nothing.
            if (readOffset >= 0 && readRemaining > 0L) {
                return readChunk();
            }
            return null;
        } else {
            // Asks for the whole remaining range in one delivery-1 request starting at
            // writeOffset. dataRequested blocks repeats until that range is filled.
            if (tempFile != null && ready && writeOffset >= 0L && remainingLength > 0L && !dataRequested) {
                NewFirmwareData request = new NewFirmwareData(1);

                dataRequested = true;
                request.setComponent(component);
                request.setVersion(metadata.getVersion());
                request.setOffset(writeOffset);
                request.setLength(remainingLength);

                return request;
            }
            // With nothing written and nothing expected, announces this side's metadata as a
            // delivery-0 message copied field by field, then fires onMetadataReady.
            if (metadata != null && ready && writeOffset == 0L && remainingLength == 0L && !metadataSent) {
                metadataSent = true;
                NewFirmwareMetadata md = null;
                md = new NewFirmwareMetadata(0);
                md.setComponent(component);
                md.setVersion(metadata.getVersion());
                md.setMd5(metadata.getMd5());
                md.setLength(metadata.getLength());

                if (listener != null) {
                    listener.onMetadataReady();
                }
                return md;
            }
            return null;
        }
    }

    /**
     * Dispatches on message type and delivery code, updates transfer state and returns a reply to
     * send, or null. Delivery 1 is a data request and 2 a data packet, and bad requests are
     * answered with delivery 3. Any type other than metadata or data aborts the transfer.
     */
    public final Message2 handleMessage(Message2 m) {
        Message2 result = null;

        if (m.isType(MessageType.NEW_FIRMWARE_METADATA)) {
            // While a temp file is present, an incoming metadata message only triggers
            // onMetadataAccepted.
            if (tempFile != null) {
                NewFirmwareMetadata md = (NewFirmwareMetadata) m;
                if (listener != null) {
                    TransferListener l = listener;
                    NewFirmwareMetadata expectedMetadata = metadata;
                    if (expectedMetadata == null || expectedMetadata.getComponent() != md.getComponent()
                            || expectedMetadata.getVersion() == md.getVersion()) {
                    }

                    l.onMetadataAccepted();
                }
            } else if (metadata == null || !metadataSent) {
                // error: we are not ready; metadata was not yet send
            } else {
                // Once our metadata has gone out, the peer's metadata message ends the transfer.
                // The listener hears onMetadataReady; without a listener, the firmware file is
                // deleted instead.
                if (listener != null) {
                    listener.onMetadataReady();
                } else {
                    try {
                        firmwareFile.delete();
                    } catch (Exception e) { }
                }
                finished = true;
            }
        } else if (m.isType(MessageType.NEW_FIRMWARE_DATA)) {
            if (m.getDelivery() == 1) {
                NewFirmwareData request = (NewFirmwareData) m;

                // Each failed check is answered with a message of the same type and delivery 3
                // instead of data.
                if (metadata == null
                    || firmwareFileHandle == null) {
                    // error: we are not ready or not prepared
                    result = Message2.create(m.getType(), 3);
                } else if (request.getComponent() != metadata.getComponent()
                        || request.getVersion() != metadata.getVersion()) {
                    // error: component and version numbers in the request should match ours
                    result = Message2.create(m.getType(), 3);
                } else if (request.getOffset() + request.getLength() > metadata.getLength()) {
                    // error: boundary error
                    result = Message2.create(m.getType(), 3);
                } else if (readOffset > 0 || readRemaining > 0) {
                    // error: already busy
                    result = Message2.create(m.getType(), 3);
                } else {
                    // An accepted request stores its range and is answered at once with the first
                    // chunk; later chunks come from send-mode nextMessage calls. For example,
                    // offset 0 and length 200 go out as 94, 94 and 12 bytes.
                    readOffset = request.getOffset();
                    readRemaining = request.getLength();
                    result = readChunk();
                }
            } else if (m.getDelivery() == 2) {
                NewFirmwareData dataPacket = (NewFirmwareData) m;
                // Writes are clipped to the bytes still expected. With remainingLength 50 and a
                // 94-byte payload, only 50 bytes are written.
                int n = (int) Math.min(remainingLength, dataPacket.getPayloadLength());
                try {
                    tempFileHandle.seek(writeOffset);
                    tempFileHandle.write(dataPacket.data, dataPacket.headerEnd(), n);
                    writeOffset += n;
                    remainingLength -= n;
                    // record the current write offset behind the firmware data
                    tempFileHandle.seek(metadata.getLength() + metadata.length + 2);
                    // The offset is encoded as 8 bytes by ByteUtils.writeLong. setLength cuts it
                    // off again once the image verifies.
                    byte[] trackingBytes = new byte[8];
                    ByteUtils.writeLong(writeOffset, trackingBytes, 0, 8);
                    tempFileHandle.write(trackingBytes, 0, 8);
                    reportProgress(n);
                } catch (Exception e) {
                    // Any I/O error closes everything, marks the transfer finished and fires
                    // onFailed. result is still null here, so no reply is sent.
                    close();
                    finished = true;
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return result;
                }
                // The whole range has arrived. The digest covers only the image length, so the
                // trailing offset record is excluded.
                if (remainingLength <= 0L) {
                    dataRequested = false;
                    boolean success;
                    byte[] b1 = Checksum.digestFile(tempFileHandle, 0L, metadata.getLength());
                    byte[] b2 = metadata.getMd5();
                    success = Arrays.equals(b1, b2);
                    if (success) {
                        try {
                            // Truncating to the image length drops the offset record before the
                            // temp file is renamed onto the firmware path. A failed rename counts
                            // as failure.
                            tempFileHandle.setLength(metadata.getLength());
                            tempFileHandle.close();
                            tempFileHandle = null;
                            if (!tempFile.renameTo(firmwareFile)) {
                                success = false;
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                    }
                    // A handle still open here means the digest mismatched or an error struck
                    // before closing, so the temp file is closed and deleted.
                    if (tempFileHandle != null) {
                        try {
                            tempFileHandle.close();
                        } catch (Exception e) { }
                        finally {
                            tempFileHandle = null;
                            tempFile.delete();
                        }
                    }
                    // Both outcomes mark the transfer finished and reply with a metadata copy. The
                    // firmware file is deleted on failure, and on success only when no listener is
                    // set.
                    if (success) {
                        if (listener != null) {
                            listener.onComplete();
                        } else {
                            try {
                                firmwareFile.delete();
                            } catch (Exception e) { }
                        }
                        finished = true;
                        if (listener != null) {
                            listener.onMetadataReady();
                        }
                        result = metadata.copy();
                    } else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                        try {
                            firmwareFile.delete();
                        } catch (Exception e) { }
                        finished = true;
                        result = metadata.copy();
                    }
                } else {
                    // The range is not complete yet, so the reply is whatever nextMessage offers
                    // next.
                    result = nextMessage();
                }
            } else {
                result = nextMessage();
            }
        } else {
            // Any other message type fires onAborted and ends the transfer.
            if (listener != null) {
                listener.onAborted();
            }
            finished = true;
        }

        return result;
    }

    /**
     * Bin names carry a three- or four-part version after the second dash. For example,
     * 0001-abc-1.2.3-xyz.bin yields version (1<<24)|(2<<16)|3 = 0x01020003.
     */
    private static Pattern BIN_NAME_PATTERN = Pattern.compile("\\d{4}-\\w+-(\\d+)\\.(\\d+)\\.(\\d+)(\\.\\d+)?-\\w+\\.bin");
    private static Pattern ZIP_NAME_PATTERN = Pattern.compile("^kapp-iq-update-(\\d{1,3}\\.)(\\d{1,3}\\.)(\\d{1,5}\\.)zip");
    /**
     * Archive names with two versions, of which the one after the second dash is used. Each
     * captured group keeps its trailing dot.
     */
    private static Pattern ZIP_NAME_WITH_VERSION_PATTERN = Pattern.compile("^kapp-iq-update-\\d{1,3}\\.\\d{1,3}\\.\\d{1,5}-(\\d{1,3}\\.)(\\d{1,3}\\.)(\\d{1,5}\\.)zip");

    /**
     * Tries the bin pattern, then the two-version archive pattern, then the single-version one,
     * and throws IOException for any other name. Length is capped at
     * NewFirmwareMetadata.Limits.MAX_LENGTH, and the digest covers only that prefix of the file.
     */
    private static NewFirmwareMetadata parseMetadata(File file, RandomAccessFile f) throws IOException {
        // Names are lowercased first, so upper-case extensions still match.
        String fileName = file.getName().toLowerCase(Locale.ROOT);
        Matcher m = BIN_NAME_PATTERN.matcher(fileName);
        NewFirmwareMetadata md = new NewFirmwareMetadata();

        if (m.matches()) {
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            int build = Integer.parseInt(m.group(3));
            String bool = m.group(4);
            if (!StringUtils.isBlank(bool)) {
                int subbuild = Integer.parseInt(bool.substring(1));
                md.setVersion((major << 24) | (minor << 16) | (build << 8) | subbuild);
            } else {
                md.setVersion((major << 24) | (minor << 16) | build);
            }
            md.setLength(Math.min(NewFirmwareMetadata.Limits.MAX_LENGTH, f.length()));
            md.setMd5(Checksum.digestFile(f, 0L, md.getLength()));
        } else {
            m = ZIP_NAME_WITH_VERSION_PATTERN.matcher(fileName);
            if (m.matches()) {
                // Group text such as "10." loses its dot before parsing.
                int major = Integer.parseInt(m.group(1).replaceAll("[.]", ""));
                int minor = Integer.parseInt(m.group(2).replaceAll("[.]", ""));
                int patch = Integer.parseInt(m.group(3).replaceAll("[.]", ""));
                md.setVersion((major << 24) | (minor << 16) | patch);
                md.setLength(Math.min(NewFirmwareMetadata.Limits.MAX_LENGTH, f.length()));
                md.setMd5(Checksum.digestFile(f, 0L, md.getLength()));
            } else {
                m = ZIP_NAME_PATTERN.matcher(fileName);
                if (m.matches()) {
                    // The version is read after the last dash. "2.10.345.zip" splits into 2, 10,
                    // 345 and "zip", giving (2<<24)|(10<<16)|345 = 0x020A0159.
                    int idx = fileName.lastIndexOf('-');
                    String vstr = fileName.substring(idx + 1);
                    String[] vstrs = vstr.split("[.]");
                    int major = Integer.parseInt(vstrs[0]);
                    int minor = Integer.parseInt(vstrs[1]);
                    int patch = Integer.parseInt(vstrs[2]);
                    md.setVersion((major << 24) | (minor << 16) | patch);
                    md.setLength(Math.min(NewFirmwareMetadata.Limits.MAX_LENGTH, f.length()));
                    md.setMd5(Checksum.digestFile(f, 0L, md.getLength()));
                } else {
                    throw new IOException("Not a firmware file name: " + fileName);
                }
            }
        }
        return md;
    }

    /**
     * Counts bytes and calls for every chunk read or written. At most once per seven-second
     * window, it updates speed and passes the running byte total, not the delta, to onProgress.
     */
    private void reportProgress(int amount) {
        totalBytes += amount;
        bytesSinceReport += amount;
        chunkCount++;
        callsSinceReport++;
        long now = System.nanoTime();
        // This is 7000 ms in nanoseconds; lastReportMillis holds a System.nanoTime value despite
        // its name.
        if (lastReportMillis <= now - (7000L * 1000000L)) {
            long t = 0L;
            if (lastReportMillis > 0L) {
                t = now - lastReportMillis;
            } else {
                t = now - startMillis;
            }
            // Nanoseconds become milliseconds, so speed is bits per millisecond: 70,000 bytes in
            // 7,000 ms gives 560,000 / 7,000 = 80.
            t /= 1000000L;
            speed = (bytesSinceReport * 8.0) / t;
            long p = 0L;
            boolean readMode = readOffset > 0L;
            if (readMode) {
                p = readOffset;
            } else {
                p = writeOffset;
            }
            int percent = 0;
            if (p > 0L && metadata != null && metadata.getLength() != 0L && p < metadata.getLength()) {
                percent = (int) (p * 100L / metadata.getLength());
            }

            // Resets the window counters, so the next speed covers only bytes since this report.
            lastReportMillis = now;
            bytesSinceReport = 0;
            callsSinceReport = 0;
            if (listener != null) {
                listener.onProgress(totalBytes);
            }
        }
    }

    /**
     * Reads the next piece of the requested range into a delivery-2 packet. On any failure it
     * returns a delivery-3 packet and clears the range.
     */
    private NewFirmwareData readChunk() {
        NewFirmwareData packet;
        try {
            firmwareFileHandle.seek(readOffset);
            int n = (int) Math.min(transferSize, readRemaining);
            byte[] buf = new byte[n];
            // A single read returning fewer than n bytes, as past end of file, is treated as an
            // error.
            if (firmwareFileHandle.read(buf) < n) {
                throw new IOException("Too few bytes read");
            }
            packet = new NewFirmwareData(2);
            packet.setData(buf, 0, buf.length);
            readOffset += n;
            readRemaining -= n;
            // Setting both fields to -1 after the last byte stops nextMessage from sending, and a
            // new request then passes the busy check.
            if (readRemaining <= 0L) {
                readRemaining = -1L;
                readOffset = -1L;
            }
            reportProgress(n);
        } catch (Exception e) {
            packet = new NewFirmwareData(3);
            readRemaining = readOffset = -1L;
        }
        return packet;
    }
}
