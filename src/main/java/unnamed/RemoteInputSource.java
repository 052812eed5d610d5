package unnamed;

/** Holds the ink received from the board until the engine has drawn it. */
public interface RemoteInputSource {
    /** @return Whether received ink is waiting to be drawn. */
    boolean hasMore();

    /** Drops the received ink that is waiting. */
    void clear();
}
