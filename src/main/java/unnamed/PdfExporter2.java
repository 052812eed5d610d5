/*
 * Exports message sources as a PDF file on an output target. export opens a stream named after the
 * id, wraps it in a writer from the factory, lets the PageWriter draw the pages, then finishes the
 * document. The stream is closed in every case. setEnabled reports the target URI with the PDF
 * MIME type, or an authentication error.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

final class PdfExporter2 implements Exporter {
    private PageWriter writer;
    private PdfWriterFactory documentFactory;
    private OutputTarget target;
    private ExportListener notifier;

    public PdfExporter2(OutputTarget target, PdfWriterFactory documentFactory,
                        PageWriter writer, ExportListener notifier) {
        this.target = target;
        this.documentFactory = documentFactory;
        this.writer = writer;
        this.notifier = notifier;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            this.notifier.onSuccess(this.target.getUri(), "application/pdf");
        } else {
            this.notifier.onAuthError();
        }

    }

    @Override
    public final boolean export(String id, List<MessageSource> pages) {
        // Returned only when an exception skips the early return, so that path gives false.
        boolean success = false;
        OutputStream stream = null;

        try {
            stream = this.target.openStream("pdf", id + ".pdf");
            PdfWriter document = this.documentFactory.createWriter(stream);
            // The export id is also stored as the document's author.
            document.setAuthor(id);
            boolean pagesSuccess = this.writer.writePages(document, pages);
            // finish runs even when writePages returned false, so a partial document is still
            // completed.
            document.finish();
            // Succeeds only when every page was written and the target still reports that it is
            // writable. The finally block closes the stream before the value is returned.
            return pagesSuccess && this.target.isWritable();
        } catch (Exception e) {
            Logger.errorWithThrowable("PDFExporter", "Pdf export failed.", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.errorWithThrowable("PDFExporter", "Unable to close pdf export output stream.", e);
                }
            }

        }

        return success;
    }
}
