/*
 * Builds an initialized AES Cipher for a caller-chosen transformation string, after checking that
 * the IV is 16 bytes and the key is 16, 24 or 32 bytes. The provider comes from ProviderLoader,
 * and the code falls back to the default JCA lookup when it yields none. Any initialization
 * failure is rethrown as UnsupportedOperationException.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static Cipher createCipher(int operationMode, byte[] key, byte[] iv, String mode) {

        if (iv == null || iv.length != 128 / 8) {
            throw new IllegalArgumentException("IV must be exactly 128 bits.");
        }
        if (key == null || (key.length != 128 / 8 && key.length != 192 / 8 && key.length != 256 / 8)) {
            throw new IllegalArgumentException("Key must be exactly 128, 192 or 256 bits.");
        }

        // The filter key is the service type plus the transformation, for example
        // Cipher.AES/CBC/PKCS5Padding. A null result lets Cipher.getInstance pick a provider by
        // the platform's preference order.
        Provider provider = ProviderLoader.getProvider("Cipher." + mode);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = provider != null ? Cipher.getInstance(mode, provider) : Cipher.getInstance(mode);
            cipher.init(operationMode, keySpec, ivSpec);
            return cipher;
        }
        catch (InvalidKeyException e) {
            // A rejected key longer than 16 bytes is reported as the JVM's key-length policy,
            // since 128-bit keys pass where longer ones can be refused.
            if (key.length > 128 / 8) {
                throw new UnsupportedOperationException(
                        "Strong encryption is not permitted by the JVM's local policy. Download and install the Java " +
                        "Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy files for your platform.",
                        e);
            }
            else {
                throw new UnsupportedOperationException(
                        "Encryption initialization failed.", e);
            }
        }
        catch (Exception e) {
            throw new UnsupportedOperationException(
                    "Encryption initialization failed.", e);
        }
    }
}
