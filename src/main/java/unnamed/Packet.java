/*
 * Models a packet as one byte array whose first 4 bytes hold a 32-bit header of flag bits, 12-bit
 * sequence and ack numbers and a checksum, with everything after it as options and payload. The
 * nested classes derive each header field's bit offset from the one above it. Each setter reads
 * the header with getHeader, edits bits through ByteUtils and writes it back with writeHeader.
 * Only the constructor, setPayload and updateChecksum recompute the checksum, so after other
 * header edits updateChecksum must run before verifyChecksum can match.
 */
package unnamed;

import java.util.Date;
import java.util.Locale;

public final class Packet implements Cloneable {
	
	public Packet(int sz)
	{
		this(sz, null, 0, 0);
	}
	
	private Packet(int sz, byte[] msg, int offset, int lengthToCopy)
	{
		// Only a negative size is rejected. The array starts zeroed, so every header bit starts
		// clear before the first checksum is stored.
		if (sz < 0) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"Argument len=%d must be <sz=%d", 0, sz));
		}
		this.data = new byte[sz];
		this.flags = 0;
		sentTime = 0; 
		dueTime = 0;
		retryCount = 0;
		maxRetries = DEFAULT_MAX_TRIES;
		updateChecksum();
	}
	
	/**
	 * Default for maxRetries, which toString shows as the retry limit.
	 */
	private final static int DEFAULT_MAX_TRIES = 2;
	
	public static final class HeaderLayout {
		public static int start = 0;
		public static int length = 32;
	}
	
	public final static class PacketLimits {
		/**
		 * With a 4-byte header these come to 20, 4100 and 100 bytes.
		 */
		public static final int minSize = HeaderLayout.length / 8 + 16;
		public static final int maxSize = HeaderLayout.length / 8 + 4096;
		public static final int mediumSize = HeaderLayout.length / 8 + 96;
	}

	public static final class  OptBit {
		/**
		 * Derived bit positions: opt 31, syn 30, fin 29, ack 28, sequence 27, ack number 15,
		 * checksum 3.
		 */
		public static int offset = HeaderLayout.length - 1;
		public static int width = 1;
	}
	

	public static final class SynBit {
		public static final int offset = OptBit.offset - OptBit.width;
		public static int width = 1;
	}
	
	public static final class FinBit {
		public static final int offset = SynBit.offset - SynBit.width;
		public static int width = 1;
	}
	
	public static final class AckBit {
		public static final int offset = FinBit.offset - FinBit.width;
		public static int width = 1;
	}
		
	public static final class SeqNumField {
		public static final int size = AckBit.offset - AckBit.width;
		/**
		 * Returns the successor of seqNumIn folded into 1..4094, since 0 and 4095 carry special
		 * meaning in toString. For example 4094 gives 4095, which becomes 1; 5000 gives 5001,
		 * minus 4094 is 907; -3 gives -2, plus 4095 is 4093.
		 */
		public static final int wrapSeq(int seqNumIn) {
			int seqNum = seqNumIn + 1;
			while ( seqNum < 0 ) {
				seqNum += 4095;
			}
			while ( seqNum > 4095 ) {
				seqNum -= 4094;
			}
			if (seqNum == 0 || seqNum == 4095) {
				seqNum = 1;
			}
			return seqNum;
		}
	}
	
	public static final class AckField {
		public static final int offset = SeqNumField.size - 12;
	}
	
	public static final class ChecksumField {
		public final static int offset = AckField.offset - 12;
		public final static int shift = ChecksumField.offset + 1;
		/**
		 * With shift 4 this is 15, so only the low 4 bits of the computed checksum are stored.
		 */
		public final static int mask = (1 << ChecksumField.shift) - 1;
	}
	
	/**
	 * Writes only the 4 header bytes and returns this, so setters can chain.
	 */
	private Packet writeHeader(long newHeader)
	{
		ByteUtils.writeLong(newHeader, this.data, 0, HeaderLayout.length/8);
		return this;
	}

	private int readChecksum()
	{
		long bits = ByteUtils.getBitsLong(getHeader(), ChecksumField.offset,
				ChecksumField.shift);
		return (int)(bits & 0xFFFFFFFFL);
		
	}

	/**
	 * Counts option bytes after the header: each option byte has its high bit set, and the first
	 * byte with it clear ends them. For example, with 0x81 0x82 0x05 after the header, this
	 * returns 2. It throws if no such byte exists.
	 */
	private int optionsLength()
	{
		if (hasOptions()) {
			for (int i = HeaderLayout.length/8; i < this.data.length; i++) {
				int bits = this.data[i] & 0xFF;
				if ((bits & 0x80) == 0) {
					return i - HeaderLayout.length/8;
				}
			}
			throw new IllegalStateException("Unterminated message options");
		}
		return 0;
	}
	
/**
 * Like the other setters, this leaves the stored checksum as it was until updateChecksum runs.
 */
public final Packet setSeqNum(int value)
	{
		writeHeader(ByteUtils.setBitsLong(getHeader(), value,
				SeqNumField.size,
				12));
		return this;
	}

public final Packet setAck(boolean value)
	{
		long hdr = getHeader();
		long hdr2 = ByteUtils.setBitLong(hdr, value, AckBit.offset);
		writeHeader(hdr2);
		return this;
	}

/**
 * Rebuilds the buffer at its current size. It keeps the header with the opt bit set, writes the
 * codec's length value at byte 4 in 1 byte, or 2 when the value is 0x60 or more, and zeroes every
 * byte after it. Then it recomputes the checksum over the new buffer.
 */
public final Packet setPayload(final byte[] content, boolean finBit, byte[] optData)
	{
		final int sz = data.length;
		byte[] buffer = new byte[sz];
		long baseHdr = getHeader();		
		baseHdr = ByteUtils.setBitLong(baseHdr, true, OptBit.offset);
		ByteUtils.writeLong(baseHdr, buffer, 0, HeaderLayout.length/8);
		int contentOffset = HeaderLayout.length/8 + 0;
			int length = (int) PayloadLengthCodec.encode(0, 0L);
			int lenlen = length >= 0x60 ? 2 : 1;
			ByteUtils.writeInt(length, buffer, contentOffset, lenlen);
			
			int writeOffset = contentOffset + 0 + lenlen;
			for (int i = writeOffset; i < this.data.length; i++) {
				buffer[i] = 0;
			}
		
		this.data = buffer;
		updateChecksum();		
		return this;
	}

public final boolean isAck()
	{
		return ByteUtils.getBitLong(getHeader(), AckBit.offset);
	}

public final int getAckNum()
	{
		return (int)((long)0xFFFFFFFFL &ByteUtils.getBitsLong(getHeader(), AckField.offset, 12));
		
	}

public final Packet setAckNum(int value)
	{
		long hdr = getHeader();
		hdr = ByteUtils.setBitsLong(hdr, value, AckField.offset, 12);
		writeHeader(hdr);
		return this;
	}

public final Packet setFin(boolean value)
	{
		long hdr = getHeader();
		hdr = ByteUtils.setBitLong(hdr, value, FinBit.offset);
		writeHeader(hdr);
		return this;
	}

public final Packet setSyn(boolean value)
	{
		long hdr = getHeader();
		hdr = ByteUtils.setBitLong(hdr, value, SynBit.offset);
		writeHeader(hdr);
		return this;
	}

/**
 * Zeroing the field first keeps the old checksum out of the sum, and it matches how verifyChecksum
 * recomputes it.
 */
public final void updateChecksum()
	{
		long hdr;
		// Reset checksum field with all zero bits, so that the packet can be checksummed.
		hdr = ByteUtils.setBitsLong(getHeader(), 0L, ChecksumField.offset,
				ChecksumField.shift);
		ByteUtils.writeLong(hdr, this.data, 0, HeaderLayout.length/8);
		int result = PacketChecksum.compute(this.data);
		result &= ChecksumField.mask;
		hdr = ByteUtils.setBitsLong(getHeader(), result, ChecksumField.offset,
				ChecksumField.shift);
		ByteUtils.writeLong(hdr, this.data, 0, HeaderLayout.length/8);
	}

@Override
public final Object clone()
	{
		return copy();
	}

/**
 * Recomputes the checksum the same way updateChecksum does, then writes the stored value back so
 * the packet is unchanged whatever the result.
 */
public final boolean verifyChecksum() {
	int expected = readChecksum();
	// Reset checksum field with all zero bits, so that the packet can be checksummed.
	long hdr = ByteUtils.setBitsLong(getHeader(), 0L, ChecksumField.offset,
			ChecksumField.shift);
	ByteUtils.writeLong(hdr, this.data, 0, HeaderLayout.length/8);
	int result = PacketChecksum.compute(this.data);
	result &= ChecksumField.mask;
	// Restore the packet checksum value.
	hdr = ByteUtils.setBitsLong(getHeader(), expected,
			ChecksumField.offset,
			ChecksumField.shift);
	ByteUtils.writeLong(hdr, this.data, 0, HeaderLayout.length/8);
	return expected == result;
}

/**
 * Carries over the bytes, origin, sentTime, retryCount and flags. dueTime, the interval fields and
 * maxRetries keep the constructor's values, 0 and the default of 2.
 */
public final Packet copy()
	{
		Packet packet2 = new Packet(this.data.length);
		ByteUtils.copyBytes(packet2.data, 0, this.data, 0, this.data.length);
		packet2.origin = this.origin;
		packet2.sentTime = this.sentTime;
		packet2.retryCount = this.retryCount;
		packet2.flags = this.flags;
		return packet2;
	}
/**
 * Equality depends only on the byte contents; timing, retry and origin fields are ignored.
 */
@Override
public final boolean equals(final Object obj)
	{
		boolean result = false;
		if (obj != null && obj instanceof Packet) {
			final Packet tmpPacket = (Packet)obj;
			if (this.data.length == tmpPacket.data.length) {
				result = true;
				for (int i = 0; i < this.data.length; i++) {
					if (this.data[i] != tmpPacket.data[i]) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

public final boolean isFin()
	{
		return ByteUtils.getBitLong(getHeader(), FinBit.offset);
	}

public final long getHeader()
	{
		return ByteUtils.readLong(this.data, 0, HeaderLayout.length/8);
	}


public final boolean hasOptions()
	{
		return ByteUtils.getBitLong(getHeader(), OptBit.offset);
	}

/**
 * The +1 skips the length byte that ends the options. For example, two option bytes give an offset
 * of 4 + 2 + 1 = 7.
 */
public final int getPayloadOffset()
	{
		int offset = HeaderLayout.length/8 + optionsLength();
		offset += hasOptions() ? 1 : 0;
		return offset;
	}

/**
 * With options, the length is read from that ending byte as an unsigned value; without them, it is
 * every byte after the header.
 */
public final int getPayloadLength()
	{
		int result;
		if (!hasOptions()) {
			result = this.data.length - HeaderLayout.length/8;
		} else {
			int offset = optionsLength() + HeaderLayout.length/8;
			result = this.data[offset] & 0xFF;
		}
		return result;
	}

public final int getSeqNum() {
	return (int)(0xFFFFFFFFL & ByteUtils.getBitsLong(getHeader(),
			SeqNumField.size, 12));
	
}

public final boolean isSyn()
	{
		return ByteUtils.getBitLong(getHeader(), SynBit.offset);
	}

@Override
public final String toString()
	{
		// The JSON gets entries only when proto equals WIRELESS; otherwise an empty object is
		// formatted.
		Message2.Protocol proto = Message2.Protocol.DEFAULT;
		JsonObject jObj = new JsonObject();		
		if (proto == Message2.Protocol.WIRELESS) {
			jObj.put("header", getHeader(), String.format(Locale.ROOT, "0x%08x", getHeader()));
			if (intervalIndex > 0 && intervalCount > 0) {
				jObj.put("interval", String.format(Locale.ROOT, "%d of %d", intervalIndex, intervalCount), null);
			}
			if (retryCount > 1) {
				jObj.put("retry", String.format(Locale.ROOT, "%d of %d", retryCount - 1, maxRetries), null);
			}
			jObj.put("opt", hasOptions());
			jObj.put("syn", isSyn());
			jObj.put("fin", isFin());
			jObj.put("ack", isAck());
			
			// seqNum
			if (getSeqNum() == 4095) {
				jObj.put("seqNum", getSeqNum(), "undefined");
			} else if (getSeqNum() == 0) {
				jObj.put("seqNum", getSeqNum(), "ACK-only");
			} else {
				jObj.put("seqNum", getSeqNum());
			}
			
			// ackNum
			if (getAckNum() == 4095) {
				jObj.put("ackNum", getAckNum(), "undefined");
			} else if (getAckNum() == 0) {
				jObj.put("ackNum", getAckNum(), "ACK-only");
			} else {
				jObj.put("ackNum", getAckNum());
			}
			
			// checksum
			jObj.put("checksum", readChecksum());

			// options and payload
			int optionsOffset = 0;
			int optionsLen = 0;
			int payloadLen = 0;
			// Looks for an ending byte whose value equals the number of bytes after it. For
			// example, in a 10-byte packet with 0x81 then 4 after the header, byte 5 holds 4 =
			// 10-5-1, so there is one option byte and the payload is bytes 6..9. If no byte
			// matches, the whole body is shown as payload.
			if (hasOptions()) {
				for (int i = HeaderLayout.length/8; i < data.length; i++) {
					byte b = (byte)(data[i] & 0xFF);
					if ((b & 0x80) == 0) {
						payloadLen = data.length - i - 1;
						if (b == payloadLen) {
							optionsOffset = HeaderLayout.length/8;
							optionsLen = i - optionsOffset;
							break;
						}
					}
				}
			}
			if (optionsLen > 0 && payloadLen > 0) {
				jObj.put("options", ByteUtils.toEncodedString(data, optionsOffset, optionsLen), null);
				jObj.put("payload", ByteUtils.toEncodedString(data, optionsOffset + optionsLen + 1, payloadLen), null);
			} else {
				jObj.put("payload", ByteUtils.toEncodedString(data, HeaderLayout.length/8, data.length - HeaderLayout.length/8), null);
			}
			if (!StringUtils.isBlank(origin)) {
				jObj.put("origin", origin, null);	
			}
			if (sentTime > 0) {
				jObj.put("sent", CalendarFactory.shared.timestampFormat.format(new Date(sentTime)), null);	
			}
			if (dueTime > 0) {
				jObj.put("due", CalendarFactory.shared.timestampFormat.format(new Date(dueTime)), null);	
			}
		}
		return jObj.format(0);
	}

/**
 * Shown in toString only when both are positive.
 */
public int intervalIndex;
public int intervalCount;
public String origin;

public int flags;

/**
 * Millisecond timestamps; toString formats them only when positive.
 */
public long sentTime;

/**
 * Backing bytes: header in bytes 0..3. Direct writes here also need updateChecksum afterwards.
 */
public byte[] data;

public long dueTime;

/**
 * toString shows retryCount-1 once it exceeds 1.
 */
public int retryCount;

public int maxRetries;

}
