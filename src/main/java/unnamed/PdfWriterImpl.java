package unnamed;

import java.io.InputStream;

final class PdfWriterImpl implements PdfWriter {

    private PdfDocument document;

    PdfWriterImpl(PdfDocument document) {
        this.document = document;
    }

    @Override
    public final PdfReader createReader(InputStream input) {
        return new PdfReaderImpl(document, input);
    }

    @Override
    public final PdfContent createContent(float width, float height) {
        PdfContentStream stream = new PdfContentStream(document, new float[]{width, height});
        return new PdfContentImpl(stream);
    }

    @Override
    public final PdfElement createText(int horizontalAlign, float fontSize, String text) {
        return new PdfTextElement(document, horizontalAlign, fontSize, text);
    }

    @Override
    public final void finish() {
        document.close();
    }

    @Override
    public final void setTitle(String title) {
        document.title = title;
    }

    @Override
    public final void setAuthor(String author) {
        document.author = author;
    }
}
