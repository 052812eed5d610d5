/*
 * Discards every byte written while still rejecting null arrays and out-of-range slices.
 */
package unnamed;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
	public final void close() { }
	public final void flush() { }
	public final void write(int b) { }
	public final void write(byte[] b) { if (b == null) throw new NullPointerException(); }
	public final void write(byte[] b, int off, int len) {
		if (b == null) throw new NullPointerException();
		if (off < 0 || len < 0 || off + len > b.length) throw new IndexOutOfBoundsException();
	}
}
