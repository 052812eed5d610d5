package unnamed;

import java.io.InputStream;

final class PdfReaderImpl implements PdfReader {
    private PdfStreamReader reader;

    public PdfReaderImpl(PdfDocument document, InputStream inputStream) {
        this.reader = new PdfStreamReader(document, inputStream, 1);
    }

    public final float getProgress() {
        return reader.getProgress();
    }
}
