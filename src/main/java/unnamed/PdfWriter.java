package unnamed;

import java.io.InputStream;

public interface PdfWriter {
    void setTitle(String title);

    void setAuthor(String author);

    PdfContent createContent(float width, float height);

    PdfElement createText(int horizontalAlign, float fontSize, String text);

    PdfReader createReader(InputStream input);

    void finish();
}
