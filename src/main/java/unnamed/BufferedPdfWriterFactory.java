package unnamed;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public final class BufferedPdfWriterFactory implements PdfWriterFactory {

    @Override
    public final PdfWriter createWriter(OutputStream output) {
        BufferedOutputStream bos = new BufferedOutputStream(output);
        PdfDocument document = new PdfDocument(bos);
        return new PdfWriterImpl(document);
    }
}
