/*
 * Low-level helpers for int and long bit fields and big-endian byte arrays, plus a text form of
 * byte arrays. A bit field is addressed by its highest bit and a width counting downward.
 * Multi-byte values are read and written most significant byte first, with an explicit byte count.
 * toEncodedString and parseBytes pair up: short data becomes hex, long data becomes a
 * base64:-prefixed string, and parseBytes also accepts a UTF-8: prefix.
 */
package unnamed;

import java.util.Arrays;

public final class ByteUtils {

    /**
     * startBit is the field's top bit, so the shift drops startBit - size + 1 low bits and the
     * mask keeps size bits. For example, getBits(0xB4, 7, 2) is (0xB4 >> 6) & 3 = 2.
     */
    public static int getBits(int value, int startBit, int size) {
        return (value >> (startBit - size + 1)) & ~(-1 << size);
    }

    public static int setBits(int value, int bits, int startbit, int size) {
        int s = startbit - size + 1;
        // m covers the target field in place. Bits outside it keep their old values, and high bits
        // of the new value beyond size are cut off by the mask.
        int m = (~(-1 << size)) << s;
        return ((bits << s) & m) | (value & ~m);
    }

    public static int setBit(int value, boolean x, int bit) {
        int b = x ? 1 : 0;
        return (b << bit) | (value & ~(1 << bit));
    }

    /**
     * Reads length bytes big-endian without sign extension, so {0x01, 0xFF} gives 511 and length 0
     * gives 0.
     */
    public static int readInt(byte[] buffer, int offset, int length) {

        int value = 0;

        for (int i = 0; i < length; i++) {
            int b = (buffer[offset + i] & 0xFF);
            value = (value << 8) | b;
        }

        return value;
    }

    public static long readLong(byte[] buffer, int offset, int length) {

        long value = 0;

        for (int i = 0; i < length; i++) {
            long b = (buffer[offset + i] & 0xFF);
            value = (value << 8) | b;
        }

        return value;
    }

    public static int readSignedInt(byte[] buffer, int offset, int length) {
        int number = 0;

        //fill upper bits with sign
        int signByte = (buffer[offset] < 0) ? -1 : 0;
        // Seeding with all ones when the first byte is negative keeps the bits above the read
        // bytes set. For {0xFF, 0x80}, -1 stays -1 after the first byte, then (-1 << 8) | 0x80
        // gives -128.
        number = signByte;

        //read the number
        for (int i = 0; i < length; i++) {
            number = (number << 8) | (buffer[offset + i] & 0xFF);
        }
        return number;
    }

    public static void writeInt(int number, byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Writes the low length bytes of number, most significant first, and drops any higher
            // bytes.
            buffer[offset + i] = (byte)(0xFF & ((number >> ((length - i - 1) * 8)) & 0xFF));
        }
    }

    public static void writeLong(long number, byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte)(0xFF & ((number >> ((length - i - 1) * 8)) & 0xFF));
        }
    }

    public static byte[] copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int size) {
        for (int i = 0; i < size; i++) {
            dst[dstOffset + i] = src[srcOffset + i];
        }
        return dst;
    }

    public static void writeIntValue(int value, byte[] buffer, int offset, int size) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (byte)(0xFF & ((value >> ((size - i - 1) * 8)) & 0xFF));
        }
    }

    public static void swapBytes(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++) {
            byte tmp = a[aOffset + i];
            a[aOffset + i] = b[bOffset + i];
            b[bOffset + i] = tmp;
        }
    }

    public static boolean isZero(byte[] buffer, int offset, int length) {
        boolean zero = true;
        for (int i = 0; i < length; i++) {
            if (buffer[offset + i] != 0) {
                zero = false;
                break;
            }
        }
        return zero;
    }

    public static void fillZero(byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = 0;
        }
    }

    public static String toEncodedString(byte[] data) {
        return toEncodedString(data, 0, data == null ? 0 : data.length);
    }

    public static String toEncodedString(byte[] data, int offset, int size) {

        //don't encode nothing for nothing
        if (data == null || size <= 0 || data.length == 0) return "";

        //long data is encoded as base64, short data as hex
        if (size > 256) {
            // The threshold is on size, so exactly 256 bytes still become hex. The prefix lets
            // parseBytes tell the two forms apart.
            return "base64:" + Base642.encodeBase64(data, offset, size);
        }
        else {
            return HexCodec.toHex(data, offset, size);
        }
    }

    public static byte[] parseBytes(Object value) {

        if (value == null) return new byte[0];

        String data = value.toString();
        if (StringUtils.isBlank(data)) return new byte[0];

        // For the base64 form, a first pass counts the valid characters after the 7-character
        // prefix and sizes the buffer at 6 bits each. It skips = and every other non-alphabet
        // character.
        if (data.startsWith("base64:")) {

            if (StringUtils.isBlank(data)) return new byte[0];

            int l = 0;

            for (int i = 7; i < data.length(); i++) {
                char c = data.charAt(i);
                int v = Base642.fromBase64Char(c);
                if (v >= 0) {
                    l++;
                }
            }

            byte[] buffer = new byte[l * 6 / 8];
            int count = 0;
            int bits = 0;
            int l2 = 0;
            for (int i = 7; i < data.length(); i++) {
                char c = data.charAt(i);
                // Padding ends decoding. With 12 bits pending (two characters) the top 8 bits make
                // one byte, and with 18 bits (three characters) the top 16 bits make two bytes.
                // For base64:QQ== the buffer holds 2 * 6 / 8 = 1 byte and receives 0x410 >> 4 =
                // 0x41.
                if (c == '=') {
                    if (count == 12) {
                        ByteUtils.writeInt(bits >> 4, buffer, l2, 1);
                        l2++;
                    }
                    else if (count == 18) {
                        ByteUtils.writeInt(bits >> 2, buffer, l2, 2);
                        l2++;
                        l2++;
                    }
                    break;
                }
                else {
                    int v = Base642.fromBase64Char(c);
                    if (v >= 0) {
                        bits = (bits << 6) | v;
                        count += 6;
                        if (count == 24) {
                            ByteUtils.writeInt(bits, buffer, l2, 3);
                            l2++;
                            l2++;
                            l2++;
                            bits = 0;
                            count = 0;
                        }
                    }
                }
            }

            // Characters that are counted but never written, such as those after = or an unpadded
            // trailing group, leave the buffer longer than l2, so it is trimmed.
            if (l2 < buffer.length) {
                return Arrays.copyOf(buffer, l2);
            }
            else {
                return buffer;
            }
        }
        else if (data.startsWith("UTF-8:")) {
            data = data.substring(6);
            return Utf8Codec.encode(data);
        }
        else if (StringUtils.isBlank(data)) return new byte[0];
        else {

            // For the hex form, valid digits are counted and one is added before halving, so an
            // odd count rounds up. Other characters are skipped.
            int l = 0;
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                int v = HexCodec.hexValue(c);
                if (v >= 0) {
                    l++;
                }
            }
            l++;

            byte[] buffer = new byte[l / 2];
            int v = -1;
            int l2 = 0;
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                int j = HexCodec.hexValue(c);
                if (j >= 0) {
                    if (v < 0) {
                        v = j;
                    }
                    else {
                        buffer[l2++] = (byte)((v << 4) | j);
                        v = -1;
                    }
                    if (l2 >= buffer.length) {
                        break; //failsafe
                    }
                }
            }
            // An unpaired last digit becomes the high nibble of the final byte, so abc decodes to
            // 0xAB, 0xC0.
            if (v >= 0) {
                buffer[buffer.length - 1] = (byte)(v << 4);
            }
            return buffer;
        }
    }

    public static boolean getBit(int value, int bit) {
        return (value & (1L << bit)) != 0;
    }

    public static int getSignedBits(int value, int startBit, int size) {
        // Extracts the field as getBits does. For example, getSignedBits(0x0E, 3, 4) gives 0xE,
        // whose top bit is set, so the result is 0xE | (-1 << 4) = -2.
        int bits = (value >> (startBit - size + 1)) & ~(-1 << size);
        //sign-extend when the top bit of the field is set
        return ((1 << (size - 1)) & bits) != 0 ? bits | (-1 << size) : bits;
    }

    public static long setBitsLong(long value, long bits, int startbit, int size) {
        int s = startbit - size + 1;
        long m = (~(-1L << size)) << s;
        // Works like setBits on a long. XOR with all ones is the complement of m, so bits of value
        // outside the field are kept.
        return ((bits << s) & m) | ((0xFFFFFFFFFFFFFFFFL ^ m) & value);
    }

    public static long setBitLong(long value, boolean x, int bit) {
        long b = x ? 1L : 0;
        return (b << bit) | (value & ~(1L << bit));
    }

    public static boolean getBitLong(long value, int bit) {
        return (value & (1L << bit)) != 0;
    }

    public static long getBitsLong(long value, int startBit, int size) {
        return (value >> (startBit - size + 1)) & ~(-1L << size);
    }

}
