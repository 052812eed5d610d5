/*
 * Picks the bitmap sample size for a source image. It decodes only the image bounds through
 * source.decodeThumbnail, uses wideSampleSize when the page is more than twice as wide as it is
 * tall, and otherwise uses 1. With a source set, the first result is cached in sampleSize.
 */
package unnamed;

import android.graphics.BitmapFactory;

import java.io.IOException;

public final class ImageDecoder {

    public int width;
    public Snapshot2 source;
    private int height;
    private int sampleSize;
    private int wideSampleSize;

    public ImageDecoder() {
    }

    public ImageDecoder(int width, int height, Snapshot2 source, int wideSampleSize) {
        this.width = width;
        this.height = height;
        this.source = source;
        this.wideSampleSize = wideSampleSize;
    }

    /**
     * 1. decode the image bound
     * 2. calculate the appropriate sample size
     */
    public final int getSampleSize() {
        int sampleSize = 1;

        if (this.source != null) {
            // Zero means not yet computed, so the bounds are decoded only once.
            if (this.sampleSize == 0) {
                float widthHeightRatio = 0f;

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    this.source.decodeThumbnail(options);
                    // For example, 3000x1000 gives 3.0, which is above 2, so wideSampleSize is
                    // used. If decoding throws, the ratio stays 0 and the size is 1.
                    widthHeightRatio = (float) options.outWidth / (float) options.outHeight;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final boolean PDF_WIDE_PAGE = widthHeightRatio > 2.0f;

                sampleSize = PDF_WIDE_PAGE ? this.wideSampleSize : sampleSize;
                this.sampleSize = sampleSize;
            }
            return this.sampleSize;
        } else {
            return sampleSize;
        }
    }
}
