package unnamed;

import java.io.IOException;

/**
 * A PDF page's content: the stroke path, its pen and line styles, and elements placed on the page.
 */
public interface PdfContent {
    /** Line cap styles (butt, round, projecting square). */
    interface HorizontalAlign {
        int FIRST = 0;
        int SECOND = 1;
        int THIRD = 2;
    }

    /** Line join styles (bevel, miter, round). */
    interface VerticalAlign {
        int FIRST = 0;
        int SECOND = 1;
        int THIRD = 2;
    }

    interface LineCap extends HorizontalAlign {
        int ROUND = SECOND;
    }

    interface FillStyle extends VerticalAlign {
        int SOLID = THIRD;
    }

    void close() throws IOException;

    void addElement(PdfElement element, float x, float y) throws Exception;

    void setLineWidth(float width) throws IOException;

    void moveTo(float x, float y) throws IOException;

    void lineTo(float x, float y) throws IOException;

    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException;

    void setLineCap(int align) throws IOException;

    void setFillStyle(int align) throws IOException;

    void setStrokeColor(int rgb) throws IOException;

    void stroke() throws IOException;
}
