/*
 * Builds a PDF: set title and author, create pages, text elements and readers against one
 * document, then call finish to write it out.
 */
package unnamed;

import java.io.InputStream;

public interface PdfWriter {
    void setTitle(String title);

    void setAuthor(String author);

    PdfContent createContent(float width, float height) throws Exception;

    PdfElement createText(int color, float fontSize, String text) throws Exception;

    PdfReader createReader(InputStream input) throws Exception;

    void finish() throws Exception;
}
