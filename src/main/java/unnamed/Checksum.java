/*
 * Computes MD5 digests of a stream or of a file's leading bytes, reading 4096-byte chunks and
 * treating any read error as end of input. When MD5 is unavailable, the failure goes to Logger2
 * and a 16-byte zero array is returned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Checksum {

	public static byte[] digestStream(InputStream stream) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] data = new byte[4096];
			long bytesRead = 0L;
			int bytesJustRead;
			while (true) {
				// Reset on every pass so that a read which throws leaves -1 and ends the loop,
				// instead of reusing the previous count.
				bytesJustRead = -1;
				try {
					bytesJustRead = stream.read(data, 0, 4096);
				} catch (IOException e) {
					// a read error ends the input like end of stream
				}
				if (bytesJustRead <= 0) break;
				md.update(data, 0, bytesJustRead);
				bytesRead += bytesJustRead;
			}
			return bytesRead > 0L ? md.digest() : digestBytes(null, 0, 0);
		} catch (NoSuchAlgorithmException e) {
			Logger2.getInstance().infoLevel().error("hash", e, "hash failed").flush();
			return new byte[16];
		}
	}

	public static byte[] digestFile(RandomAccessFile file, long length, long end) {
		long bytesRead;
		int bytesJustRead;
		try {
			file.seek(0L);
			MessageDigest md = MessageDigest.getInstance("MD5");
			bytesRead = 0L;
			byte[] data = new byte[4096];
			while (true) {
				bytesJustRead = -1;
				try {
					// Each chunk is capped by the bytes still allowed. With end 5000, reads take
					// 4096 and then 904, and the next zero-length read returns 0 and stops. A
					// negative end makes the read throw IndexOutOfBoundsException, which the outer
					// catch turns into the zero array.
					bytesJustRead = file.read(data, 0, (int)Math.min(4096L, end));
				} catch (IOException e) {
					// a read error ends the input like end of file
				}
				if (bytesJustRead <= 0) break;
				md.update(data, 0, bytesJustRead);
				bytesRead += bytesJustRead;
				end -= bytesJustRead;
			}
			return bytesRead > 0L ? md.digest() : digestBytes(null, 0, 0);
		} catch (Exception e) {
			Logger2.getInstance().infoLevel().error("hash", e, "hash failed").flush();
		}
		return new byte[16];
	}

	private static byte[] digestBytes(byte[] bytes, int offset, int length) {
		// Null or zero-length input returns the fixed digest without creating a MessageDigest.
		if (bytes == null || length == 0) {
			// MD5 of empty input
			return new byte[]{-44, 29, -116, -39, -113, 0, -78, 4, -23, -128, 9, -104, -20, -8, 66, 126};
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes, 0, length);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			Logger2.getInstance().infoLevel().error("hash", e, "hash failed").flush();
			return new byte[16];
		}
	}
}
