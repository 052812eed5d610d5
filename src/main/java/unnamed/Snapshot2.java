/*
 * Base for a stored snapshot that belongs to a Session. Subclasses supply the timestamp, thumbnail
 * decoding, message stream and file removal, while delete fixes the order of removal. The nested
 * Crypto wraps file streams in ciphers from StringCipher, so snapshot files are written and read
 * encrypted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public abstract class Snapshot2 {

  protected Crypto crypto;
  protected final Session session;

  protected Snapshot2(Session session) {
    this.crypto = new Crypto();
    if (session == null) {
      throw new NullPointerException("session cannot be null");
    }
    this.session = session;
  }

  public abstract long getTimestamp();
  public abstract Bitmap decodeThumbnail(BitmapFactory.Options options) throws IOException;
  public abstract Bitmap getThumbnail() throws IOException;
  public abstract MessageSource openMessages();

  protected abstract void deleteFiles();

  /**
   * Files go first, then the session is deleted once getSnapshots reports none left, so removing
   * the last snapshot also removes its session.
   */
  public final void delete() {
    this.deleteFiles();
    if (this.session.getSnapshots().isEmpty()) {
      this.session.delete();
    }
  }

  public static final class Crypto {

    public static FileInputStream openFile(File file) throws IOException {
      return new FileInputStream(file);
    }

    /**
     * A fresh cipher is built for every stream, so each wrapped stream keeps its own cipher state;
     * closing the returned stream also closes the one it wraps.
     */
    public static OutputStream encryptStream(OutputStream outputStream) {
      return new CipherOutputStream(outputStream, StringCipher.createCipher(Cipher.ENCRYPT_MODE, true));
    }

    public static CipherInputStream decryptStream(InputStream inputStream) {
      return new CipherInputStream(inputStream, StringCipher.createCipher(Cipher.DECRYPT_MODE, true));
    }

  }
}
