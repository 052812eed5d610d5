/*
 * Renders the first page of a stroke message list into a bitmap, stamps a watermark on it and
 * saves it as a JPEG. The bitmap comes from a PageBitmap that is installed as the stroke
 * consumer's callback before consume runs. The image is then written to the output target and also
 * inserted into the system image store. setEnabled reports the target URI with the JPEG MIME type
 * to the listener, or reports an authentication error.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

final class JpegExporter implements Exporter {
    private final Context context;
    private final OutputTarget target;
    private final StrokeConsumer2 consumer;
    private final WatermarkSpec watermark;
    private final ExportListener notifier;

    public JpegExporter(Context context, OutputTarget target, StrokeConsumer2 consumer, WatermarkSpec watermark, ExportListener trigger) {
        this.context = context;
        this.target = target;
        this.consumer = consumer;
        this.watermark = watermark;
        this.notifier = trigger;
    }

    /**
     * Returns false only when the logo cannot be loaded, which makes exportJpeg skip writing. The
     * logo is used only for its size, which the watermark spec turns into a rectangle; the
     * rectangle height sets the text size and the text position.
     */
    private boolean drawWatermark(Canvas canvas) {
        Bitmap logo;
        try {
            logo = this.watermark.loadLogo();
        } catch (IOException e) {
            Logger.debug("JPEGExporter", "Failed to load watermark");
            return false;
        }

        RectF r = this.watermark.getLogoRect(canvas.getWidth(), canvas.getHeight(), logo.getWidth(), logo.getHeight());
        Paint textPaint = new Paint();
        textPaint.setTypeface(this.watermark.getTypeface());
        textPaint.setColor(this.watermark.getWatermarkColor());
        textPaint.setTextSize(this.watermark.getPadding(r.height()));
        textPaint.setStrokeWidth(1.0F);
        String watermarkText = this.watermark.getAppName();
        PointF offset = this.watermark.getOffset(canvas.getHeight(), r.height());
        canvas.drawText(watermarkText, offset.x, offset.y, textPaint);
        // The logo bitmap is recycled once its dimensions have been used.
        logo.recycle();
        return true;
    }

    /**
     * Returns true only when the consumer succeeds, the watermark is drawn and the output stream
     * closes without an IOException.
     */
    private boolean exportJpeg(String fileName, List<MessageSource> pages) {
        boolean result = false;
        // Only the first page is exported. An empty list makes subList throw
        // IndexOutOfBoundsException.
        pages = pages.subList(0, 1);
        PageBitmap pageBitmap = new PageBitmap(5908);
        // The callback must be installed before consume, because consume delivers every drawing
        // call to the current callback.
        this.consumer.setCallback(pageBitmap);
        if (this.consumer.consume(pages)) {
            Bitmap bitmap = pageBitmap.getBitmap();
            if (this.drawWatermark(new Canvas(bitmap))) {
                OutputStream outputStream = this.target.openStream("jpeg", fileName + ".jpg");
                // Compresses at JPEG quality 90 into the target stream. The stream is closed only
                // after the image store insert and the bitmap recycle.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                MediaStore.Images.Media.insertImage(this.context.getContentResolver(), bitmap, fileName, null);
                bitmap.recycle();

                try {
                    outputStream.close();
                    result = true;
                } catch (IOException e) {
                    Logger.d("JPEGExporter", "JPEG Export Failed.", e);
                }
            }
        }

        return result;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            // The MIME type passed here matches the ".jpg" file written by exportJpeg.
            this.notifier.onSuccess(this.target.getUri(), "image/jpeg");
        } else {
            this.notifier.onAuthError();
        }

    }

    @Override
    public final boolean export(String fileName, List<MessageSource> pages) {
        return this.exportJpeg(fileName, pages);
    }
}
