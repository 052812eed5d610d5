/*
 * Builds whiteboard keyframes from incoming protocol messages. handleMessage keeps the latest
 * device, workspace and viewport messages and groups ink messages by stroke id; a stroke that ends
 * is written through the snapshot writer and the result becomes the ink history store's sink.
 * createSnapshot chains the stored header messages, the encoded ink history and, on request,
 * pending stroke messages into one stream. Both methods hold the same lock, so a snapshot never
 * interleaves with a message update.
 */
package unnamed;

import android.os.SystemClock;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WhiteboardKeyframeGenerator {
    /**
     * Latest header message of each kind; createSnapshot skips any that is still null.
     */
    private DeviceInformation deviceInfo;
    private Workspace workspace;
    private Viewport viewport;
    private Object lock = new Object();

    private final SnapshotFactory keyframeFactory;
    private final StreamOpener keyframeEncoder;
    private final SnapshotWriter keyframeWriter;
    private final Backend wirelessSession;
    private final InkHost historyStore;
    /**
     * Messages of strokes that have begun but not yet ended, keyed by stroke id.
     */
    private final StrokeBuffer incompleteStrokes;
    private final ConstructorMarker marker;

    public WhiteboardKeyframeGenerator() {
        this(new ConstructorMarker());
    }

    private WhiteboardKeyframeGenerator(ConstructorMarker marker) {
        // The stream opener and the writer come from one snapshot factory; the history store comes
        // from the lite backend.
        keyframeFactory = ProtocolFactories.createSnapshotFactory();
        keyframeEncoder = keyframeFactory.createStreamOpener();
        keyframeWriter = keyframeFactory.createWriter();
        wirelessSession = WhiteboardLiteFactory.create();
        historyStore = wirelessSession.getInk();
        incompleteStrokes = new StrokeBuffer();
        this.marker = marker;
    }

    /**
     * Reads length bytes of the message buffer starting at offset, sharing the array rather than
     * copying it.
     */
    private static InputStream toStream(Message2 message) {
        return new ByteArrayInputStream(message.data, message.offset, message.length);
    }

    /**
     * Stream order is device info, workspace, viewport, encoded history, then pending strokes;
     * e.g. with only a viewport received and false passed, the stream is viewport then history.
     */
    MessageSource createSnapshot(boolean includeUnfinishedStrokes) {
        synchronized (lock) {
            long startTime = SystemClock.elapsedRealtime();

            Logger.debug("WBKeyframeGen", "Creating history with content");
            Logger.debug("WBKeyframeGen", "Creating stroke keyframe");
            InkStroke stroke = this.historyStore.getInkStream().openInk();

            Logger.debug("WBKeyframeGen", "Encoding history to wireless protocol");
            InputStream keyframeStream = this.keyframeEncoder.openStream(stroke);

            // The logged time covers opening and encoding the ink, not assembling the stream.
            long endTime = SystemClock.elapsedRealtime();
            Logger.debug("WBKeyframeGen", "Total snapshot time: %d ms", endTime - startTime);

            List<InputStream> inputs = new ArrayList<InputStream>();
            if (deviceInfo != null)
                inputs.add(toStream(deviceInfo));
            if (workspace != null)
                inputs.add(toStream(workspace));
            if (viewport != null)
                inputs.add(toStream(viewport));
            inputs.add(keyframeStream);

            if (includeUnfinishedStrokes) {
                Logger.debug("WBKeyframeGen", "Including incomplete strokes in snapshot generation.");

                // Appended after the encoded history, so pending stroke messages come last.
                inputs.add(Message2.asStream(incompleteStrokes.pendingMessages()));
            }

            List<InputStream> allInputs = Arrays.asList(inputs.toArray(new InputStream[0]));
            // The sequence reads each input to its end before moving on to the next.
            SequenceInputStream sequence = new SequenceInputStream(Collections.enumeration(allInputs));

            return new KeyframeFileStream(sequence);
        }
    }

    /**
     * Returns true only when a stroke end closes a stroke whose begin was seen; header and all
     * other messages return false.
     */
    public final boolean handleMessage(Message2 message) {
        synchronized (lock) {
            boolean saveNow = false;

            switch (MessageType.fromId(message.getType())) {
                case DEVICE_INFORMATION:
                    // A later message of the same kind replaces the earlier one.
                    deviceInfo = (DeviceInformation) message;
                    break;
                case WORKSPACE:
                    workspace = (Workspace) message;
                    break;
                case VIEWPORT:
                    viewport = (Viewport) message;
                    break;
                default:
                    List<Message2> keyframe = null;

                    // Non-drawing messages of other kinds fall through with no effect.
                    if (InkMessage.isDrawingType(MessageType.fromId(message.getType()))) {
                        InkMessage inkMessage = (InkMessage) message;

                        // collect the messages of each stroke until its end arrives.
                        switch (MessageType.fromId(message.getType())) {
                            case STROKE_BEGIN: {
                                List<Message2> strokeMessages = new ArrayList<Message2>();
                                strokeMessages.add(message);
                                // A second begin with the same id replaces the earlier list and
                                // drops its messages.
                                incompleteStrokes.strokes.put(inkMessage.getStrokeId(), strokeMessages);
                                break;
                            }
                            case STROKE_END:
                                // An end with no matching begin finds null, so no keyframe is
                                // written.
                                keyframe = incompleteStrokes.strokes.remove(inkMessage.getStrokeId());
                                if (keyframe != null)
                                    keyframe.add(message);
                                break;
                            default:
                                // Middle messages for strokes with no recorded begin are dropped.
                                if (incompleteStrokes.strokes.containsKey(inkMessage.getStrokeId()))
                                    incompleteStrokes.strokes.get(inkMessage.getStrokeId()).add(message);
                                break;
                        }
                    }

                    if (keyframe != null) {
                        // when we have a stroke keyframe, it needs to be converted from our
                        // internal representation into a wireless-style keyframe.
                        keyframeWriter.begin();

                        // Each message goes between the writer's begin and end calls, in the order
                        // it arrived from begin to end.
                        for (Message2 m : keyframe) {
                            Logger.verbose("WBKeyframeGen", "Keyframe adding: %s", m);
                            keyframeWriter.write(new ByteArrayInputStream(m.data, m.offset, m.length));
                        }

                        keyframeWriter.end();
                        InkSinkAdapter sink = keyframeWriter.getSnapshot();
                        // The finished stroke's snapshot replaces the history store's ink sink.
                        historyStore.setInkSink(sink);

                        saveNow = true;
                    }
                    break;
            }

            return saveNow;
        }
    }

    public static final class ConstructorMarker {
    }
}
