/*
 * Reads and writes a variable-length payload length indicator whose last byte has bit 7 clear.
 * Values up to 95 fit in that byte; larger ones set bits 5 and 6 of it and put the high part in
 * the byte before.
 */
package unnamed;

public final class PayloadLengthCodec
{
    /**
     * Scans up to length bytes from offset n for the terminator, e.g. bytes 0x81 0x63 give 96 + (1
     * << 5 | 3) = 131.
     */
    public static int readLength(final byte[] array, final int n, final int length) {
        int i;
        // bytes with bit 7 set precede the terminating length byte
        for (i = 0; i < length && ByteUtils.getBit(array[n + i] & 0xFF, 7); ++i) {}
        if (i < length) {
            final int n2 = array[n + i] & 0xFF;
            if ((n2 & 0x60) == 0x60) {
                // The extended form needs a preceding byte, so a terminator at the very first
                // position is rejected.
                if (--i < 0) {
                    throw new MessageFormatException("Very large payload length indicator byte missing");
                }
                return 96 + (((array[i + n] & 0xFF) & 0x7F) << 5 | (n2 & 0x1F));
            }
            else {
                return n2;
            }
        }
        else {
            throw new MessageFormatException("Payload length indicator termination byte missing");
        }
    }
    
    /**
     * Appends the encoding of n below the bits already in n2; 131 becomes the bytes 0x81 0x63,
     * matching readLength.
     */
    public static long encode(final int n, long n2) {
        if (n >= 96) {
            final int i = n - 96;
            n2 = (n2 << 16 | 0x8060L | i >> 5 << 8 | (i & 0x1F));
        }
        else {
            n2 = (n2 << 8 | (long)n);
        }
        return n2;
    }
}
