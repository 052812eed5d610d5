/*
 * Runnable carrying a session, a snapshot listener and an IOException; when run, it enters and
 * leaves a synchronized block on the session's nameLock.
 */
package unnamed;

import java.io.IOException;

final class SnapshotErrorNotifier implements Runnable {
    final Session2 session;
    final Session2.SnapshotListener listener;
    final IOException error;

    SnapshotErrorNotifier(Session2 session, Session2.SnapshotListener listener, IOException error) {
        this.session = session;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        synchronized (session.nameLock) {
        }
    }
}
