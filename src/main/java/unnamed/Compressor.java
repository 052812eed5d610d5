/*
 * Turns input already given to the public raw-deflate Deflater into Message2 chunks of up to
 * bufferSize bytes on a caller's list. compress drains pending output; finish ends the stream,
 * drains it, then resets the Deflater for reuse.
 */
package unnamed;

import java.util.ArrayList;
import java.util.zip.Deflater;

public final class Compressor 
{
	public Deflater deflater;
	/**
	 * Reused scratch space, replaced only when a call needs more than its length.
	 */
	private byte[] buffer;
	
	public Compressor() {
		this.deflater = new Deflater(-1, true);
	}
	
	private void drainDeflater(int type, int delivery, int bufferSize,
			ArrayList<Message2> messages, boolean flush) {
		if ((this.buffer == null) || (this.buffer.length < bufferSize)) {
			this.buffer = new byte[bufferSize];
		}

		while (true) {
			// Sync flush (2) is used only on the first pass; zero output ends the loop.
			int i = this.deflater.deflate(this.buffer, 0, this.buffer.length, flush ? 2 : 0);

			if (i <= 0) {
				break;
			}
			Message2 message = Message2.create(type, delivery);

			message.setPayload(this.buffer, 0, i, true);
			messages.add(message);
			flush = false;
		}
	}

	public final void close()
    {
        this.deflater.end();
        deflater = null;
    }    
	
	public final void finish(MessageType type, int delivery, int bufferSize, ArrayList<Message2> messages) {
		int i = type.id;

		this.deflater.finish();

		drainDeflater(i, 0, bufferSize, messages, true);

		this.deflater.reset();
	}

	public final void compress(MessageType type, int delivery, int bufferSize, ArrayList<Message2> messages, boolean flush) {
		drainDeflater(type.id, 0, bufferSize, messages, flush);
	}
}
