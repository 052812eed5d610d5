package unnamed;

import java.util.Arrays;
import java.util.Locale;

/** An EUI-48 hardware address (Bluetooth address, Wi-Fi MAC): six bytes, written as "aa:bb:cc:dd:ee:ff". */
public final class AddressCodec
{
	public final byte[] bytes;

	public AddressCodec(byte[] bytes)
	{
		this(bytes, 0, bytes.length);
	}

	public AddressCodec(byte[] source, int offset, int length)
	{
		this.bytes = Arrays.copyOfRange(source, offset, offset + length);
	}

	public AddressCodec(long value)
	{
		this.bytes = new byte[6];
		ByteUtils.writeLong(value, this.bytes, 0, 6);
	}

	/** Reads six hex bytes, separated by ':' or '-' or not at all. */
	public static AddressCodec parse(String text)
	{
		String trimmed = text.trim();

		if (!trimmed.matches("[0-9a-fA-F]{2}([:-]?[0-9a-fA-F]{2}){5}"))
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument text=\"%s\" is not an EUI-48 address", text));

		return new AddressCodec(Long.parseLong(trimmed.replaceAll("[:-]", ""), 16));
	}

	/** Reads a board identifier (see {@link IdentifierParser}); null when the text is none. */
	public static AddressCodec decode(String identifier)
	{
		IdentifierParser.Result result = IdentifierParser.parse(identifier);
		return result.valid ? new AddressCodec(result.value) : null;
	}

	public final boolean isValid()
	{
		return (this.bytes.length == 6) && !ByteUtils.isZero(this.bytes, 0, 6);
	}

	public final long toLong()
	{
		return ByteUtils.readLong(this.bytes, 0, this.bytes.length);
	}

	@Override
	public final boolean equals(Object other)
	{
		return (other instanceof AddressCodec) && Arrays.equals(this.bytes, ((AddressCodec) other).bytes);
	}

	@Override
	public final int hashCode()
	{
		return Arrays.hashCode(this.bytes);
	}

	@Override
	public final String toString()
	{
		StringBuilder text = new StringBuilder();

		for (byte b : this.bytes)
			text.append(text.length() > 0 ? ":" : "").append(String.format(Locale.ROOT, "%02x", b & 0xFF));

		return text.toString();
	}
}
