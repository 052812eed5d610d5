package unnamed;

import com.fendevio.core.ECDSA;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The key set shared with the boards, loaded from the resource KeyHolder.keys: RSA cipher keys and ECDSA signing keys,
 * each selected by a 2-byte identifier.
 */
public final class KeyHolder {
    public static final short[] keySeeds;
    public static final RsaKey[] rsaKeys;
    public static final int keySeedCount;
    public static final short[] signSeeds;
    public static final ECDSA[] signingKeys;
    public static final int signSeedCount;

    static {
        ArrayList<String[]> rsa = new ArrayList<>(), ec = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                KeyHolder.class.getResourceAsStream("KeyHolder.keys"), StandardCharsets.US_ASCII))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && !line.startsWith("#")) {
                    (fields[0].equals("rsa") ? rsa : ec).add(fields);
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        keySeedCount = rsa.size();
        keySeeds = new short[keySeedCount];
        rsaKeys = new RsaKey[keySeedCount];
        for (int i = 0; i < keySeedCount; i++) {
            keySeeds[i] = (short) Integer.parseInt(rsa.get(i)[1], 16);
            rsaKeys[i] = RsaKey.parsePrivateKey(Base64.getDecoder().decode(rsa.get(i)[2]), null);
        }
        signSeedCount = ec.size();
        signSeeds = new short[signSeedCount];
        signingKeys = new ECDSA[signSeedCount];
        for (int i = 0; i < signSeedCount; i++) {
            signSeeds[i] = (short) Integer.parseInt(ec.get(i)[1], 16);
            // the key set is stored plain: nothing to unmask
            signingKeys[i] = ECDSA.decode(Base64.getDecoder().decode(ec.get(i)[2]), (bytes, offset, length) -> { });
        }
    }

    private KeyHolder() { }

    /** The index of a key identifier in the given list, or -1. */
    public static int indexOf(short id, short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
