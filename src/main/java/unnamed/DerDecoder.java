/*
 * Decodes a DER-encoded ASN.1 value into plain Java objects: Boolean, Integer/Long/BigInteger,
 * byte[], BitString, null, Oid, or an ArrayList for sequences. parseTlv reads the header and
 * dispatches on tag class and number. It recurses through parseSequence for sequences and through
 * decode for context-specific tags. Tlv carries each element's total encoded length back so
 * parseSequence can step from one element to the next. Oid instances share a static name registry.
 */
package unnamed;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class DerDecoder {

    /**
     * Only the first element is read, and bytes after it are ignored.
     */
    public static Object decode(byte[] buffer) {
        Tlv tlv = DerDecoder.parseTlv(buffer, 0, null);
        return tlv.value;
    }

    private static Oid parseOid(byte[] buffer, int offset, int length) {

        // Each subidentifier is base-128, with the high bit set on every octet except its last, so
        // 0x86 0x48 gives (6 << 7) | 0x48 = 840.
        ArrayList<Integer> items = new ArrayList<Integer>();
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = buffer[offset + i] & 0xFF;
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                items.add(new Integer(value));
                value = 0;
            }
        }

        // The array has one more slot than there are subidentifiers, because the first
        // subidentifier expands into two arcs.
        int[] arcs = new int[items.size() + 1];

        //expand first octet into arcs per X.690
        int v = items.get(0);
        // The first subidentifier packs two arcs as 40 * first + second, and every value of 80 or
        // more falls in arc 2. For example, 0x2A = 42 gives 1.2.
        if (v < 40) {
            arcs[0] = 0;
            arcs[1] = v;
        }
        else if (v < 80) {
            arcs[0] = 1;
            arcs[1] = v - 40;
        }
        else {
            arcs[0] = 2;
            arcs[1] = v - 80;
        }

        for (int i = 1; i < items.size(); i++) {
            arcs[i + 1] = items.get(i).intValue();
        }

        return new Oid(null, arcs);
    }

    private static Tlv parseTlv(byte[] buffer, int offset, Tlv tlv) {

        if (tlv == null) {
            tlv = new Tlv();
        }

        //read type
        tlv.tag = (byte)(buffer[offset++] & 0xFF);

        //read length
        int tempLength = (byte)(buffer[offset++] & 0xFF);
        //header length: tag and length octets
        int l = 2;
        // In long form, the low 7 bits of the first length octet say how many following octets
        // hold the length big-endian. For example, 0x82 0x01 0x00 means 256 bytes of content
        // behind a 4-byte header. The byte cast above makes tempLength negative here, but the
        // masks still read the same bits.
        if ((tempLength & 0x80) != 0) {
            int n = tempLength & 0x7F;
            tempLength = ByteUtils.readInt(buffer, offset, n);
            offset += n;
            l += n;
        }
        // length covers the whole element, header plus content, and parseSequence uses it to
        // advance.
        tlv.length = new Integer(l + tempLength);

        // Bits 7..6 of the identifier octet are the tag class, bit 5 is the constructed flag, and
        // bits 4..0 are the tag number. The tag is stored sign-extended from a byte, but only
        // these low bits are read.
        switch (ByteUtils.getBits(tlv.tag, 7, 2)) {
            case 0:
                boolean constructed = ByteUtils.getBit(tlv.tag, 5);
                int tag = ByteUtils.getBits(tlv.tag, 4, 5);
                switch (tag) {
                    case 1: //boolean
                        assert(tempLength == 1);
                        tlv.value = buffer[offset] != (byte)0 ? Boolean.TRUE : Boolean.FALSE;
                        break;
                    case 2: //integer
                        Object value;
                        // The boxed type depends on the encoded size: Integer for up to 4 content
                        // bytes, Long for up to 8, and BigInteger beyond that.
                        if (tempLength <= 4) { //fits in an int
                            value = new Integer(ByteUtils.readInt(buffer, offset, tempLength));
                        }
                        else if (tempLength <= 8) { //fits in a long
                            value = new Long(ByteUtils.readLong(buffer, offset, tempLength));
                        }
                        else {
                            value = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + tempLength));
                        }
                        tlv.value = value;
                        break;
                    case 4: //octetstring
                        if (constructed) {
                            throw new UnsupportedOperationException("DER requires ASN.1 UNIVERSAL OCTET STRING values to use primitive encoding.");
                        }
                        tlv.value = Arrays.copyOfRange(buffer, offset, offset + tempLength);
                        break;
                    case 3: //bitstring
                        if (constructed) {
                            throw new UnsupportedOperationException("DER requires ASN.1 UNIVERSAL BIT STRING values to use primitive encoding.");
                        }
                        // The first content octet is the count of unused bits in the last octet.
                        // The remaining octets are the bit bytes, which BitString then masks.
                        tlv.value = new BitString(Arrays.copyOfRange(buffer, offset + 1, offset + tempLength), (byte)(buffer[offset] & 0xFF));
                        break;
                    case 5: //null
                        tlv.value = null;
                        break;
                    case 6: //objectidentifier
                        tlv.value = DerDecoder.parseOid(buffer, offset, tempLength);
                        break;
                    case 16: //sequence
                        tlv.value = DerDecoder.parseSequence(buffer, offset, tempLength);
                        break;
                    default:
                        throw new UnsupportedOperationException(String.format(Locale.ROOT, "ASN.1 tag class UNVERSIAL %d not implemented", tag));
                }
                break;
            case 2: //contexttype
                tag = ByteUtils.getBits(tlv.tag, 4, 5);
                byte[] values = Arrays.copyOfRange(buffer, offset, offset + tempLength);
                // A context-specific tag becomes an entry mapping the tag number to its content
                // decoded as one nested element, so [0] wrapping an INTEGER gives 0 -> Integer.
                tlv.value = new AbstractMap.SimpleEntry<Integer, Object>(new Integer(tag), DerDecoder.decode(values));
                break;
            default:
                throw new UnsupportedOperationException("Support for APPLICATION and PRIVATE class ASN.1 tags not implemented.");
        }

        return tlv;
    }

    private static ArrayList<Object> parseSequence(byte[] buffer, int offset, int length) {
        ArrayList<Object> values = new ArrayList<Object>();

        int l = length;
        int currentOffset = offset;

        // The loop subtracts each element's total length and stops when the content length is used
        // up.
        while (l > 0) {
            Tlv tlv = new Tlv();
            parseTlv(buffer, currentOffset, tlv);
            values.add(tlv.value);
            currentOffset += tlv.length;
            l -= tlv.length;
        }

        return values;
    }

    /**
     * An object identifier with an optional name. Equality and hashing use only the arcs.
     */
    public static final class Oid {

        /**
         * Guarded by its own lock. The first named Oid registered for an arc sequence fixes the
         * name that later instances with the same arcs inherit, even when they pass another name.
         */
        private static final ArrayList<Oid> registry = new ArrayList<>();

        public static final Oid ITU_T = new Oid("itu-t", 0);
        public static final Oid ISO = new Oid("iso", 1);
        public static final Oid JOINT_ISO_ITU_T = new Oid("joint-iso-itu-t", 2);

        public final int[] arcs;
        public final String name;

        public Oid(String name, int... arcs) {
            this.arcs = arcs;

            synchronized (registry) {
                for (Oid x : registry) {
                    // An unnamed instance picks up a registered name here, so new Oid(null, 1) is
                    // named iso.
                    if (Arrays.equals(x.arcs, arcs)) { //already registered
                        this.name = x.name;
                        return;
                    }
                }
                if (name != null && !name.isEmpty()) { //not registered yet
                    this.name = name;
                    registry.add(this);
                }
                else {
                    this.name = null;
                }
            }
        }

        @Override
        public final boolean equals(Object obj) {
            // An Oid is also equal to a String that matches its name regardless of case, so
            // ISO.equals("ISO") is true, although the reverse call on the String is not.
            if (obj instanceof Oid) {
                return Arrays.equals(arcs, ((Oid)obj).arcs);
            }
            else if (obj instanceof String &&
                    name != null && !name.isEmpty() &&
                    name.compareToIgnoreCase(obj.toString()) == 0) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(arcs);
        }

        @Override
        public final String toString() {
            if (name == null || name.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                sb.append(String.format(Locale.ROOT, "%d", arcs[0]));
                for (int i = 1; i < arcs.length; i++) {
                    sb.append(String.format(Locale.ROOT, ".%d", arcs[i]));
                }
                return sb.toString();
            }
            else {
                return name;
            }
        }
    }

    /**
     * BIT STRING content: the bytes plus the count of trailing pad bits in the last byte.
     */
    public static final class BitString {

        public final byte[] bytes;
        public final int unusedBits;

        public BitString(byte[] bytes, int unusedBits) {
            this.bytes = bytes;
            this.unusedBits = unusedBits;
            if (unusedBits > 0) {
                // Clears the unused low bits so that bit strings with the same meaningful bits
                // compare equal. For example, unusedBits 3 uses the mask 0xF8.
                bytes[bytes.length - 1] &= 0xFF & (-1 << unusedBits);
            }
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof BitString) {
                BitString bs = (BitString)obj;
                return bs.unusedBits == unusedBits && Arrays.equals(bytes, bs.bytes);
            }
            else if (obj instanceof byte[]) {
                return Arrays.equals(bytes, (byte[])obj);
            }
            else if (obj instanceof BigInteger) {
                return Arrays.equals(((BigInteger)obj).toByteArray(), bytes);
            }
            else if (obj instanceof Number) {
                if (bytes.length > 8) return false;
                int size = Math.min(bytes.length, 8);
                // Reads the bytes as one number and drops the unused low bits, so {0x05, 0x80}
                // with 7 unused bits gives 0x0580 >> 7 = 11.
                long compare = ByteUtils.getBitsLong(ByteUtils.readLong(bytes, 0, size), size * 8 - 1, size * 8 - unusedBits);
                return ((Number)obj).longValue() == compare;
            }
            else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(bytes) ^ unusedBits;
        }
    }

    /**
     * Holds one parsed element. length is the header plus content, in bytes.
     */
    public static final class Tlv {

        public int tag;
        public int length;
        public Object value;
    }
}
