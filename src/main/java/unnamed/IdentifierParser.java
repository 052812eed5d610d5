package unnamed;

import java.util.Locale;

/**
 * Board identifiers as text: the value in base 32 (digits and letters without I, L, O and U; I and L read as 1,
 * O as 0, case and dashes ignored), 8 characters for a pairing tag (34 bits), 10 for a 48-bit address, 13 for a
 * 53-bit one.
 */
public final class IdentifierParser
{
	private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	public static final class Result
	{
		public final boolean valid;
		public final long value;
		public final int digits;

		Result(boolean valid, long value, int digits)
		{
			this.valid = valid;
			this.value = value;
			this.digits = digits;
		}
	}

	public static String normalize(String text)
	{
		return text.trim().toUpperCase(Locale.ROOT).replace("-", "").replace('I', '1').replace('L', '1').replace('O', '0');
	}

	public static Result parse(String text)
	{
		String digits = normalize(text);
		boolean valid = (digits.length() > 0) && (digits.length() <= 13);

		for (int i = 0; valid && (i < digits.length()); i++)
			valid = ALPHABET.indexOf(digits.charAt(i)) >= 0;

		valid = valid && ((digits.length() < 13) || (ALPHABET.indexOf(digits.charAt(0)) < 16));
		return new Result(valid, valid ? toValue(digits) : 0L, digits.length());
	}

	public static long toValue(String digits)
	{
		long value = 0L;

		for (int i = 0; i < digits.length(); i++)
			value = (value << 5) | ALPHABET.indexOf(digits.charAt(i));

		return value;
	}

	public static String format(long value, int bits)
	{
		char[] text = new char[(bits <= 40) ? 8 : ((bits <= 50) ? 10 : 13)];

		for (int i = text.length - 1; i >= 0; i--, value >>>= 5)
			text[i] = ALPHABET.charAt((int) (value & 0x1F));

		return new String(text);
	}

	public static String toHexString(long value, int bits)
	{
		return String.format(Locale.ROOT, "%0" + (bits / 4) + "x", value);
	}
}
