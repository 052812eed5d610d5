/*
 * Breaks relative line and cubic-curve path segments whose coordinates fall outside -2048..2047
 * into smaller segments appended to dest. Pieces are appended in drawing order: each split adds
 * its first half recursively before the loop handles the remainder, so the pieces chain end to end
 * from the original start.
 */
package unnamed;

import android.graphics.Point;

import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.PathMessage;

import java.util.Arrays;
import java.util.List;

public class PathSplitter {
    private static String TAG = PathSplitter.class.getSimpleName();

    public PathSplitter() {
    }

    // Utilities.

    private static Point midpoint(final Point p1, final Point p2) {
        // Integer division truncates toward zero, so a midpoint can be off by one from the exact
        // value.
        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    /**
     * Example with dx=4097: recursion emits pieces 1024 and 1024, then the remainder 2049 splits
     * into 1024 and 1025. Subtracting dx/2 keeps the total exactly 4097 despite truncation.
     */
    public final void splitLine(List<Message2> dest,
                                int dx, int dy) {
        boolean splitMe = false;
        while (true) {
            splitMe = false;
            for (Integer coord : Arrays.asList(dx, dy)) {
                if (coord < -2048 || coord > 2047) {
                    splitMe = true;
                    break;
                }
            }
            if (!splitMe) {
                LinePath p = new LinePath();
                p.setDelta(dx, dy);
                dest.add(p);
                return;
            } else {
                Logger.debug(TAG, "Splitting line: %d, %d", dx, dy);
                splitLine(dest, dx / 2, dy / 2);
                dx -= dx / 2;
                dy -= dy / 2;
            }
        }
    }

    /*
       Splits a cubic Bezier curve at its midpoint (De Casteljau) until every coordinate
       fits the protocol's delta range; the first half is split recursively, the second
       half by the loop.
    */
    public final void splitCurve(final List<Message2> dest,
                                 int dx1, int dy1,
                                 int dx2, int dy2,
                                 int dx3, int dy3) {
        boolean splitMe = false;
        while (true) {
            splitMe = false;
            for (Integer coord : Arrays.asList(dx1, dy1, dx2, dy2, dx3, dy3)) {
                if (coord < -2048 || coord > 2047) {
                    splitMe = true;
                    break;
                }
            }
            if (!splitMe) {
                CurvePath p = new CurvePath();
                p.requireNotification();
                p.requireNotification();
                // The end point goes at offset 0 and the two control points at 3 and 6, each pair
                // written as a three-byte field past headerEnd().
                ByteUtils.writeInt(PathMessage.PathCoordinates.encodeDx(dx1, dy1), p.data,
                        0 + p.headerEnd(), 3);
                p.requireNotification();
                ByteUtils.writeInt(PathMessage.PathCoordinates.encodeDx(dx2, dy2), p.data,
                        3 + p.headerEnd(), 3);
                p.requireNotification();
                ByteUtils.writeInt(PathMessage.PathCoordinates.encodeDx(dx3, dy3), p.data,
                        6 + p.headerEnd(), 3);

                dest.add(p);
                return;
            } else {
                Logger.debug(TAG, "Splitting curve: %d, %d, %d, %d, %d, %d",
                        dx1, dy1, dx2, dy2, dx3, dy3);
                // Split at the midpoint.
                final Point p1 = new Point(0, 0);
                // Every coordinate is relative to the segment start. (dx1,dy1) is the end point,
                // and the other two pairs are the control points.
                final Point c1 = new Point(dx2, dy2);
                final Point c2 = new Point(dx3, dy3);
                final Point p2 = new Point(dx1, dy1);

                // a, b and c are the first De Casteljau level. l1 and l2 are the second, and lNew
                // is the curve point at t=0.5.
                final Point a = midpoint(p1, c1);
                final Point b = midpoint(c1, c2);
                final Point c = midpoint(c2, p2);

                final Point l1 = midpoint(a, b);
                final Point l2 = midpoint(b, c);

                final Point lNew = midpoint(l1, l2);

                // Shifts the second half's control points so they are relative to its new start,
                // lNew.
                for (Point p : Arrays.asList(l2, c)) {
                    p.offset(-lNew.x, -lNew.y);
                }

                // First half: start (0,0), controls a and l1, end lNew. Example: end (4000,0) with
                // controls (1000,0) and (3000,0) gives lNew=2000, a=500 and l1=1250, which all
                // fit.
                splitCurve(dest, lNew.x, lNew.y, a.x, a.y, l1.x, l1.y);

                // In the same example the remaining end becomes 2000, with controls 750 and 1500,
                // so the loop emits it on the next pass.
                dx1 = dx1 - lNew.x;
                dy1 = dy1 - lNew.y;

                // The rest of the curve; continue the loop.
                dx2 = l2.x;
                dy2 = l2.y;
                dx3 = c.x;
                dy3 = c.y;
            }
        }
    }
}
