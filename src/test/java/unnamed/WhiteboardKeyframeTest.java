package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The board kept as a keyframe: finished strokes go through the native snapshot codec and history and come back whole. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardKeyframeTest {

    @Test
    public void finishedStrokesAreKeptAfterTheBoardsStateAndUnfinishedOnesOnlyWhenAsked() {
        WhiteboardKeyframeGenerator generator = new WhiteboardKeyframeGenerator();
        // before any device information (a guest's case) the keyframe is empty
        assertTrue(read(generator.createSnapshot(true)).isEmpty());

        Message2 info = new DeviceInformation(2).setPhysicalWidth(9300).setPhysicalHeight(5200);
        Message2 workspace = new Workspace(0).setBounds(0, 0, 9300, 5200);
        Message2 viewport = new Viewport().setFollow(true).setLeft(0).setTop(0).setRight(4000).setBottom(3000);
        // Contact numbers tie a begin, its paths and its end together. Stroke 41 is finished;
        // stroke 42 never gets an end.
        List<Message2> first = Arrays.asList(new StrokeBegin().setObjectKind(2).setX(40).setY(50).setContactNumber(41),
                new LinePath().setDelta(7, 9).setContactNumber(41), new StrokeEnd().setContactNumber(41));
        List<Message2> open = Arrays.asList(new StrokeBegin().setObjectKind(1).setX(80).setY(90).setContactNumber(42),
                new LinePath().setDelta(-3, 4).setContactNumber(42));
        for (Message2 m : Arrays.asList(info, workspace, viewport, first.get(0), first.get(1), open.get(0), open.get(1))) {
            // Only the end of a stroke the generator saw begin returns true, as stroke 41's end
            // does below.
            assertFalse(generator.handleMessage(m));
        }
        assertTrue(generator.handleMessage(first.get(2)));
        // an end whose stroke began before the generator started is passed over
        assertFalse(generator.handleMessage(new StrokeEnd().setContactNumber(43)));

        List<Message2> expected = new ArrayList<>(Arrays.asList(info, workspace, viewport));
        expected.addAll(first);
        // Without unfinished strokes: the board's state, then stroke 41 whole, and nothing of
        // stroke 42.
        assertSame(expected, read(generator.createSnapshot(false)));
        expected.addAll(open);
        // With unfinished strokes, stroke 42's begin and path follow after stroke 41.
        assertSame(expected, read(generator.createSnapshot(true)));
    }

    private static List<Message2> read(MessageSource source) {
        List<Message2> messages = new ArrayList<>();
        // A NULL-type message also ends the stream, and it is not kept.
        for (Message2 m = source.next(); m != null && !m.isType(MessageType.NULL); m = source.next()) {
            messages.add(m);
        }
        source.close();
        return messages;
    }

    /**
     * This compares only the bytes from offset to offset+length, so equal messages held in
     * different buffers or at different offsets still match.
     */
    private static void assertSame(List<Message2> expected, List<Message2> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            Message2 e = expected.get(i), a = actual.get(i);
            assertArrayEquals(Arrays.copyOfRange(e.data, e.offset, e.offset + e.length),
                    Arrays.copyOfRange(a.data, a.offset, a.offset + a.length));
        }
    }
}
