/*
 * Implements PdfWriter over one PDFjet document, to which every page, text element and reader it
 * creates is bound. Title and author are set on that document. finish closes it, which is when
 * PDFjet writes the pages out, so all drawing must happen before finish.
 */
package unnamed;

import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.InputStream;

final class PdfWriterImpl implements PdfWriter {

    private PDF document;

    PdfWriterImpl(PDF document) {
        this.document = document;
    }

    @Override
    public final PdfReader createReader(InputStream input) throws Exception {
        return new PdfReaderImpl(document, input);
    }

    @Override
    public final PdfContent createContent(float width, float height) throws Exception {
        // The page is created against the shared document, with width first and height second as
        // its size.
        Page stream = new Page(document, new float[]{width, height});
        return new PdfContentImpl(stream);
    }

    @Override
    public final PdfElement createText(int color, float fontSize, String text) throws Exception {
        return new PdfTextElement(document, color, fontSize, text);
    }

    @Override
    public final void finish() throws Exception {
        document.close();
    }

    @Override
    public final void setTitle(String title) {
        document.setTitle(title);
    }

    @Override
    public final void setAuthor(String author) {
        document.setAuthor(author);
    }
}
