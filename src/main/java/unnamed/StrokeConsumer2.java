/*
 * Contract between a parser that walks message sources and a StrokeCallback that receives page and
 * stroke events, plus the pen colors used for strokes. Every callback returns whether processing
 * should continue.
 */
package unnamed;

import android.graphics.Color;

import java.util.List;

public interface StrokeConsumer2 {
    void setCallback(StrokeCallback callback);

    boolean consume(List<MessageSource> messages);

    /**
     * Each color is an Android color int with an alpha value. Hex strings are parsed with
     * Color.parseColor, and alpha is 255 unless a constructor sets it.
     */
    public static enum PenColor {
        PenBlack("#000000"),
        PenRed("#FF0015"),
        PenGreen("#28A049"),
        PenBlue("#4896C1"),
        HighlightYellow(4, "#FFFF00", 172),
        /**
         * The value -1 is stored directly as the color int, without parsing.
         */
        FingerEraser(-1),
        Unknown("#000000");

        final int color;
        final int alpha;

        private PenColor(int color) {
            this(color, 255);
        }

        private PenColor(int color, int alpha) {
            this.color = color;
            this.alpha = alpha;
        }

        private PenColor(String colorString) {
            this(Color.parseColor(colorString));
        }

        /**
         * This constructor always stores alpha 172 and does not keep the layer value;
         * HighlightYellow is its only user.
         */
        private PenColor(int layer, String colorString, int alpha) {
            this(Color.parseColor(colorString), 172);
        }
    }

    public interface StrokeCallback {
        boolean onPageStart(int width, int height, int pageIndex, int pageTotal);

        boolean onPageEnd();

        boolean onStrokeBegin(int x, int y, int nibSize, StrokeConsumer2.PenColor color);

        boolean onLineTo(int x, int y);

        boolean onCurveTo(int cp1x, int cp1y, int cp2x, int cp2y, int anchorx, int anchory);

        boolean onCircle(int radius);

        boolean onStrokeEnd();

        boolean onFinish();
    }
}
