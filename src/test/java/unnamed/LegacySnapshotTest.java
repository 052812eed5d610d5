package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A session saved by the first version of the app: listed with the others and its snapshot read as messages. */
@RunWith(RobolectricTestRunner.class)
public class LegacySnapshotTest {

    /**
     * Files are written through Snapshot2.Crypto, as the app stores them. Parent folders are made
     * first, because FileOutputStream fails on a missing directory.
     */
    private static OutputStream encrypted(File file) throws Exception {
        file.getParentFile().mkdirs();
        return Snapshot2.Crypto.encryptStream(new FileOutputStream(file));
    }

    @Test
    public void aVersionOneSnapshotIsListedAndReadAsStrokes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "sessions/legacy");
        try (OutputStream out = encrypted(new File(dir, "session.js"))) {
            out.write(new JSONObject().put("name", "Old meeting").put("creationTimestamp", 1400000000000L).toString().getBytes("UTF-8"));
        }
        // The number in the file name is the snapshot's timestamp, which is checked below.
        try (DataOutputStream out = new DataOutputStream(encrypted(new File(dir, "1400000001000.snapshot")))) {
            // Two longs and two ints of zero, then the board's width and height (18595 by 10460),
            // then the entry count: three here.
            out.writeLong(0); out.writeLong(0); out.writeInt(0); out.writeInt(0);
            out.writeInt(18595); out.writeInt(10460);
            out.writeInt(3);
            out.writeByte(0);                                    // an empty entry
            // A black stroke of width 10, read back as nib size 2. Its point list follows.
            out.writeByte(1); out.writeByte(1); out.writeInt(0xFF000000); out.writeFloat(10f); out.writeByte(1);
            out.writeInt(3);
            // A start at (100, 200), then a line to (150, 260), read back as dy 60, then a curve
            // to (170, 300).
            out.writeByte(1); out.writeInt(1); out.writeFloat(100f); out.writeFloat(200f);
            out.writeByte(1); out.writeInt(2); out.writeFloat(150f); out.writeFloat(260f);
            out.writeByte(1); out.writeInt(3); out.writeFloat(170f); out.writeFloat(300f);
            // The curve's control points are stored absolute and read back relative to its start:
            // 290 minus 260 gives control point 2's y of 30.
            out.writeFloat(155f); out.writeFloat(270f); out.writeFloat(165f); out.writeFloat(290f);
            // Width 80 comes back as a circle of radius 40. No point list follows this entry.
            out.writeByte(1); out.writeByte(1); out.writeInt(0xFFFFFFFF); out.writeFloat(80f); out.writeByte(0);   // an eraser
        }
        // The thumbnail sits beside the snapshot, under the same name plus .png.
        try (OutputStream out = encrypted(new File(dir, "1400000001000.snapshot.png"))) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<Session> sessions = Session.listSessions(context);
        assertEquals(1, sessions.size());
        assertEquals("Old meeting", sessions.get(0).name);
        Snapshot2 snapshot = sessions.get(0).getSnapshots().get(0);
        assertEquals(1400000001000L, snapshot.getTimestamp());
        assertTrue(snapshot.getThumbnail() != null);

        // Eight messages: device information, then the stroke's begin, line, curve and end, then
        // the eraser's begin, circle and end. The empty entry yields nothing.
        List<Message2> messages = SnapshotPages.read(snapshot.openMessages());
        assertEquals(10460, ((DeviceInformation) messages.get(0)).getPhysicalHeight());
        StrokeBegin begin = (StrokeBegin) messages.get(1);
        assertEquals(1, begin.getObjectKind());
        assertEquals(2, begin.getNibSize());
        assertEquals(100, begin.getX());
        assertEquals(200, begin.getY());
        assertEquals(60, ((LinePath) messages.get(2)).getDy());
        assertEquals(30, ((CurvePath) messages.get(3)).getControlPoint2Y());
        assertEquals(MessageType.STROKE_END, MessageType.fromId(messages.get(4).getType()));
        assertEquals(0, ((StrokeBegin) messages.get(5)).getObjectKind());
        assertEquals(40, ((CircleShape) messages.get(6)).getRadius());
        assertEquals(MessageType.STROKE_END, MessageType.fromId(messages.get(7).getType()));
        assertEquals(8, messages.size());
    }
}
