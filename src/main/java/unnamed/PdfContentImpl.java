package unnamed;

final class PdfContentImpl implements PdfContent {

    private PdfContentStream content;

    public PdfContentImpl(PdfContentStream stream) {
        this.content = stream;
    }

    @Override
    public final void close() {
        content.close();
    }

    @Override
    public final void placeElement(PdfElement element, float x, float y) {
        PdfTextBlock text = ((PdfTextElement)element).text;
        text.setPosition(x, y);
        text.addTo(content);
    }

    @Override
    public final void setLineWidth(float width) {
        content.setLineWidth(width);
    }

    @Override
    public final void moveTo(float x, float y) {
        content.moveTo(x, y);
    }

    @Override
    public final void curveTo(
            float x1, float y1, float x2, float y2, float x3, float y3) {
        PdfPoint point1 = new PdfPoint(x1, y1);
        PdfPoint point2 = new PdfPoint(x2, y2);
        PdfPoint point3 = new PdfPoint(x3, y3);
        content.curveTo(point1, point2, point3);
    }

    @Override
    public final void setHorizontalAlign(int align) {
        switch (align) {
            case PdfContent.HorizontalAlign.FIRST:
                content.setHorizontalAlign(0);
                break;

            case PdfContent.HorizontalAlign.SECOND:
                content.setHorizontalAlign(1);
                break;

            case PdfContent.HorizontalAlign.THIRD:
                content.setHorizontalAlign(2);
                break;

            default:
                content.setHorizontalAlign(1);
                break;
        }
    }

    @Override
    public final void lineTo(float x, float y) {
        content.lineTo(x, y);
    }

    @Override
    public final void setVerticalAlign(int align) {
        switch (align) {
            case PdfContent.VerticalAlign.FIRST:
                content.setVerticalAlign(2);
                break;

            case PdfContent.VerticalAlign.SECOND:
                content.setVerticalAlign(0);
                break;

            case PdfContent.VerticalAlign.THIRD:
                content.setVerticalAlign(1);
                break;

            default:
                content.setVerticalAlign(1);
                break;
        }
    }

    @Override
    public final void setFillColor(int rgb) {
        content.setFillColor(rgb);
    }
}
