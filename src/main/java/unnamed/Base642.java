/*
 * Encodes bytes as standard Base64 text with the + and / alphabet and = padding, and maps single
 * Base64 characters to their 6-bit values for decoders such as ByteUtils.parseBytes. Encoding
 * reads each group of up to three bytes big-endian through ByteUtils.readInt and splits the result
 * into 6-bit indexes.
 */
package unnamed;

public final class Base642 {

    private static char toBase64Char(int index) {
        if (index >= 0 && index <= 25) {
            return (char)('A' + index);
        }
        else if (index >= 26 && index <= 51) {
            return (char)('a' + index - 26);
        }
        else if (index >= 52 && index <= 61) {
            return (char)('0' + index - 52);
        }
        else if (index == 62) {
            return '+';
        }
        else if (index == 63) {
            return '/';
        } else
            return 0;
    }

    /**
     * Returns -1 for any character outside the alphabet, including the padding sign =, and
     * parseBytes relies on this to skip such characters.
     */
    public static int fromBase64Char(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        else if (c >= 'a' && c <= 'z') {
            return c + 26 - 'a';
        }
        else if (c >= '0' && c <= '9') {
            return c + 52 - '0';
        }
        else if (c == '+') {
            return 62;
        }
        else if (c == '/') {
            return 63;
        } else
            return -1;
    }

    public static String encodeBase64(byte[] data, int offset, int size) {
        if (data == null || size <= 0) {
            return "";
        }

        // Output takes four characters for each started three-byte group, so size 5 gives (40 +
        // 23) / 24 * 4 = 8.
        int sizeHint = (size * 8 + 23) / 24 * 4;
        StringBuffer sb = new StringBuffer(sizeHint);

        char[] buffer = new char[4];

        for (int i = 0; i < size; i += 3) {
            int l = Math.min(3, size - i);
            int packed = ByteUtils.readInt(data, offset + i, l);
            if (l == 3) {
                buffer[0] = toBase64Char((packed >> (3 * 6)) & 0x3F);
                buffer[1] = toBase64Char((packed >> (2 * 6)) & 0x3F);
                buffer[2] = toBase64Char((packed >> (6)) & 0x3F);
                buffer[3] = toBase64Char((packed) & 0x3F);
            }
            else if (l == 2) {
                // Two bytes make 16 bits, and the shifts take bits 15..10 and 9..4. The left shift
                // by 2 pads the last four bits with two zero bits to form the third index.
                buffer[0] = toBase64Char((packed >> 10) & 0x3F);
                buffer[1] = toBase64Char((packed >> 4) & 0x3F);
                buffer[2] = toBase64Char((packed << 2) & 0x3F);
                buffer[3] = '=';
            }
            else {
                buffer[0] = toBase64Char((packed >> 2) & 0x3F);
                buffer[1] = toBase64Char((packed << 4) & 0x3F);
                buffer[2] = '=';
                buffer[3] = '=';
            }
            for (int j = 0; j < 4; j++) {
                sb.append(buffer[j]);
            }
        }

        return sb.toString();
    }
}
