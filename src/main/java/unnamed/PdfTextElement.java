/*
 * Wraps one PDFjet text line with a given size, color and string, choosing its font from the
 * default locale.
 */
package unnamed;

import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.TextLine;

import java.util.Locale;

final class PdfTextElement implements PdfElement {
    TextLine text;

    public PdfTextElement(
            PDF document, int color, float font, String string) throws Exception {
        Font font_;
        // Both names use the default locale's language, so a Chinese default such as zh_CN matches
        // itself and selects the named font.
        if (Locale.getDefault().getDisplayLanguage().contains(Locale.CHINESE.getDisplayLanguage())) {
            font_ = new Font(document, "STHeitiSC-Light", -1);
        } else {
            font_ = new Font(document, CoreFont.HELVETICA);
        }

        font_.setSize(font);
        text = new TextLine(font_);
        text.setText(string);
        text.setColor(color);
    }
}
