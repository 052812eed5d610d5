/*
 * Rebuilds messages from a raw deflate stream carried in the payloads of other messages. add()
 * hands one carrier's payload to the Inflater, and drain() or finish() inflate into a buffer kept
 * across calls, parse each complete message from its front and shift any partial one to the start,
 * so a message split between carriers completes after the next add().
 */
package unnamed;

import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class Decompressor
{
	public Inflater inflater;
	private byte[] buffer;
	/**
	 * Count of inflated bytes at the front of buffer not yet turned into messages.
	 */
	private int bufferLength;
	
	public Decompressor()
	{
		this(Packet.PacketLimits.mediumSize);
	}

	public Decompressor(int bufferSize)
	{
		// The true flag selects raw deflate data with no zlib header or checksum.
		this.inflater = new Inflater(true);
		this.buffer = new byte[bufferSize * 10];
		this.bufferLength = 0;
		this.inflater.setInput(this.buffer, 0, 1);
	}
	
	private void inflateAvailable(ArrayList<Message2> messages)
	{
		boolean more = true;
		while (more)
		{
			if (this.bufferLength < this.buffer.length)
			{
				int j = this.buffer.length - this.bufferLength;
				int k = 0;
				try
				{
					k = this.inflater.inflate(this.buffer, this.bufferLength, j);
				}
				catch (DataFormatException e)
				{
					more = false;
				}
				if (k > 0)
					this.bufferLength += k;
				else {
					more = false;
				}
			}
			int j = 0;

			while (this.bufferLength > 0) {
				try
				{
					Message2 message = Message2.parse(this.buffer, j, this.bufferLength);

					if (message == null) {
						break;
					}

					// parse wraps the shared buffer, which the shift below overwrites, so each
					// kept message needs its own copy.
					message = message.copy();
					messages.add(message);

					j += message.length;
					this.bufferLength -= message.length;
				} catch (Exception e) {
					break;
				}
			}

			// A full buffer from which not even one message was parsed ends the loop, since
			// inflating has no room left.
			if ((j <= 0) && (this.bufferLength >= this.buffer.length))
				more = false;
			// move the unparsed rest to the start of the buffer
			if ((j <= 0) || (this.bufferLength <= 0))
				continue;
			ByteUtils.copyBytes(this.buffer, 0, this.buffer, j, this.bufferLength);
		}
	}

	public final void drain(ArrayList<Message2> messages)
	{
		inflateAvailable(messages);
	}

	public final void add(Message2 message) {
		this.inflater.setInput(message.data, message.headerEnd(), message.getPayloadLength());
	}

	public final void finish(ArrayList<Message2> messages) {
		inflateAvailable(messages);
	}
}
