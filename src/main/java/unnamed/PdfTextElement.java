package unnamed;

import java.util.Locale;

final class PdfTextElement implements PdfElement {
    PdfTextBlock text;

    public PdfTextElement(
            PdfDocument document, int horizontalAlign, float font, String string) {
        PdfFont font_;
        if (Locale.getDefault().getDisplayLanguage().contains(Locale.CHINESE.getDisplayLanguage())) {
            font_ = new PdfFont(document, "STHeitiSC-Light", -1);
        } else {
            font_ = new PdfFont(document, FontNames.DEFAULT);
        }

        font_.setSize(font);
        text = new PdfTextBlock(font_);
        text.setText(string);
        text.alignment = horizontalAlign;
    }
}
