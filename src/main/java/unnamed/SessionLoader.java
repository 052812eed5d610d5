/*
 * Runs as a task that replays the newest snapshot's messages into the session's message queue, all
 * under one sequence id and framed by a SyncBegin(2) and a SyncEnd. Messages are read through a
 * SnapshotReaderAdapter and counted by type as strokes. A snapshot with no stroke messages gets
 * two synthetic strokes before the SyncEnd. Any exception closes the session.
 */
package unnamed;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the content of the latest stored snapshot into the session's message queue.
 */
final class SessionLoader implements Runnable {
    final Session2 session;
    final Session2.SnapshotListener listener;

    SessionLoader(Session2 session, Session2.SnapshotListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Logger.d(Session2.LOG_TAG, "loadSessionContentFromSnapshotIntoHistory()");

            List<Snapshot2> snapshots = session.snapshotStore.getSnapshots();

            Logger.d(Session2.LOG_TAG, "num snapshots: %d", snapshots.size());

            // The last element is taken as the latest; an empty list makes get(-1) throw, which
            // lands in the catch below and closes the session.
            Snapshot2 snapshot = snapshots.get(snapshots.size() - 1);
            Asserts.assertNotNull(null, snapshot);
            MessageSource source = snapshot.openMessages();
            MessageSource reader = new SnapshotReaderAdapter(source);

            // Messages of these types may lead the snapshot; until the first other type appears,
            // they are enqueued ahead of the SyncBegin.
            List<MessageType> excluded = Arrays.asList(MessageType.DEVICE_INFORMATION, MessageType.WORKSPACE);

            boolean started = false;
            long viewerStrokes = 0;

            // One fresh id from the queue's shared counter tags every message this run adds.
            int sequenceId = session.messageQueue.sequenceCounter.incrementAndGet();

            Message2 m;
            while ((m = reader.next()) != null) {
                // Example: DEVICE_INFORMATION, WORKSPACE, STROKE_BEGIN is enqueued as
                // DEVICE_INFORMATION, WORKSPACE, SyncBegin, STROKE_BEGIN; once started, excluded
                // types are added without a check.
                if (!started) {
                    MessageType type = MessageType.fromId(m.getType());
                    if (excluded.contains(type)) {
                        Logger.d(Session2.LOG_TAG, "Leading message of type %s in snapshot", type);
                    } else {
                        session.messageQueue.addMessage(new SyncBegin(2), sequenceId);
                        started = true;
                    }
                }

                session.messageQueue.addMessage(m, sequenceId);

                // Only these six types count toward viewerStrokes, which decides whether the
                // padding below is needed.
                boolean isViewStroke = false;
                switch (MessageType.fromId(m.getType())) {
                    case STROKE_BEGIN:
                    case STROKE_END:
                    case CIRCLE_SHAPE:
                    case CURVE_PATH:
                    case LINE_PATH:
                    case SNAPSHOT:
                        isViewStroke = true;
                        break;
                    default:
                        isViewStroke = false;
                        break;
                }
                if (isViewStroke) {
                    viewerStrokes++;
                }
            }

            {
                // An empty snapshot, or one holding only excluded types, still gets its SyncBegin
                // here, so the SyncEnd below always follows one.
                if (!started) {
                    session.messageQueue.addMessage(new SyncBegin(2), sequenceId);
                }

                // A snapshot without strokes gets a tiny stroke and a full erase
                if (viewerStrokes == 0) {
                    Logger.d(Session2.LOG_TAG, "workarroundForEmptyScreenshots");
                    // Each synthetic stroke takes a new timestamp from the session clock and is
                    // tagged with the same sequence id as the replayed messages.
                    session.messageQueue.addMessage(new StrokeBegin().setObjectKind(1).setTime(session.clock.nextTimestamp()), sequenceId);
                    session.messageQueue.addMessage(new CircleShape().setRadius(1), sequenceId);
                    session.messageQueue.addMessage(new LinePath().setDelta(0x0, 0x0), sequenceId);
                    session.messageQueue.addMessage(new StrokeEnd(), sequenceId);
                    session.messageQueue.addMessage(new StrokeBegin().setObjectKind(0).setTime(session.clock.nextTimestamp()), sequenceId);
                    session.messageQueue.addMessage(new CircleShape().setRadius(0xffff), sequenceId);
                    session.messageQueue.addMessage(new LinePath().setDelta(0x7ff, 0x7ff), sequenceId);
                    session.messageQueue.addMessage(new StrokeEnd(), sequenceId);
                }

                session.messageQueue.addMessage(new SyncEnd(), sequenceId);
            }
        } catch (Exception e) {
            // Any failure while reading or enqueueing closes the session; this method does not
            // withdraw messages already enqueued under sequenceId.
            this.session.close();
            synchronized (session.nameLock) {
            }
        }
    }
}
