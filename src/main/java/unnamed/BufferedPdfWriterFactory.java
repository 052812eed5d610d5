/*
 * Builds a PdfWriter whose PDFjet document writes through a BufferedOutputStream wrapped around
 * the caller's stream, batching many small writes.
 */
package unnamed;

import com.pdfjet.PDF;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public final class BufferedPdfWriterFactory implements PdfWriterFactory {

    @Override
    public final PdfWriter createWriter(OutputStream output) throws Exception {
        BufferedOutputStream bos = new BufferedOutputStream(output);
        PDF document = new PDF(bos);
        return new PdfWriterImpl(document);
    }
}
