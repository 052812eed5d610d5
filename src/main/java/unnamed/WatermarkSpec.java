package unnamed;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides parameters for rendering watermarks.
 */
interface WatermarkSpec {
  /**
   * Returns the margin around the logo image.
   *
   * @param   logoHeight  the height of the logo image
   * @return              the logo padding
   */
  float getPadding(float logoHeight);

  /**
   * Returns the offset of the logo image.
   *
   * @param   logoWidth   the width of the logo image
   * @param   logoHeight  the height of the logo image
   * @return              the logo offset
   */
  PointF getOffset(float logoWidth, float logoHeight);

  /**
   * Returns the logo image rectangle on the page.
   *
   * @param   pageWidth   the page width
   * @param   pageHeight  the page height
   * @param   logoWidth   the logo width
   * @param   logoHeight  the logo height
   * @return              the logo rectangle
   */
  RectF getLogoRect(float pageWidth, float pageHeight,
      float logoWidth, float logoHeight);

  /**
   * Opens an InputStream to load the logo image from.
   *
   * @return          an InputStream to load the logo in from
   */
  InputStream openLogoStream();

  /**
   * Builds the page label.
   *
   * @param   page  the page number
   * @param   total the total page count of the document
   * @return  the page label
   */
  String getPageLabel(int page, int total);

  /**
   * Loads the logo image.
   *
   * @return          a logo image
   */
  Bitmap loadLogo() throws IOException;

  /**
   * Retrieves the name of the application.
   *
   * @return  the application name
   */
  String getAppName();

  /**
   * Returns the watermark color.
   *
   * @return  a color AARRGGBB value
   */
  int getWatermarkColor();

  /**
   * Loads the typeface to use when rendering watermark
   * inscription.
   *
   * @return a Typeface
   */
  Typeface getTypeface();
}
