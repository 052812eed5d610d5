/*
 * Creates a PdfWriter that writes its finished document to the given output stream.
 */
package unnamed;

import java.io.OutputStream;

public interface PdfWriterFactory {
    PdfWriter createWriter(OutputStream output) throws Exception;
}
