/*
 * Writes a list of message sources as pages into a PDF writer and reports whether the whole run
 * succeeded.
 */
package unnamed;

import java.util.List;

interface PageWriter {
    boolean writePages(PdfWriter document, List<MessageSource> pages);
}
