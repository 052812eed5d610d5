package unnamed;

/** Hex digits of bytes, lower case. */
public final class HexCodec
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] data, int offset, int size)
	{
		char[] text = new char[size * 2];

		for (int i = 0; i < size; i++)
		{
			text[2 * i] = DIGITS[(data[offset + i] >> 4) & 0x0F];
			text[2 * i + 1] = DIGITS[data[offset + i] & 0x0F];
		}

		return new String(text);
	}

	/** The value of a hex digit, or -1 when the character is none. */
	public static int hexValue(char c)
	{
		return Character.digit(c, 16);
	}
}
