package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * An export written to a file in the app's external files, in a folder per file type (jpeg, pdf).
 */
final class FileOutputTarget implements OutputTarget {
  private final Context context;
  private File file;

  FileOutputTarget(Context context) {
    this.context = context;
  }

  @Override
  public OutputStream openStream(String ext, String name) {
    File dir = context.getExternalFilesDir(ext);
    file = new File(dir != null ? dir : new File(context.getFilesDir(), ext), name.replaceAll("[\\\\/:*?\"<>|]", "-"));
    file.getParentFile().mkdirs();
    try {
      return new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  @Override
  public boolean isWritable() {
    return file != null && file.canWrite();
  }

  @Override
  public Uri getUri() {
    return Uri.fromFile(file);
  }

  @Override
  public File getFile() {
    return file;
  }
}
