package unnamed;

/** Reads a stored snapshot's messages for a replay into the session. */
public final class SnapshotReaderAdapter implements MessageSource {
    private final MessageSource source;

    public SnapshotReaderAdapter(MessageSource source) {
        this.source = source;
    }

    @Override
    public Message2 next() {
        return source.next();
    }

    @Override
    public void close() {
        source.close();
    }
}
