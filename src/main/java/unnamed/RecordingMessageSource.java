package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Hands on a source's messages while writing each one's bytes to a snapshot's messages file. */
final class RecordingMessageSource implements MessageSource {
    final DirectorySnapshot snapshot;
    private final MessageSource source;
    private final OutputStream output;

    RecordingMessageSource(DirectorySnapshot snapshot, MessageSource source, OutputStream output) {
        this.snapshot = snapshot;
        this.source = source;
        this.output = output;
    }

    @Override
    public Message2 next() {
        Message2 m = source.next();
        if (m != null) {
            try {
                output.write(m.data, m.offset, m.length);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to write snapshot messages", e);
            }
        }
        return m;
    }

    @Override
    public void close() {
        source.close();
    }
}
