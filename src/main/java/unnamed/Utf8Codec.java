package unnamed;

import java.nio.charset.Charset;
import java.util.Arrays;

/** UTF-8 encoding and decoding, also of fixed-length zero-padded fields. */
public final class Utf8Codec {
	public static final Charset UTF8 = Charset.forName("UTF-8");

	private Utf8Codec() { }

	public static byte[] encode(String text) {
		return text == null ? new byte[0] : text.getBytes(UTF8);
	}

	/** Writes text into a fixed-length field, truncated to it and padded with zeros. */
	public static void encode(String text, byte[] buffer, int offset, int length) {
		byte[] bytes = encode(text);
		int n = Math.min(bytes.length, length);
		System.arraycopy(bytes, 0, buffer, offset, n);
		Arrays.fill(buffer, offset + n, offset + length, (byte) 0);
	}

	public static String decode(byte[] bytes) {
		return bytes == null ? null : decode(bytes, 0, bytes.length);
	}

	/** Decodes a fixed-length field, which ends at its first zero byte. */
	public static String decode(byte[] bytes, int offset, int length) {
		int end = offset;
		while (end < offset + length && bytes[end] != 0)
			end++;
		return decodeRange(bytes, offset, end - offset);
	}

	/** Decodes exactly the given range. */
	public static String decodeRange(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, UTF8);
	}
}
