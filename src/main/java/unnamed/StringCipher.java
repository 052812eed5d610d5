/*
 * Encrypts and decrypts short strings with AES in CBC mode, turning them into Base64 text and
 * back. The key and IV are not stored: createCipher draws both from java.util.Random seeded with a
 * 64-bit value, so the same seed always reproduces the same pair. Two seeds exist: defaultKey,
 * fixed at class load from the Bluetooth adapter's address or a built-in constant, and activeKey,
 * which developer mode may replace from a stored board address. Both encrypt and decrypt pass
 * false, so text decrypts only while defaultKey comes out the same as when it was encrypted.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.util.Base64;

import com.norletor.kapp.App;
import com.norletor.kapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint({ "TrulyRandom" })
public final class StringCipher {

    // Seed for createCipher(mode, false); assigned once in the static block.
    private static final long defaultKey;

    // Seed for createCipher(mode, true); equal to defaultKey unless a valid developer address is
    // set.
    private static long activeKey;

    static {
        // Fallback seed kept when the adapter address can't be read or parsed; any exception, such
        // as a null default adapter on a device without Bluetooth, leaves it in place.
        long kkey = 22064590768387L;
        try {
            AddressCodec address = AddressCodec.parse(BluetoothAdapter.getDefaultAdapter().getAddress());
            if (address.isValid()) {
                // A valid address is mixed into the seed by XOR with a fixed mask, so the seed
                // depends on this device's adapter.
                kkey = 0x141150184903L ^ address.toLong();
            }
        } catch (Exception e) {
        }

        defaultKey = kkey;
        try {
            // Debuggable builds may load the developer key; any Throwable falls back to
            // defaultKey, so activeKey is always assigned once the class is loaded.
            if (AppContext.isDebuggable()) {
                StringCipher.loadDeveloperKey();
            } else {
                StringCipher.activeKey = StringCipher.defaultKey;
            }
        } catch (Throwable e) {
            StringCipher.activeKey = StringCipher.defaultKey;
        }
    }

    public static String encrypt(String src, boolean mainKey) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            CipherOutputStream cipherOutput = new CipherOutputStream(output, StringCipher.createCipher(1,
                    false));
            // NFC normalization makes canonically equivalent inputs give the same bytes; close()
            // runs the cipher's final step, which writes the padded last block, so the output is
            // read only after it.
            cipherOutput.write(Normalizer.normalize(src, Normalizer.Form.NFC).getBytes(Utf8Codec.UTF8));
            cipherOutput.flush();
            cipherOutput.close();
            // Flag 2 is Base64.NO_WRAP: one line with no line breaks.
            return Base64.encodeToString(output.toByteArray(), 2);
        } catch (Exception e) {
            Logger.error("秘密", "Failed to encrypt string", e);
            // Every failure reaches the caller as UnsupportedOperationException with the original
            // cause.
            throw new UnsupportedOperationException("Failed to encrypt string", e);
        }
    }

    public static Cipher createCipher(int mode, boolean mainKey) {
        // A 32-byte key selects AES-256 and the IV matches AES's 16-byte block; the key is drawn
        // before the IV, and both sides must keep that order to get the same pair.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        
        Random random = new Random(mainKey ? StringCipher.activeKey : StringCipher.defaultKey);
        random.nextBytes(key);
        random.nextBytes(iv);
        try {
            // mode is a Cipher constant: 1 encrypts, 2 decrypts.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            Logger.error("秘密", "Failed to load encryption keys", e);
            throw new UnsupportedOperationException("Failed to load encryption keys", e);
        }
    }

    // The developer-mode flag and address come from encrypted preferences; when the flag is off or
    // reading them throws, activeKey falls back to defaultKey.
    public static void loadDeveloperKey() {
        try {
            if (EncryptedSharedPreferences.getInstance(App.getInstance()).getBoolean(App.getInstance().getString
                    (R.string.pref_key_developer_mode_activated), false)) {
                StringCipher.setDeveloperKey(EncryptedSharedPreferences.getInstance
                        (App.getInstance()).getString("pref_dev_encryption_key", null));
                return;
            }

        } catch (Exception e) {
        }

        StringCipher.activeKey = StringCipher.defaultKey;
    }

    // Takes an address string; if it is valid, activeKey becomes the XOR of the mask with it, and
    // if it is invalid or parsing throws, activeKey becomes defaultKey.
    public static void setDeveloperKey(String boardAddress) {
        try {
            AddressCodec address = AddressCodec.parse(boardAddress);
            if (address.isValid()) {
                StringCipher.activeKey = 0x141150184903L ^ address.toLong();
                return;
            }

        } catch (Exception e) {
        }
        StringCipher.activeKey = StringCipher.defaultKey;

    }

    // Flag 0 is Base64.DEFAULT. Plaintext is collected in a fixed 256-byte buffer, so at most 256
    // bytes are returned.
    public static String decrypt(String src, boolean main) {
        try {
            int total = 0;
            byte[] data = new byte[256];
            CipherInputStream input = new CipherInputStream(new ByteArrayInputStream(Base64.decode(src, 0)),
                    StringCipher.createCipher(2, false));
            while (true) {
                int remaining = 256 - total;
                int count;
                try {
                    count = input.read(data, total, remaining);
                } catch (Throwable readError) {
                    input.close();
                    throw readError;
                }
                // Reading ends at end of stream; e.g. a 10-byte plaintext gives total 10 after the
                // first read, the next read returns -1, and bytes 0 to 9 are decoded as UTF-8.
                if (count <= 0) {
                    input.close();
                    return Utf8Codec.UTF8.decode(ByteBuffer.wrap(data, 0, total)).toString();
                }
                total += count;
            }
        } catch (Exception e) {
            Logger.error("秘密", "Failed to decrypt string", e);
            throw new UnsupportedOperationException("Failed to decrypt string", e);
        }

    }
}
