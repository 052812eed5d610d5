/*
 * Turns sources of device protocol messages into drawing calls on a StrokeCallback, one page per
 * source. The pen position is kept in penX and penY: a stroke begin sets it absolutely, and line
 * and curve messages move it by deltas. A device information or workspace message sets a pending
 * page rectangle, which is reported through onPageStart before the next drawing message or when
 * the source runs out. Any callback returning false, or any exception, stops processing and
 * returns false; otherwise each source ends with onPageEnd and the whole run ends with onFinish.
 */
package unnamed;

import android.graphics.Rect;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.Workspace;

import java.io.IOException;
import java.util.List;

public final class MessageInterpreter implements StrokeConsumer2 {

    /**
     * Never null after construction: setCallback replaces null with a NoOpCallback.
     */
    private StrokeCallback callback;

    /**
     * The pen position is not reset between strokes or pages; it changes only when a STROKE_BEGIN
     * sets it.
     */
    private int penX;
    private int penY;

    public MessageInterpreter() {
        this.setCallback((StrokeCallback) null);
    }

    @Override
    public final void setCallback(StrokeCallback aCallback) {
        if (aCallback == null) {
            this.callback = new NoOpCallback(this);
        } else {
            this.callback = aCallback;
        }

    }

    @Override
    public final boolean consume(List<MessageSource> pages) {
        int size = pages.size();
        boolean rval = true;
        int i = 0;

        // The rval check stops the loop after a source whose onPageStart or onPageEnd returned
        // false.
        while (rval && i < size) {
            MessageSource source = pages.get(i);
            // The pending page size; it stays null until a device information or workspace message
            // arrives.
            Rect pageRect = null;

            try {
                Message2 msg;
                while ((msg = source.next()) != null) {
                    switch (MessageType.fromId(msg.getType())) {
                        case DEVICE_INFORMATION:
                            DeviceInformation dev = (DeviceInformation) msg;
                            // A later DEVICE_INFORMATION or bounded WORKSPACE that arrives before
                            // any drawing message replaces this rectangle, so only the last one is
                            // reported.
                            pageRect = new Rect(0, 0, dev.getPhysicalWidth(), dev.getPhysicalHeight());
                            continue;
                        case WORKSPACE:
                            Workspace ws = (Workspace) msg;
                            // A workspace without bounds leaves any earlier pending rectangle in
                            // place.
                            if (ws.hasBounds()) {
                                pageRect = new Rect(ws.getLeft(), ws.getTop(), ws.getRight(), ws.getBottom());
                            }
                            continue;
                        default:
                            if (pageRect != null) {
                                // Page indices passed to the callback are one-based: the first
                                // source is page 1 of size.
                                rval = this.callback.onPageStart(pageRect.width(), pageRect.height(), i + 1, size);
                                // Clearing the rectangle makes sure each pending rectangle is
                                // reported exactly once.
                                pageRect = null;
                                if (!rval) {
                                    return false;
                                }
                            }

                            switch (MessageType.fromId(msg.getType())) {
                                case STROKE_BEGIN:
                                    StrokeBegin event = (StrokeBegin) msg;
                                    this.penX = event.getX();
                                    this.penY = event.getY();
                                    // Kinds 1 to 5 get a width of five times the nib size (nib 3
                                    // gives 15). Kind 0 gets width 1 with the eraser color. Any
                                    // other kind gets width 20 with PenColor.Unknown.
                                    switch (event.getObjectKind()) {
                                        case 0:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 1, PenColor.FingerEraser);
                                            break;
                                        case 1:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 5 * event.getNibSize(), PenColor.PenBlack);
                                            break;
                                        case 2:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 5 * event.getNibSize(), PenColor.PenRed);
                                            break;
                                        case 3:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 5 * event.getNibSize(), PenColor.PenGreen);
                                            break;
                                        case 4:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 5 * event.getNibSize(), PenColor.PenBlue);
                                            break;
                                        case 5:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 5 * event.getNibSize(), PenColor.HighlightYellow);
                                            break;
                                        default:
                                            rval = this.callback.onStrokeBegin(this.penX, this.penY, 20, PenColor.Unknown);
                                    }

                                    if (!rval) {
                                        return false;
                                    }
                                    continue;
                                case LINE_PATH:
                                    LinePath line = (LinePath) msg;
                                    // Deltas are relative to the previous point. For example, a
                                    // begin at (100, 200) followed by dx 5, dy -3 reports
                                    // onLineTo(105, 197).
                                    this.penX += line.getDx();
                                    this.penY += line.getDy();
                                    rval = this.callback.onLineTo(this.penX, this.penY);
                                    if (!rval) {
                                        return false;
                                    }
                                    continue;
                                case CURVE_PATH:
                                    CurvePath curvePath = (CurvePath) msg;
                                    // Both control points are offsets from the pen position before
                                    // this segment's delta is applied. Only the anchor moves the
                                    // pen.
                                    int cp1x = this.penX + curvePath.getControlPoint1X();
                                    int cp1y = this.penY + curvePath.getControlPoint1Y();
                                    int cp2x = this.penX + curvePath.getControlPoint2X();
                                    int cp2y = this.penY + curvePath.getControlPoint2Y();
                                    this.penX += curvePath.getDx();
                                    this.penY += curvePath.getDy();
                                    rval = this.callback.onCurveTo(cp1x, cp1y, cp2x, cp2y, this.penX, this.penY);
                                    if (!rval) {
                                        return false;
                                    }
                                    continue;
                                case CIRCLE_SHAPE:
                                    CircleShape circle = (CircleShape) msg;
                                    // Only the radius is passed on; the pen position is left
                                    // unchanged.
                                    rval = this.callback.onCircle(circle.getRadius());
                                    if (!rval) {
                                        return false;
                                    }
                                    continue;
                                case STROKE_END:
                                    rval = this.callback.onStrokeEnd();
                                    if (!rval) {
                                        return false;
                                    }
                                // A successful STROKE_END falls through to here and moves on to
                                // the next message.
                                default:
                                    continue;
                            }
                    }
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("MessageIntrepeter", "Exception occured", e);
                return false;
            }

            // A rectangle still pending when the source runs out (for example, a source holding
            // only device information) is reported here, so an empty page is still started.
            if (pageRect != null) {
                rval = this.callback.onPageStart(pageRect.width(), pageRect.height(), i + 1, size);
            }

            // onPageEnd is called for every source that finishes normally, even when no
            // onPageStart was made for it.
            if (rval) {
                rval = this.callback.onPageEnd();
            }

            ++i;
        }

        if (rval) {
            rval = this.callback.onFinish();
        }

        return rval;
    }
}
