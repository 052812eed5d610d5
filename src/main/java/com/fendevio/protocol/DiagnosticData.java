/*
 * Builds and reads diagnostic data messages: a REQUEST names a source, a verbosity, a byte offset
 * and a byte count to read, and each RESPONSE carries a run of the requested bytes as its payload.
 * Source and verbosity share the first payload byte, followed by a three-byte offset and a
 * three-byte length. readFileChunks serves a request from a file by splitting the requested range
 * into RESPONSE messages sized to an MTU. addPayloadFields renders requests with the name and flag
 * helpers of DiagnosticMetadata, and renders responses as an encoded string of their bytes.
 */
package com.fendevio.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.FilePaths;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;

@RetainedLevelMarker(level = 7)
@RetainedLevelAnnotation(level = 0, enabled = true)
public class DiagnosticData
extends Message2
{
    public DiagnosticData(int delivery) {
        super(MessageType.DIAGNOSTIC_DATA, delivery);
    }

    public DiagnosticData(int type, int delivery) {
        super(type, delivery);
    }

    public DiagnosticData(byte[] bytes, int offset, int limit) {
        super(bytes, offset, limit);
    }

    // Bit positions and widths of the source and verbosity within the first payload byte
    private final static int OFFSET_SOURCE = 7;

    private final static int LENGTH_SOURCE = 5;

    private final static int OFFSET_VERBOSITY = 2;

    private final static int LENGTH_VERBOSITY = 3;

    /**
     * The offset occupies payload bytes 1-3 and the length field occupies bytes 4-6.
     */
    private final static int OFFSET_OFFSET = 1;

    private final static int LENGTH_OFFSET = 3;

    /** Gets the offset (in bytes) within the specified diagnostic source data from which this request
     * will read. */
    private int getOffset() {
        // Reading also requires REQUEST delivery, enforced by the same check the setters use.
        checkRequestWritable();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_OFFSET, LENGTH_OFFSET);
    }

    private final static int OFFSET_LENGTH = (OFFSET_OFFSET + LENGTH_OFFSET); /* = 4 */

    private final static int LENGTH_LENGTH = 3;

    private int getVerbosity() {
        checkRequestWritable();
        return (int) ByteUtils.getBits(data[headerEnd()] & 0xff, OFFSET_VERBOSITY, LENGTH_VERBOSITY);
    }

    /**
     * Guards every request field accessor, getters included: any delivery other than REQUEST
     * throws UnsupportedOperationException.
     */
    private void checkRequestWritable() {
        if (getDelivery() != REQUEST) throw new UnsupportedOperationException(
        "Field length of DIAGNOSTIC_DATA is only writable when message delivery is REQUEST");
    }

    private void checkResponseReadable() {
        if (getDelivery() != RESPONSE) throw new UnsupportedOperationException(
        "Field data of DIAGNOSTIC_DATA is only available when message delivery is RESPONSE");
    }

    /** Gets the number of bytes of data requested by this request or provided by this response. */
    public final int getLength() {
        // Only for a REQUEST is the three-byte field read; for a RESPONSE the payload size is
        // returned instead.
        if (getDelivery() == REQUEST) {
            return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_LENGTH, LENGTH_LENGTH);
        }
        else if (getDelivery() == RESPONSE) {
            return getPayloadLength() + 0;
        }
        else throw new UnsupportedOperationException(
        "Field length of DIAGNOSTIC_DATA is only readable when message delivery is REQUEST or RESPONSE");
    }

    public final int getSource() {
        checkRequestWritable();
        return (int) ByteUtils.getBits(data[headerEnd()] & 0xff, OFFSET_SOURCE, LENGTH_SOURCE);
    }

    public final DiagnosticData setSource(int source) {
        checkRequestWritable();
        // Only the source bits of byte 0 change; the verbosity bits are kept because the current
        // byte is passed back into setBits.
        data[headerEnd()] = (byte) (ByteUtils.setBits(data[headerEnd()] & 0xff, source, OFFSET_SOURCE, LENGTH_SOURCE) & 0xff);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(JsonObject json, Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            if (getDelivery() == REQUEST) {
                json.put(
                    "source",
                    getSource(),
                    DiagnosticMetadata.DiagnosticSource.toSourceName(getSource())
                );
                json.put(
                    "verbosity",
                    getVerbosity(),
                    DiagnosticMetadata.DiagnosticVerbosity.toFlagsString(getVerbosity())
                );
                json.put("offset", getOffset());
                json.put("length", getLength());
            }
            else if (getDelivery() == RESPONSE) {
                checkResponseReadable();
                int offset = 0;
                int length = getPayloadLength() + offset;
                // An empty payload gives no view, so a response with no bytes adds no data key.
                byte[] view = length > 0 ?
                    Arrays.copyOfRange(data, offset + headerEnd(), length + offset + headerEnd()) :
                    null;
                if (view != null) {
                    json.put("data", ByteUtils.toEncodedString(view), null);
                }
            }
        }
        else {
            return null;
        }
        return json;
    }

    public final DiagnosticData setVerbosity(int verbosity) {
        checkRequestWritable();
        data[headerEnd()] = (byte) (ByteUtils.setBits(data[headerEnd()] & 0xff, verbosity, OFFSET_VERBOSITY, LENGTH_VERBOSITY) & 0xff);
        return this;
    }

    /** Sets the offset (in bytes) within the specified diagnostic source data from which this request
     * will read. */
    public final DiagnosticData setOffset(int offset) {
        checkRequestWritable();
        ByteUtils.writeLong((long) offset, data, headerEnd() + OFFSET_OFFSET, LENGTH_OFFSET);
        return this;
    }

    /** Sets the number of bytes of data requested by this request. */
    public final DiagnosticData setLength(int length) {
        checkRequestWritable();
        ByteUtils.writeLong((long) length, data, headerEnd() + OFFSET_LENGTH, LENGTH_LENGTH);
        return this;
    }


    /**
     * Reads request.getLength() bytes of the file, starting at request.getOffset(), and returns
     * them as RESPONSE messages. It returns null when path is null, when nothing is read, or when
     * opening or reading throws, which includes getOffset throwing for a non-REQUEST request.
     * request must be non-null and mtu must be above 2, because the chunk size and the chunk count
     * are computed before the try.
     */
    public static DiagnosticData[] readFileChunks(int mtu, File path, DiagnosticData request) {
        DiagnosticData[] messages = null;
        if (path != null) {
            // The chunk size is the MTU less two, and one less again from 96 up: an MTU of 100
            // gives 97, and an MTU of 50 gives 48.
            int maxChunkSize = mtu - 2;
            if (maxChunkSize >= (96)) maxChunkSize--;
            byte[] chunk = new byte[maxChunkSize];
            // Ceiling division: 200 requested bytes in 97-byte chunks give (200 + 96) / 97 = 3
            // chunks of 97, 97 and 6 bytes.
            int chunkCount = (request.getLength() + chunk.length - 1) / chunk.length;
            ArrayList<DiagnosticData> result = new ArrayList<DiagnosticData>();
            try {
                FileInputStream source = new FileInputStream(FilePaths.resolve(path));
                try {
                    source.skip(request.getOffset());
                    for (int i = 0, remaining = request.getLength(); i < chunkCount; ++i) {
                        // Each read is capped at the bytes still owed. A read of nothing (end of
                        // file) stops the loop, and a partial read only shrinks that chunk; the
                        // loop still runs at most chunkCount times.
                        int read = source.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (read > 0) {
                            DiagnosticData response = new DiagnosticData(RESPONSE);
                            response.checkResponseReadable();
                            response.setPayload(chunk, 0, read, true);
                            result.add(response);
                            remaining -= read;
                        }
                        else {
                            break;
                        }
                    }
                    if (result.isEmpty() == false) {
                        return result.toArray(new DiagnosticData[0]);
                    }
               }
                finally {
                    // Closing runs both after the early return above and when an exception is
                    // thrown.
                    source.close();
                }
            }
            catch (Exception e) {}
        }
        return messages;
    }
}
