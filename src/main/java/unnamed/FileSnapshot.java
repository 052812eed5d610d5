/*
 * Stores one snapshot as a single encrypted message file, with its encrypted PNG thumbnail beside
 * it under the same name plus .png. The timestamp comes from the message file's base name, the
 * messages are read back by V1SnapshotReader, and deletion removes both files.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class FileSnapshot extends Snapshot2 {
  private final File file;

  FileSnapshot(Session session, File file) {
    super(session);
    if (file == null) {
      throw new NullPointerException("file cannot be null");
    } else {
      this.file = file;
    }
  }

  /**
   * Keeps the full name including its extension, so 12345.snap maps to 12345.snap.png in the same
   * directory.
   */
  private static File thumbnailFileOf(File file) {
    File parentDir = file.getParentFile();
    return new File(parentDir, file.getName() + ".png");
  }

  @Override
  public final long getTimestamp() {
    // For 12345.snap the base name 12345 is parsed; a non-numeric name throws
    // NumberFormatException.
    String baseName = FilenameUtils.getBaseName(this.file.getName());
    return Long.parseLong(baseName);
  }

  @Override
  public final Bitmap decodeThumbnail(BitmapFactory.Options options) {
    try {
      File thumbFile = thumbnailFileOf(this.file);
      FileInputStream thumbInput = Crypto.openFile(thumbFile);
      Bitmap bitmap;
      try (InputStream thumbStream = Crypto.decryptStream(thumbInput)) {
        bitmap = BitmapFactory.decodeStream(thumbStream, null, options);
      }
      // A null bitmap is accepted only for a bounds-only decode, where BitmapFactory returns null
      // by design.
      if ((options == null || !options.inJustDecodeBounds) && bitmap == null) {
        throw new IOException("Unable to decode thumbnail");
      }
      return bitmap;
    } catch (IOException e) {
      // Rethrown unchecked, so a missing or undecodable thumbnail reaches callers as an
      // IOException they don't declare.
      throw sneakyThrow(e);
    }
  }

  @Override
  public final Bitmap getThumbnail() {
    return this.decodeThumbnail(null);
  }

  @Override
  public final MessageSource openMessages() {
    File file = this.file;
    return new V1SnapshotReader(file);
  }

  @Override
  protected final void deleteFiles() {
    // deleteQuietly ignores errors, so a missing thumbnail does not stop the message file from
    // being removed, or the other way round.
    FileUtils.deleteQuietly(this.file);
    FileUtils.deleteQuietly(thumbnailFileOf(this.file));
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
