/*
 * Stores one snapshot as a directory holding an encrypted messages.msg and an encrypted
 * thumbnail.png, with the snapshot time taken from the directory name. writeMessages fills both
 * files in one pass: messages flow from a MessageSource through a MessageInterpreter that draws
 * them into a PageBitmap, and that bitmap is saved as the thumbnail. On the reading side,
 * openMessages hands back the message file, decodeThumbnail decrypts the picture through
 * Snapshot2.Crypto, and deleteFiles drops the whole directory.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DirectorySnapshot extends Snapshot2 {
  static final String TAG = DirectorySnapshot.class.getSimpleName();
  private final File dir;
  /**
   * Size handed to each PageBitmap created in writeMessages; nothing here changes it.
   */
  private int bufferSize = 1200;

  DirectorySnapshot(Session session, File dir) {
    super(session);
    if (dir == null) {
      throw new NullPointerException("dir cannot be null");
    } else {
      this.dir = dir;
    }
  }

  @Override
  public final long getTimestamp() {
    // The extension is dropped before parsing, so a directory named 12345 or 12345.snap gives
    // 12345; a non-numeric name throws NumberFormatException.
    String baseName = FilenameUtils.getBaseName(this.dir.getName());
    return Long.parseLong(baseName);
  }

  @Override
  public final Bitmap decodeThumbnail(BitmapFactory.Options options) {
    try {
      File thumbFile = new File(this.dir, "thumbnail.png");
      FileInputStream thumbInput = Crypto.openFile(thumbFile);
      Bitmap bitmap;
      try (InputStream thumbStream = Crypto.decryptStream(thumbInput)) {
        bitmap = BitmapFactory.decodeStream(thumbStream, null, options);
      }
      // With inJustDecodeBounds set, BitmapFactory fills only the size fields and returns null, so
      // null counts as failure only for a real decode.
      if ((options == null || !options.inJustDecodeBounds) && bitmap == null) {
        throw new IOException("Unable to decode thumbnail");
      }
      return bitmap;
    } catch (IOException e) {
      // The IOException, including one for a missing thumbnail file, escapes unchecked even though
      // this override declares no throws.
      throw sneakyThrow(e);
    }
  }

  final void writeMessages(MessageSource messageSource) throws IOException {
    File messagesFile = new File(this.dir, "messages.msg");
    File thumbnailFile = new File(this.dir, "thumbnail.png");

    try {
      // Both streams are closed, thumbnail first, before the catch below runs, so a failure while
      // flushing either encrypted file also removes the snapshot.
      try (OutputStream messagesStream = Crypto.encryptStream(FileUtils.openOutputStream(messagesFile))) {
        try (OutputStream thumbnailStream = Crypto.encryptStream(FileUtils.openOutputStream(thumbnailFile))) {
          PageBitmap messageBuffer = new PageBitmap(this.bufferSize);
          MessageInterpreter messageReader = new MessageInterpreter();

          messageReader.setCallback(messageBuffer);
          // A false result from consume is treated like an I/O failure, so the partly written
          // directory is deleted.
          if (!messageReader.consume(Collections.singletonList(new RecordingMessageSource(this, messageSource, messagesStream)))) {
            throw new IOException();
          }
          Bitmap bitmap = messageBuffer.getBitmap();
          // The bitmap is complete only after consume returns; PNG ignores the quality argument,
          // and the bitmap is recycled right after, so it must not be used past this point.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbnailStream);
          bitmap.recycle();
          Logger.debug(TAG, "save() - messages written to ouput stream");
        }
      }
    } catch (IOException e) {
      Logger.error(TAG, "Failed to take snapshot", e);
      // Deleting the whole directory leaves no half-written snapshot behind; the cause is kept in
      // the rethrown exception.
      FileUtils.deleteQuietly(this.dir);
      throw new IOException("Failed to take snapshot", e);
    }
  }

  @Override
  public final Bitmap getThumbnail() {
    // Null options request a full decode, so a null result ends in an IOException.
    return this.decodeThumbnail(null);
  }

  @Override
  public final MessageSource openMessages() {
    File file = new File(this.dir, "messages.msg");
    return new KeyframeFileStream(file);
  }

  @Override
  protected final void deleteFiles() {
    FileUtils.deleteQuietly(this.dir);
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
