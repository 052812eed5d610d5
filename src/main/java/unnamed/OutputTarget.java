/*
 * Export destination that opens a stream by extension and name, and exposes its writability, URI
 * and file.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

/**
 * 导出目标
 */
interface OutputTarget {

  OutputStream openStream(String ext, String name);

  boolean isWritable();

  Uri getUri();

  File getFile();
}
