/*
 * Loads the native library when the class initializes, before any create call, and builds each
 * backend as a new WhiteboardLiteBridge.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WhiteboardLiteBridge;

public final class WhiteboardLiteFactory
{
  static
  {
    System.loadLibrary("SMARTWhiteboardLite");
  }
  
  public static Backend create()
  {
    return new WhiteboardLiteBridge();
  }
}
