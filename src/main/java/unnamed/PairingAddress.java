/*
 * Parses and holds a pairing address of one of four kinds: a 6-byte EUI (proto 0), an IPv4 address
 * with a port (proto 1), an 8-byte namespaced tag (proto 2), or a short id with its URL prefix
 * (proto 3). The string constructor tries bare forms first, then the known URL prefixes, then any
 * http/https URL ending in an 8-digit id, and throws if none fits. Identifiers carry proto in bits
 * 48..51 of a long: decode unpacks such a long into addrBytes and port, and toLong packs them back
 * for toIdentifierString and toString. setAddress checks byte lengths for proto 0..2, while proto
 * 3 is set only through tag.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PairingAddress implements Cloneable, Comparable
{
    /**
     * Null or 6, 4 or 8 bytes for proto 0, 1 or 2; every constructor here leaves it null for proto
     * 3.
     */
    public byte[] addrBytes;
    /**
     * Non-zero only for proto 1, because setAddress and decode clear it for every other proto.
     */
    public int port;
    public int proto;
    /**
     * Extra object carried along; clone copies it, but compareAddresses and hashCode ignore it.
     */
    public Object payload;
    /**
     * Set only for proto 3, and then compared after address and port.
     */
    public PairingTag tag;
    
    private static Pattern PORT_PATTERN;
    
    /**
     * Wraps a 64-bit proto-2 identifier so that it can be hashed and printed by namespace.
     */
    public static final class TagId
    {
        public final long value;
        
        private TagId(final long value) {
            super();
            this.value = value;
        }
        
        @Override
        public final boolean equals(final Object o) {
            return o instanceof TagId && this.value == ((TagId)o).value;
        }
        
        @Override
        public final int hashCode() {
            // Since & binds tighter than ^, this is the low 31 bits of value XORed with the
            // namespace byte in bits 32..39.
            return (int)(0x7FFFFFFFL & this.value ^ (this.value >> 32 & 0xFFL));
        }
        
        @Override
        public final String toString() {
            // Prints the namespace name and the low 40 bits of the value, for example "name#5"
            // when those bits hold 5.
            return String.format(Locale.ROOT, "%s#%d", TagNamespace.lookup(this.value).name, this.value & 0xFFFFFFFFFFL);
        }
        
        public static final class TagNamespace
        {
            /**
             * Shared list of registered namespaces; lookup reads it only while holding its
             * monitor.
             */
            private static ArrayList<TagNamespace> registry;
            private static AtomicInteger nextId;
            private int namespaceId;
            public String name;
            
            /**
             * Finds the namespace whose id equals bits 32..39 of n by a linear scan, returning
             * null if none is registered.
             */
            private static TagNamespace lookup(final long n) {
                final int n2 = (int)(n >> 32 & 0xFFL);
                synchronized (TagNamespace.registry) {
                    for (final TagNamespace tagNamespace : TagNamespace.registry) {
                        if (tagNamespace.namespaceId == n2) {
                            return tagNamespace;
                        }
                    }
                    return null;
                }
            }
            
            @Override
            public final boolean equals(final Object o) {
                return o instanceof TagNamespace && this.namespaceId == ((TagNamespace)o).namespaceId;
            }
            
            @Override
            public final int hashCode() {
                return this.namespaceId;
            }
            
            @Override
            public final String toString() {
                return String.format(Locale.ROOT, "%s=0x%x", this.name, this.namespaceId);
            }
            
            static {
                TagNamespace.nextId = new AtomicInteger();
                TagNamespace.registry = new ArrayList<TagNamespace>();
            }
        }
    }
    
    /**
     * One scheme, host and path triple; toString joins them into the literal prefix that the
     * string constructor matches.
     */
    public static final class PairingUrlPrefix
    {
        public final String scheme;
        public final String host;
        public final String path;
        
        public PairingUrlPrefix(final String s, final String s2, final String path) {
            super();
            // Scheme and host are lowercased so that the constructor can match them against the
            // lowercased input; path keeps its case.
            this.scheme = s.toLowerCase(Locale.ROOT);
            this.host = s2.toLowerCase(Locale.ROOT);
            this.path = path;
        }
        
        @Override
        public final boolean equals(final Object o) {
            return o != null && o instanceof PairingUrlPrefix && this.scheme.equals(((PairingUrlPrefix)o).scheme) && this.host.equals(((PairingUrlPrefix)o).host) && this.path.equals(((PairingUrlPrefix)o).path);
        }
        
        @Override
        public final int hashCode() {
            return this.scheme.hashCode() ^ this.host.hashCode() ^ this.path.hashCode();
        }
        
        @Override
        public final String toString() {
            return this.scheme + "://" + this.host + this.path;
        }
    }
    
    /**
     * Short id, below 2^34, with the URL prefix it was read from; it is the whole content of a
     * proto-3 address.
     */
    public static final class PairingTag implements Comparable
    {
        public final long id;
        public final String prefix;
        
        public PairingTag(final long id) {
            super();
            this.id = id;
            // Default prefix used when the id was given without a URL.
            this.prefix = "https://short-link.example/";
        }
        
        public PairingTag(final long id, final String prefix) {
            super();
            this.id = id;
            this.prefix = prefix;
        }
        
        /**
         * Orders by id, then by prefix through Comparators.ignoreCase; a null argument sorts after
         * this tag.
         */
        public final int compareTags(final PairingTag pairingTag) {
            if (pairingTag == null || this.id < pairingTag.id) {
                return -1;
            }
            if (this.id > pairingTag.id) {
                return 1;
            }
            return Comparators.ignoreCase.compare(this.prefix, pairingTag.prefix);
        }
        
        @Override
        public final int compareTo(final Object o) {
            return this.compareTags((PairingTag)o);
        }
        
        @Override
        public final boolean equals(final Object o) {
            return o instanceof PairingTag && this.compareTags((PairingTag)o) == 0;
        }
        
        @Override
        public final int hashCode() {
            // Hashes only the low 31 bits of id, so tags that differ just in prefix share a hash.
            return (int)(0x7FFFFFFFL & this.id);
        }
        
        @Override
        public final String toString() {
            // The id is written back through IdentifierParser.format with a width of 34 bits, the
            // same range the parser accepts for tags.
            return String.format(Locale.ROOT, "%s%s", this.prefix, IdentifierParser.format(this.id, 34));
        }
    }
    
    /**
     * Prefixes tried in array order; entry 0 is also the prefix that toString writes for addresses
     * without a tag.
     */
    public static final PairingUrlPrefix[] KNOWN_PREFIXES;
    
    public PairingAddress() {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
    }
    
    /**
     * Accepts, in this order, a bare EUI, a bare 8-digit tag id, "host:port", or a bare 10- or
     * 13-digit identifier; then a known URL prefix followed by an identifier; then any http/https
     * URL whose last path segment is an 8-digit id.
     */
    public PairingAddress(final String s) {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
        // Bare forms are tried only when the input has no scheme separator; a URL goes straight to
        // prefix matching.
        if (s.indexOf("://") == -1) {
            try {
                final AddressCodec parse = AddressCodec.parse(s);
                if (parse.isValid()) {
                    this.setAddress(parse.bytes, 0, 0);
                    return;
                }
            }
            catch (Exception parseResult) {}
            try {
                final IdentifierParser.Result parse2 = IdentifierParser.parse(s);
                // An 8-digit id in the open range 0 to 2^34 becomes a tag with the default prefix.
                if (parse2.valid && parse2.value > 0L && parse2.value < 17179869184L && parse2.digits == 8) {
                    this.proto = 3;
                    this.tag = new PairingTag(parse2.value);
                    return;
                }
            }
            catch (Exception parseResult) {}
            final Matcher matcher = PairingAddress.PORT_PATTERN.matcher(s);
            if (matcher.matches()) {
                String substring = matcher.group(1);
                String substring2 = matcher.group(2);
                // More than five digits cannot be a port from 1 to 65535, so such input skips the
                // parse.
                if (substring2.length() <= 5) {
                    int int1 = -1;
                    try {
                        int1 = Integer.parseInt(substring2);
                    }
                    catch (Exception parseResult) {
                        int1 = -1;
                    }
                    if (int1 > 0 && int1 <= 65535) {
                        InetAddress byName = null;
                        try {
                            // getByName accepts a literal IP address or a host name, and for a
                            // host name it performs a name lookup.
                            byName = Inet4Address.getByName(substring);
                        }
                        catch (Exception ex) {}
                        if (byName != null) {
                            this.setAddress(byName.getAddress(), int1, 1);
                            return;
                        }
                    }
                }
            }
            // Unlike the earlier tries, this parse is not wrapped, so an exception from it reaches
            // the caller.
            final IdentifierParser.Result parse3 = IdentifierParser.parse(s);
            // The identifier must use every character; 10 digits are read as a 48-bit identifier
            // and any other length as 53-bit.
            if (parse3.valid && parse3.digits == s.length()) {
                this.decode(parse3.value, (parse3.digits == 10) ? 48 : 53);
                return;
            }
        }
        final String lowerCase = s.toLowerCase(Locale.ROOT);
        // A prefix whose remainder does not normalize to 10 or 13 characters does not end the
        // loop, so a later and shorter prefix for the same host can still match.
        for (PairingUrlPrefix pairingUrlPrefix : KNOWN_PREFIXES) {
            final String string = pairingUrlPrefix.toString();
            if (lowerCase.startsWith(string)) {
                final String normalize = IdentifierParser.normalize(s.substring(string.length()));
                if (!StringUtils.isBlank(normalize) && (normalize.length() == 10 || normalize.length() == 13)) {
                    this.decode(IdentifierParser.toValue(normalize), (normalize.length() == 10) ? 48 : 53);
                    return;
                }
            }
        }
        try {
            final URI create = URI.create(lowerCase);
            // Only http and https URLs with a host are considered; URI.create throws on malformed
            // input, and that exception is caught below.
            if (!StringUtils.isBlank(create.getScheme()) && (create.getScheme().equals("http") || create.getScheme().equals("https")) && !StringUtils.isBlank(create.getHost())) {
                // Position of the last '/' (char 47); the text after it must be an 8-digit id, and
                // the text up to and including it becomes the tag prefix.
                final int lastIndex = lowerCase.lastIndexOf(47);
                if (lastIndex > 0) {
                    final String substring3 = lowerCase.substring(1 + lastIndex);
                    final IdentifierParser.Result parse4 = IdentifierParser.parse(substring3);
                    if (parse4.valid && parse4.value > 0L && parse4.value < 17179869184L && parse4.digits == 8) {
                        this.proto = 3;
                        this.tag = new PairingTag(parse4.value, lowerCase.substring(0, 1 + lastIndex));
                        return;
                    }
                }
            }
        }
        catch (Exception ex2) {}
        // Reached when every form above fails, including input that has "://" but matches no
        // prefix.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument pairingURL=\"%s\" is not a pairing URL in one of the allowed formats", s));
    }
    
    /**
     * Builds an IPv4 address; a null inetAddress leaves addrBytes null but still stores the port.
     */
    public PairingAddress(final InetAddress inetAddress, final int n, final int n2) {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
        if (inetAddress != null && !(inetAddress instanceof Inet4Address)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument inet[class=%s]=%s must be an instance of Inet4Address", inetAddress.getClass().toString(), inetAddress.toString()));
        }
        if (n2 != 1) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument proto=%d must == 1 (IPv4)", n2));
        }
        byte[] addrBytes = null;
        if (inetAddress != null) {
            addrBytes = inetAddress.getAddress();
        }
        this.setAddress(addrBytes, n, n2);
    }
    
    /**
     * Anything that is not an InetSocketAddress becomes a null address with port 0.
     */
    public PairingAddress(final SocketAddress socketAddress, final int n) {
        this((socketAddress != null && socketAddress instanceof InetSocketAddress) ? ((InetSocketAddress)socketAddress).getAddress() : null, (socketAddress != null && socketAddress instanceof InetSocketAddress) ? ((InetSocketAddress)socketAddress).getPort() : 0, 1);
    }
    
    /**
     * Copies the codec bytes as an EUI without the length check in setAddress; an invalid or null
     * codec leaves addrBytes null.
     */
    public PairingAddress(final AddressCodec addressCodec) {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
        if (addressCodec != null && addressCodec.isValid()) {
            this.addrBytes = addressCodec.bytes.clone();
        }
        else {
            this.addrBytes = null;
        }
        this.proto = 0;
        this.port = 0;
        this.payload = null;
    }
    
    /**
     * Used by clone so that a proto-3 copy shares the same PairingTag, whose fields are final.
     */
    private PairingAddress(final PairingTag tag) {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
        this.tag = tag;
        this.proto = 3;
    }
    
    private PairingAddress(final byte[] array, final int n, final int n2) {
        super();
        this.addrBytes = null;
        this.port = 0;
        this.proto = 0;
        this.payload = null;
        this.tag = null;
        this.setAddress(array, n, n2);
    }
    
    /**
     * Compares proto only when both sides are non-zero, then the address bytes as unsigned values,
     * then port, then tag; a proto-0 address is therefore not ordered against other protos by
     * proto alone.
     */
    private int compareAddresses(final PairingAddress pairingAddress) {
        if (this.proto != 0 && pairingAddress != null && pairingAddress.proto != 0 && this.proto < pairingAddress.proto) {
            return -1;
        }
        if (this.proto != 0 && pairingAddress != null && pairingAddress.proto != 0 && this.proto > pairingAddress.proto) {
            return 1;
        }
        if (this.addrBytes != null && pairingAddress != null && pairingAddress.addrBytes != null && this.addrBytes.length == pairingAddress.addrBytes.length) {
            for (int i = 0; i < this.addrBytes.length; ++i) {
                if ((this.addrBytes[i] & 0xFF) < (pairingAddress.addrBytes[i] & 0xFF)) {
                    return -1;
                }
                if ((this.addrBytes[i] & 0xFF) > (pairingAddress.addrBytes[i] & 0xFF)) {
                    return 1;
                }
            }
        }
        else {
            // With lengths that differ, the shorter array sorts first, and a non-null array sorts
            // before a null one.
            if (this.addrBytes != null && pairingAddress != null && pairingAddress.addrBytes != null && this.addrBytes.length < pairingAddress.addrBytes.length) {
                return -1;
            }
            if (this.addrBytes != null && pairingAddress != null && pairingAddress.addrBytes != null && this.addrBytes.length > pairingAddress.addrBytes.length) {
                return 1;
            }
            if (this.addrBytes != null && (pairingAddress == null || pairingAddress.addrBytes == null)) {
                return -1;
            }
            if (this.addrBytes == null && pairingAddress != null && pairingAddress.addrBytes != null) {
                return 1;
            }
            // A null other address sorts after this one, which also makes equals(null) false.
            if (pairingAddress == null) {
                return -1;
            }
        }
        if (this.port < pairingAddress.port) {
            return -1;
        }
        if (this.port > pairingAddress.port) {
            return 1;
        }
        // If this tag is null the result is 0 here, even when the other address has a tag.
        if (this.tag != null) {
            return this.tag.compareTags(pairingAddress.tag);
        }
        return 0;
    }
    
    /**
     * Unpacks a packed identifier n into proto, addrBytes and port; width n2 is 48 or 53 and is
     * used only to reject an EUI read from a 53-bit form.
     */
    private void decode(final long n, final int n2) {
        // bits 48..51 of the identifier carry the protocol
        switch ((int)(n >> 48 & 0xFL)) {
            case 0: {
                if (n2 == 53) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded EUI-type identifier=0x%x was encoded with a 53-bit identifier, but should have been encoded with a 48-bit identifier", n));
                }
                this.proto = 0;
                break;
            }
            case 1: {
                this.proto = 1;
                break;
            }
            case 2: {
                this.proto = 2;
                break;
            }
            default: {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded identifier=0x%x does not have a valid proto specification", n));
            }
        }
        // An EUI keeps the low 48 bits of n, and these rules reject values that equal or start
        // with the listed patterns.
        if (this.proto == 0) {
            // all-zero, all-ones and reserved prefixes are not accepted as an EUI
            if (n != 0L && n != 281474976710655L && n != -1L && (~0xFFFFFFL & n) != 1577058304L && (~0xFFFFFFL & n) != 1101088686080L && (~0xFFFFFFFFL & n) != 56294136348672L && (~0xFFFFFFFFFFL & n) != 144218542168866816L && (~0xFFFFFFFFFFL & n) != 216276136206794752L) {
                this.addrBytes = new byte[6];
                this.port = 0;
                ByteUtils.writeLong(0xFFFFFFFFFFFFL & n, this.addrBytes, 0, 6);
                return;
            }
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded EUI identifier=0x%x is not a valid EUI", n));
        }
        else if (this.proto == 2) {
            // A tag identifier is stored as all 64 bits, proto nibble included, and is accepted
            // only if its namespace byte is registered.
            if (TagId.TagNamespace.lookup(n) != null) {
                this.addrBytes = new byte[8];
                this.port = 0;
                ByteUtils.writeLong(n, this.addrBytes, 0, this.addrBytes.length);
                return;
            }
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded TAG identifier=0x%x references an undefined namespace", n));
        }
        else {
            // For IPv4, bits 16..47 are the address and bits 0..15 the port: n =
            // 0x1_0A00_0001_0050 gives address value 0x0A000001 and port 0x50 = 80.
            this.addrBytes = new byte[4];
            ByteUtils.writeLong(n >> 16 & 0xFFFFFFFFL, this.addrBytes, 0, 4);
            this.port = (int)(0xFFFFL & n);
        }
    }
    
    /**
     * Reverses decode: a tag gives its id, a proto-2 address gives its 8 bytes as is, and other
     * addresses give proto shifted to bit 48 ORed with 6 bytes.
     */
    private long toLong() {
        long long1;
        if (this.tag != null) {
            long1 = this.tag.id;
        }
        else if (this.addrBytes == null) {
            long1 = 0L;
        }
        else {
            byte[] array = this.addrBytes;
            // IPv4 is widened to 6 bytes, 4 address bytes followed by the 16-bit port, so it has
            // the same layout that decode splits apart.
            if (this.proto == 1) {
                array = new byte[6];
                ByteUtils.copyBytes(array, 0, this.addrBytes, 0, 4);
                ByteUtils.writeInt(this.port & 0xFFFF, array, 4, 2);
            }
            if (this.proto == 2) {
                long1 = ByteUtils.readLong(array, 0, 8);
            }
            else {
                long1 = (((long)this.proto & 0xFL) << 48 | ByteUtils.readLong(array, 0, 6));
            }
        }
        return long1;
    }
    
    /**
     * Common check for proto 0..2 only; proto 3 is rejected here and is set directly through tag.
     */
    private void setAddress(final byte[] array, final int n, final int proto) {
        if (proto != 0 && proto != 1 && proto != 2) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument proto=%d must == 0|1|2 (EUI|IPv4|TAG)", proto));
        }
        if (array != null && array.length > 0 && array.length != 4 && array.length != 6 && array.length != 8) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument addrBytes[length=%d] must be null or have a length == 0|4|6|8 bytes", array.length));
        }
        if (proto == 0 && array != null && array.length != 6) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 6 bytes when proto == 0 (EUI)");
        }
        if (proto == 1 && array != null && array.length != 4) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 4 bytes when proto == 1 (IPv4)");
        }
        if (proto == 2 && array != null && array.length != 8) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 8 bytes when proto == 2 (TAG)");
        }
        // An empty array is stored as null, and a non-empty one is copied so that the caller's
        // array cannot change this address.
        this.addrBytes = ((array != null && array.length > 0) ? Arrays.copyOf(array, array.length) : null);
        if (proto == 1) {
            this.port = n;
        }
        else {
            this.port = 0;
        }
        this.proto = proto;
    }
    
    /**
     * Only an EUI converts; any other proto returns null.
     */
    public final AddressCodec toEui() {
        return (this.proto == 0) ? new AddressCodec(this.toLong()) : null;
    }
    
    /**
     * Tags are written as 34-bit ids, EUIs as 48-bit identifiers, and IPv4 and namespaced tags as
     * 53-bit identifiers, the widths that the parser tells apart by 8, 10 or 13 digits.
     */
    public final String toIdentifierString() {
        if (this.tag != null) {
            return IdentifierParser.format(this.tag.id, 34);
        }
        return IdentifierParser.format(this.toLong(), (this.proto == 0) ? 48 : 53);
    }
    
    /**
     * Returns null when there are no bytes and throws for any length other than 4, so EUI and
     * namespaced-tag addresses cannot be printed this way.
     */
    public final String toIpString() {
        if (this.addrBytes == null || this.addrBytes.length == 0) {
            return null;
        }
        if (this.addrBytes.length != 4) {
            throw new IllegalStateException("Can't convert this pairing URL to InetAddress");
        }
        return String.format(Locale.ROOT, "%d.%d.%d.%d", ByteUtils.readInt(this.addrBytes, 0, 1), ByteUtils.readInt(this.addrBytes, 1, 1), ByteUtils.readInt(this.addrBytes, 2, 1), ByteUtils.readInt(this.addrBytes, 3, 1));
    }
    
    @Override
    public final Object clone() {
        PairingAddress pairingAddress;
        if (this.proto == 3) {
            pairingAddress = new PairingAddress(this.tag);
        }
        else {
            pairingAddress = new PairingAddress(this.addrBytes, this.port, this.proto);
        }
        // Only a public clone method is found by getMethod; without one, or when the call fails,
        // the copy shares the same payload object.
        if (this.payload != null) {
            try {
                pairingAddress.payload = this.payload.getClass().getMethod("clone", (Class<?>[])new Class[0]).invoke(this.payload, new Object[0]);
            }
            catch (Exception ex) {
                pairingAddress.payload = this.payload;
            }
        }
        return pairingAddress;
    }
    
    @Override
    public final int compareTo(final Object o) {
        return this.compareAddresses((PairingAddress)o);
    }
    
    /**
     * Returns null when there are no address bytes and throws for 6- or 8-byte addresses; a
     * failure inside getByAddress is printed and gives null.
     */
    public final Inet4Address toInetAddress() {
        Inet4Address byAddress = null;
        if (this.addrBytes == null || this.addrBytes.length == 0) {
            byAddress = null;
        }
        else {
            if (this.addrBytes.length != 4) {
                throw new IllegalStateException("Can't convert this pairing URL to InetAddress");
            }
            try {
                byAddress = (Inet4Address)Inet4Address.getByAddress(this.addrBytes);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return byAddress;
    }
    
    /**
     * Null whenever toInetAddress is null; otherwise pairs the address with the stored port.
     */
    public final InetSocketAddress toSocketAddress() {
        InetSocketAddress inetSocketAddress = null;
        final Inet4Address inetAddress = this.toInetAddress();
        if (inetAddress != null) {
            try {
                inetSocketAddress = new InetSocketAddress(inetAddress, this.port);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return inetSocketAddress;
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Equality is compareAddresses returning 0, so payload does not count.
        return this.compareAddresses((o != null && o instanceof PairingAddress) ? ((PairingAddress)o) : null) == 0;
    }
    
    @Override
    public final int hashCode() {
        // A namespaced tag hashes through TagId from its packed 64-bit value.
        if (this.proto == 2) {
            final TagId tagId = (this.proto == 2) ? new TagId(this.toLong()) : null;
            return (tagId != null) ? tagId.hashCode() : 0;
        }
        if (this.proto == 3) {
            return this.tag.hashCode();
        }
        // Starts from the port, XORed with a constant for IPv4; for example, port 0x50 and first
        // byte 0x01 give 0x5001 after one step.
        int n = this.port ^ ((this.proto == 1) ? 305419896 : 0);
        if (this.addrBytes != null && this.addrBytes.length > 0) {
            for (int i = 0; i < this.addrBytes.length; ++i) {
                // rotate left by one byte and mix the next address byte into the low byte
                n = ((n >> 24 & 0xFF) ^ (this.addrBytes[i] & 0xFF)) | (n << 8 & 0xFFFFFF00);
            }
        }
        // Clears the sign bit so that the hash is never negative.
        return 0x7FFFFFFF & n;
    }
    
    @Override
    public final String toString() {
        // Addresses without a tag use the first known prefix; a tag keeps the prefix it was parsed
        // with.
        final PairingUrlPrefix pairingUrlPrefix = PairingAddress.KNOWN_PREFIXES[0];
        return String.format(Locale.ROOT, "%s%s", (this.tag != null) ? this.tag.prefix : pairingUrlPrefix.toString(), this.toIdentifierString());
    }
    
    static {
        PairingAddress.PORT_PATTERN = Pattern.compile("(.+)\\:(\\d+)");
        // Order matters: the constructor takes the first prefix that matches and yields a valid
        // identifier, and toString always uses entry 0.
        KNOWN_PREFIXES = new PairingUrlPrefix[] { new PairingUrlPrefix("https", "kappboard.com", "/board/"), new PairingUrlPrefix("http", "kappboard.com", "/board/"), new PairingUrlPrefix("https", "pair-one.example", "/board/"), new PairingUrlPrefix("https", "pair-one.example", "/"), new PairingUrlPrefix("http", "pair-one.example", "/"), new PairingUrlPrefix("http", "pair-one.example", "/board/"), new PairingUrlPrefix("https", "pair-two.example", "/board/"), new PairingUrlPrefix("http", "pair-two.example", "/board/"), new PairingUrlPrefix("https", "mirror-three.example", "/"), new PairingUrlPrefix("http", "mirror-three.example", "/") };
    }
}
