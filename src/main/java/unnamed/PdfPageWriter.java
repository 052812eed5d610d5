/*
 * Writes PDF pages by attaching a fresh PdfPageCallback to the stroke consumer and running the
 * consumer over the sources. The watermark field is read by that callback when it labels each
 * page.
 */
package unnamed;

import java.util.List;

final class PdfPageWriter implements PageWriter {
    private StrokeConsumer2 consumer;
    WatermarkSpec watermark;

    public PdfPageWriter(StrokeConsumer2 consumer, WatermarkSpec watermark) {
        this.consumer = consumer;
        this.watermark = watermark;
    }

    @Override
    public final boolean writePages(PdfWriter document, List<MessageSource> pages) {
        // A null list gives a page total of 0 for the callback. The list itself is still passed to
        // consume.
        int size = pages != null ? pages.size() : 0;
        PdfPageCallback callback = new PdfPageCallback(this, document, size);
        // Installing the callback replaces any callback the consumer held before, so the consumer
        // draws only into this document.
        this.consumer.setCallback(callback);
        return this.consumer.consume(pages);
    }
}
