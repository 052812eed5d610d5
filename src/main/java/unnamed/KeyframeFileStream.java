package unnamed;

import com.fendevio.protocol.InkMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

public final class KeyframeFileStream implements MessageSource {
    private final File file;
    private InputStream input;
    private boolean opened;
    boolean closed;
    private boolean firstMessage = true;
    private byte[] buffer = new byte[4196];
    int readPos;
    int writePos;
    private Object lock = new Object();
    private final ConstructorMarker marker;

    public KeyframeFileStream(File file) {
        this(file, null, 4196, new ConstructorMarker());
    }

    private KeyframeFileStream(File file, InputStream input, int bufferSize, ConstructorMarker marker) {
        this.file = file;
        this.input = input;
        if (input != null)
            this.opened = true;
        this.buffer = new byte[4196];
        this.marker = marker;
    }

    public KeyframeFileStream(InputStream input) {
        this(null, input, 4196, new ConstructorMarker());
    }

    private boolean fillBuffer() throws IOException {
        boolean didFill = false;

        // Move the unread data to the front of a fresh buffer.
        byte[] newBuffer = new byte[4196];
        System.arraycopy(buffer, readPos, newBuffer, 0, writePos - readPos);
        writePos -= readPos;
        readPos = 0;
        buffer = newBuffer;

        while (writePos < buffer.length) {
            int read = input.read(buffer, writePos, buffer.length - writePos);

            if (read > 0)
                didFill = true;
            if (read < 0)
                break;

            writePos += read;
        }

        return didFill;
    }

    @Override
    public final Message2 next() {
        try {
            if (!opened) {
                InputStream stream = new FileInputStream(file);
                stream = new CipherInputStream(stream, StringCipher.createCipher(Cipher.DECRYPT_MODE, true));
                synchronized (lock) {
                    if (closed) {
                        stream.close();
                        return null;
                    }
                    input = stream;
                }
                opened = true;
            }

            while (true) {
                Message2 m = null;

                // Read the next message from the file.
                if (readPos == writePos)
                    fillBuffer();
                if (readPos == writePos)
                    break;

                try {
                    // Parse based on how much data we have read.
                    m = Message2.parse(buffer, readPos, writePos - readPos);
                } catch (Exception e) {
                    // Handled below by reading more data.
                }

                // If we do not have enough data, we read again.
                if (m == null) {
                    fillBuffer();
                    m = Message2.parse(buffer, readPos, writePos - readPos);
                }

                synchronized (lock) {
                    if (closed)
                        return null;
                }

                // If we do not have enough data again, something is off.
                if (m == null)
                    throw new IOException();

                // Move ahead based on each message we read.
                readPos += m.length;

                if (firstMessage) {
                    // Messages before the device information are skipped.
                    if (MessageType.fromId(m.getType()) == MessageType.DEVICE_INFORMATION) {
                        firstMessage = false;
                        return m;
                    }
                } else {
                    switch (MessageType.fromId(m.getType())) {
                        // workspace and viewport messages are returned.
                        case VIEWPORT:
                        case WORKSPACE:
                            return m;
                        default:
                            // drawing messages are returned, all others are skipped.
                            if (InkMessage.isDrawingType(MessageType.fromId(m.getType())))
                                return m;
                            break;
                    }
                }
            }

            // If we get here, we hit the end of the file.
            return null;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            closed = true;
            if (input != null)
                IOUtils.closeQuietly(input);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ConstructorMarker {
    }
}
