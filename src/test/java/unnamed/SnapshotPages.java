package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;

import java.util.ArrayList;
import java.util.List;

/** A board page as the keyframe generator hands it to a snapshot: device information, then whole strokes. */
public final class SnapshotPages {
    /** One black stroke a start point, each a short line. */
    public static MessageSource page(int... startX) {
        List<Message2> messages = new ArrayList<Message2>();
        messages.add(new DeviceInformation(2).setPhysicalWidth(18595).setPhysicalHeight(10460));
        for (int x : startX) {
            // Each stroke runs from (x, 500) by one delta of (400, 300) to (x+400, 800).
            messages.add(new StrokeBegin().setObjectKind(1).setNibSize(2).setX(x).setY(500));
            messages.add(new LinePath().setDelta(400, 300));
            messages.add(new StrokeEnd());
        }
        return new KeyframeFileStream(Message2.asStream(messages));
    }

    /** The messages a source hands out, to its end. */
    public static List<Message2> read(MessageSource source) {
        List<Message2> messages = new ArrayList<Message2>();
        // Only null ends the loop, so a NULL-type message is kept, unlike the read in
        // WhiteboardKeyframeTest.
        for (Message2 m; (m = source.next()) != null; ) messages.add(m);
        source.close();
        return messages;
    }
}
