package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws a page's strokes into a white bitmap whose longer side is the given size. */
public final class PageBitmap implements StrokeConsumer2.StrokeCallback {
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private float scale;

    public PageBitmap(int size) {
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean onPageStart(int width, int height, int pageIndex, int pageTotal) {
        // The longer side maps to size: a 2000x1000 page with size 500 gives scale 0.25 and a
        // 500x250 bitmap.
        scale = (float) size / Math.max(width, height);
        // At least 1 pixel per side, since createBitmap rejects zero; a 10000x10 page at size 100
        // would otherwise round to 0 rows.
        bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        // Each page gets a new bitmap, so after several pages getBitmap returns the last one.
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
        return true;
    }

    @Override
    public boolean onPageEnd() {
        return true;
    }

    @Override
    public boolean onStrokeBegin(int x, int y, int nibSize, StrokeConsumer2.PenColor color) {
        // the eraser's colour is the page's white
        paint.setColor(color.color);
        // Must come after setColor, which also sets alpha from the colour.
        paint.setAlpha(color.alpha);
        // The nib is scaled like the coordinates.
        paint.setStrokeWidth(nibSize * scale);
        path.reset();
        path.moveTo(x * scale, y * scale);
        return true;
    }

    @Override
    public boolean onLineTo(int x, int y) {
        path.lineTo(x * scale, y * scale);
        return true;
    }

    @Override
    public boolean onCurveTo(int cp1x, int cp1y, int cp2x, int cp2y, int anchorx, int anchory) {
        path.cubicTo(cp1x * scale, cp1y * scale, cp2x * scale, cp2y * scale, anchorx * scale, anchory * scale);
        return true;
    }

    @Override
    public boolean onCircle(int radius) {
        // The dot's scaled diameter; it stays the width until the next stroke begins.
        paint.setStrokeWidth(radius * 2 * scale);
        // a zero-length segment with the round cap draws the dot
        path.rLineTo(0, 0);
        return true;
    }

    @Override
    public boolean onStrokeEnd() {
        // A stroke is painted only when it ends.
        canvas.drawPath(path, paint);
        path.reset();
        return true;
    }

    @Override
    public boolean onFinish() {
        return true;
    }
}
