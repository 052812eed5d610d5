/*
 * Draws onto one PDFjet page for the PdfContent interface. Width, color, cap and join are set
 * first, a path is built with moveTo, lineTo and curveTo, and stroke paints it.
 */
package unnamed;

import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import java.io.IOException;

final class PdfContentImpl implements PdfContent {

    private Page content;

    public PdfContentImpl(Page stream) {
        this.content = stream;
    }

    @Override
    public final void close() {
        // PDFjet writes a page's content when the document closes
    }

    @Override
    public final void addElement(PdfElement element, float x, float y) throws Exception {
        // Only elements made by PdfWriterImpl.createText work here; any other PdfElement fails the
        // cast with a ClassCastException.
        TextLine text = ((PdfTextElement)element).text;
        // setPosition changes the element's TextLine itself, so reusing one element keeps the last
        // coordinates given.
        text.setPosition(x, y);
        text.drawOn(content);
    }

    @Override
    public final void setLineWidth(float width) throws IOException {
        content.setPenWidth(width);
    }

    @Override
    public final void moveTo(float x, float y) throws IOException {
        content.moveTo(x, y);
    }

    @Override
    public final void curveTo(
            float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
        // Draws a cubic Bézier from the current point, so a moveTo or an earlier segment must come
        // first; point1 and point2 are the control points and point3 the end point.
        Point point1 = new Point(x1, y1);
        Point point2 = new Point(x2, y2);
        Point point3 = new Point(x3, y3);
        content.bezierCurveTo(point1, point2, point3);
    }

    @Override
    public final void setLineCap(int align) throws IOException {
        // Maps the three constants to PDFjet cap styles 0, 1 and 2; any other value falls back to
        // 1, the same as SECOND.
        switch (align) {
            case PdfContent.HorizontalAlign.FIRST:
                content.setLineCapStyle(0);
                break;

            case PdfContent.HorizontalAlign.SECOND:
                content.setLineCapStyle(1);
                break;

            case PdfContent.HorizontalAlign.THIRD:
                content.setLineCapStyle(2);
                break;

            default:
                content.setLineCapStyle(1);
                break;
        }
    }

    @Override
    public final void lineTo(float x, float y) throws IOException {
        content.lineTo(x, y);
    }

    @Override
    public final void setFillStyle(int align) throws IOException {
        // Sets the line join style, not a fill: FIRST maps to 2, SECOND to 0, THIRD to 1, and
        // other values fall back to 1, as THIRD does.
        switch (align) {
            case PdfContent.VerticalAlign.FIRST:
                content.setLineJoinStyle(2);
                break;

            case PdfContent.VerticalAlign.SECOND:
                content.setLineJoinStyle(0);
                break;

            case PdfContent.VerticalAlign.THIRD:
                content.setLineJoinStyle(1);
                break;

            default:
                content.setLineJoinStyle(1);
                break;
        }
    }

    @Override
    public final void setStrokeColor(int rgb) throws IOException {
        content.setPenColor(rgb);
    }

    @Override
    public final void stroke() throws IOException {
        content.strokePath();
    }
}
