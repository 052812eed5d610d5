package unnamed;

/** The 4-bit checksum in the packet header: CRC-4/ITU (x^4 + x + 1, reflected) over every byte of the packet. */
public final class PacketChecksum
{
	public static int compute(byte[] data)
	{
		int crc = 0;

		for (byte b : data)
		{
			crc ^= b & 0xFF;

			for (int i = 0; i < 8; i++)
				crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ 0x0C) : (crc >>> 1);
		}

		return crc & 0x0F;
	}
}
