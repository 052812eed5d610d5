/*
 * Loads an image from a stream into a PDFjet document and reports that image's height through
 * getProgress.
 */
package unnamed;

import com.pdfjet.Image;
import com.pdfjet.PDF;

import java.io.InputStream;

final class PdfReaderImpl implements PdfReader {
    private Image reader;

    public PdfReaderImpl(PDF document, InputStream inputStream) throws Exception {
        this.reader = new Image(document, inputStream, 1);
    }

    public final float getProgress() {
        return reader.getHeight();
    }
}
