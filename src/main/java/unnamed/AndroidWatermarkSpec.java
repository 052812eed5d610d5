package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.norletor.kapp.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of WatermarkSpec that uses the Android Resources and
 * Context.
 */
final class AndroidWatermarkSpec implements WatermarkSpec {
  /**
   * The Context from which this spec will grab resources.
   */
  private Context context;

  /**
   * Returns an AndroidWatermarkSpec that loads from
   * the resources used by the Context instance.
   *
   * @param   context   the Context to use for loading resources.
   */
  public AndroidWatermarkSpec(Context context) {
    this.context = context;
  }

  /**
   * Computes the offset of the logo from the page edges.
   *
   * @param   logoHeight  the logo height
   * @return  the x and y offsets
   */
  private PointF computeOffset(float logoHeight) {
    // The offset is (height / 4, height / 8).
    float padding = logoHeight * 0.5f;
    return new PointF(0.5f * padding, padding * 0.25f);
  }

  // Implementation details
  // ----------------------

  /**
   * Gets the padding around the logo image.
   *
   * @param   logoHeight  the height of the logo
   * @return  the logo padding
   */
  @Override
  public final float getPadding(float logoHeight) {
    return 0.5f * logoHeight;
  }

  /**
   * Gets the offset of the logo.
   *
   * @param   logoWidth   the logo width
   * @param   logoHeight  the logo height
   * @return  the logo offset
   */
  @Override
  public final PointF getOffset(float logoWidth, float logoHeight) {
    PointF logoOffset = computeOffset(logoHeight);
    float x = logoOffset.x;
    float y = logoWidth - 0.25f * logoHeight - logoOffset.y;
    return new PointF(x, y);
  }

  /**
   * Gets the location for the logo image.
   *
   * @param   pageWidth   the page width
   * @param   pageHeight  the page height
   * @param   logoWidth   the logo width
   * @param   logoHeight  the logo height
   * @return  the logo rect
   */
  @Override
  public final RectF getLogoRect(float pageWidth, float pageHeight,
      float logoWidth, float logoHeight) {
    // Scale the logo to at most a fifth of the page.
    float zoom = Math.min( (0.2f * pageWidth) / logoWidth,
        (0.2f * pageHeight) / logoHeight);
    // Both sides use one zoom factor, which keeps the aspect ratio. For a 600x800 page and a
    // 300x100 logo, zoom is min(0.4, 1.6) = 0.4, giving 120x40.
    logoWidth *= zoom;
    logoHeight *= zoom;

    // The offset must come from the scaled height, so it follows the scaling. A height of 40 gives
    // an offset of (10, 5).
    PointF logoOffset = computeOffset(logoHeight);
    // This anchors the logo to the bottom-right corner. In the example, left = 470 and top = 755.
    float left = pageWidth - logoWidth - logoOffset.x;
    float top = pageHeight - logoHeight - logoOffset.y;
    return new RectF(left, top, left + logoWidth, top + logoHeight);
  }

  /**
   * Opens a stream to load the logo in.
   *
   * @return          an InputStream to load the logo in from
   * @throws          IOException if any error occurred
   */
  @Override
  public final InputStream openLogoStream() {
    try {
      return context.getAssets().open("kapp_logo_for_watermark.png");
    } catch (IOException e) {
      // A missing or unreadable asset reaches the caller as the original IOException, even though
      // this method declares no checked exception.
      throw sneakyThrow(e);
    }
  }

  /**
   * Gets the page label
   *
   * @param   page  the page number
   * @param   total the total pages
   * @return  the page label
   */
  @Override
  public final String getPageLabel(int page, int total) {
    // The date is read on every call, so labels from the same export may differ in time.
    String date = AppUtils.getCurrentDateTime(context);
    return date + " " + context.getString(R.string.page_n_of_m, page, total);
  }

  /**
   * Loads the logo bitmap.
   *
   * @return          an Bitmap with the logo as image stream
   */
  @Override
  public final Bitmap loadLogo() {
    InputStream imageStream = this.openLogoStream();
    // decodeStream returns null when the data cannot be decoded.
    Bitmap image = BitmapFactory.decodeStream(imageStream);
    return image;
  }

  /**
   * Retrieves the application name
   *
   * @return  the application name
   */
  @Override
  public final String getAppName() {
    return context.getString(R.string.app_name);
  }

  /**
   * Retrieves the watermark color.
   *
   * @return  a color AARRGGBB value
   */
  @Override
  public final int getWatermarkColor() {
    return context.getResources().getColor(R.color.watermark);
  }

  /**
   * Loads the typeface to use when rendering watermark
   * inscription.
   *
   * @return a Typeface
   */
  @Override
  public final Typeface getTypeface() {
    return Typeface.createFromAsset(context.getAssets(),
        "fonts/ProximaNova-Regular.ttf");
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave a method that does not declare it.
    // Returning RuntimeException lets callers write "throw sneakyThrow(e)", so the compiler sees
    // the caller's path end there.
    throw (T) thrown;
  }
}
