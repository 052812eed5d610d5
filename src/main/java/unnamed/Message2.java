/*
 * Represents one protocol message as a slice (data, offset, length) of a byte array holding a
 * header and then a payload. Static parse reads the header, picks the class for its type and
 * builds it over the caller's bytes through a cached reflective constructor; callers that keep a
 * result call copy() to detach it from that array. Type, delivery and payload length are read
 * again from the bytes on each call, and setPayload rebuilds the whole array. Subclasses describe
 * their payload by filling a FieldMap with Field2 entries in defineFields.
 */
package unnamed;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class Message2
implements Cloneable
{
	/**
	 * Maps each message class to its (byte[], int, int) constructor, so parse looks it up by
	 * reflection once per class.
	 */
	static final Map<Class,Constructor<?>> constructorCache = new HashMap<Class,Constructor<?>>();

	public static final int NOTIFICATION = 0;
	public static final int REQUEST = 1;
	public static final int RESPONSE = 2;
	public static final int REJECTION = 3;

	/**
	 * Start of this message within data, which may be a larger shared buffer, so every read adds
	 * offset.
	 */
	public int offset;
	public int length;
	public byte[] data;
	public long origin;
	public long sessionId;
	public WeakReference<Message2> parentRef;

	private Object attachment;
	private Message2 response;

	/**
	 * The header is written as a headerLength-byte value at the front and the payload is left
	 * zero-filled.
	 */
	public Message2(int type, int delivery)
	{
		MessageHeader header = new MessageHeader(type, delivery);
		this.length = (header.headerLength + header.payloadLength);
		this.data = new byte[this.length];
		this.offset = 0;
		ByteUtils.writeLong(header.header, this.data, this.offset, header.headerLength);
	}

	public Message2(MessageType type, int delivery)
	{
		this(type.id, delivery);
	}

	/**
	 * Wraps source without copying, so later changes to those bytes show through; length comes
	 * from the header at from.
	 */
	public Message2(byte[] source, int from, int available)
	{
		this.data = source;
		this.offset = from;

		MessageHeader header = new MessageHeader(source, this.offset, available);
		this.length = (header.headerLength + header.payloadLength);
	}

	private Message2(byte[] source, int from, int count, boolean copy)
	{
		this.data = Arrays.copyOfRange(source, from, from + count);
		this.offset = 0;
		this.length = this.data.length;
	}

	/**
	 * Moves messages from the head of queue into target in queue order, stopping at the first that
	 * would pass limit, and returns the bytes written. With room for 100 and queued lengths 40,
	 * 50, 20, it writes the first two, returns 90 and leaves the third queued.
	 */
	public static int drainInto(Queue<Message2> queue, byte[] target, int from, int limit, ArrayList<Message2> drained)
	{
		int i = from;

		while (i < limit)
		{
			Message2 message = queue.peek();

			if ((message == null) || (message.length + i > limit))
				break;

			drained.add(queue.poll());

			for (int j = 0; j < message.length; j++)
				target[(i++)] = message.data[(message.offset + j)];
		}

		return i - from;
	}

	/**
	 * Returns the bytes consumed; a result below count marks where an incomplete or unreadable
	 * message starts, so the caller can keep that tail for later.
	 */
	public static int parseAll(byte[] source, int from, int count, ArrayList<Message2> parsed)
	{
		int i = 0;

		while (i < count)
		{
			// zero bytes between messages are skipped
			if (source[(from + i)] == 0)
			{
				i++;
				continue;
			}

			Message2 message = null;
			int j = count - i;

			try
			{
				message = parse(source, from + i, j);
				if (message == null)
					break;

				parsed.add(message.copy());
				i += message.length;
			}
			catch (MessageFormatException e)
			{
				break;
			}
		}

		return i;
	}

	public static InputStream asStream(Collection<Message2> messages)
	{
		return new ChunkedInputStream(messages);
	}

	public static Message2 ofType(MessageType type, int delivery)
	{
		return create(type.id, delivery);
	}

	/**
	 * Returns null when the header names no class, the payload is below the type's minimum outside
	 * delivery 3, or the message does not yet fit in available; otherwise the new instance wraps
	 * source directly.
	 */
	public static Message2 parse(byte[] source, int from, int available)
	{
		Message2 result = null;
		MessageHeader header = new MessageHeader(source, from, available);

		if ((header.messageClass == null) || ((header.payloadLength < header.minPayloadLength) && (header.delivery != 3)) || (header.payloadLength + header.headerLength > available))
		{
			result = null;
		} else
		{
			Constructor constructor = null;
			try
			{
				constructor = constructorCache.get(header.messageClass);

				if (constructor == null)
				{
					constructor = header.messageClass.getConstructor(new Class[] { byte[].class, Integer.TYPE, Integer.TYPE });
					if (constructor != null)
						constructorCache.put(header.messageClass, constructor);
				}
			}
			catch (Exception e)
			{
				// Without a wrapping constructor, only the base class falls back to the private
				// copying constructor; any other class is reported as unsupported.
				if (header.messageClass != Message2.class)
					throw new UnsupportedOperationException(header.describe(true), e);

				return new Message2(source, from, header.headerLength + header.payloadLength, true);
			}
			try
			{
				return (Message2)constructor.newInstance(new Object[] { source, Integer.valueOf(from), Integer.valueOf(available) });
			}
			catch (InstantiationException e)
			{
				throw new UnsupportedOperationException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new UnsupportedOperationException(e);
			}
			catch (IllegalArgumentException e)
			{
				throw new UnsupportedOperationException(e);
			}
			catch (InvocationTargetException e)
			{
				throw new UnsupportedOperationException(e);
			}
		}

		return result;
	}

	/**
	 * Uses the registered class's (int, int) constructor, or builds the base class directly; any
	 * failure prints the trace and returns null.
	 */
	public static Message2 create(int type, int delivery)
	{
		Message2 message = null;
		try {
			Class messageClass = MessageType.getMessageClassFor(type);

			if (messageClass == Message2.class) {
				return new Message2(type, delivery);
			}
			Constructor constructor = messageClass.getConstructor(new Class[] { Integer.TYPE, Integer.TYPE });

			message = (Message2)constructor.newInstance(
					new Object[] { Integer.valueOf(type),
							Integer.valueOf(delivery) });
		}		catch (Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * The copy owns its array and, being parsed again, has the class for its type; of the fields
	 * set here only origin is carried over.
	 */
	public Message2 copy()
	{
		byte[] bytes = Arrays.copyOfRange(this.data, this.offset, this.offset + this.length);
		Message2 message = parse(bytes, 0, bytes.length);
		message.origin = this.origin;
		return message;
	}

	/**
	 * Returns the absolute index after the first byte with its high bit clear: bytes 0x81 0x05
	 * give offset + 2. With no such byte within length it throws BufferOverflowException.
	 */
	public final int headerEnd()
	{
		int i = this.offset;

		// the header ends with the first byte whose high bit is clear
		for (int j = 0; j < this.length; j++)
		{
			if ((this.data[(this.offset + j)] & 0x80) == 0) {
				return i + j + 1;
			}
		}
		throw new BufferOverflowException();
	}

	public final int getPayloadOffset()
	{
		return headerEnd();
	}

	public final boolean hasPayload()
	{
		return getPayloadLength() > 0;
	}

	/** Gives the message its own buffer, so that writing its bytes leaves the buffer it was parsed from alone. */
	public final void ensureWritable()
	{
		if ((this.offset != 0) || (this.data.length != this.length))
		{
			this.data = Arrays.copyOfRange(this.data, this.offset, this.offset + this.length);
			this.offset = 0;
		}
	}

	public final int getType()
	{
		MessageHeader header = new MessageHeader(this.data, this.offset, this.length);
		return header.type;
	}

	public final int getDelivery()
	{
		return ByteUtils.getBits(this.data[this.offset] & 0xFF, 1, 2);
	}

	public final boolean isOpt()
	{
		return ByteUtils.getBit(this.data[this.offset] & 0xFF, 7);
	}

	public final int getPayloadLength()
	{
		return new MessageHeader(this.data, this.offset, this.length).payloadLength;
	}

	/**
	 * Returns null rather than an empty array when there is no payload.
	 */
	public final byte[] getPayload()
	{
		int i = getPayloadLength();

		if (i <= 0)
		{
			return null;
		}
		return Arrays.copyOfRange(this.data, headerEnd(), headerEnd() + i);
	}

	public final Message2 getParent()
	{
		return this.parentRef != null ? this.parentRef.get() : null;
	}

	public final Object getAttachment()
	{
		synchronized (this)
		{
			return this.attachment;
		}
	}

	public final Object setAttachment(Object attachment)
	{
		synchronized (this)
		{
			Object previous = this.attachment;
			this.attachment = attachment;
			return previous;
		}
	}

	protected JsonObject addPayloadFields(JsonObject json, Protocol protocol)
	{
		if (protocol == Protocol.WIRELESS)
		{
			int i = getPayloadLength();

			if (i > 0) {
				json.put("payload", ByteUtils.toEncodedString(this.data, headerEnd(), i), null);
			}

		}

		return json;
	}

	public final JsonObject toDebugMap(Protocol protocol)
	{
		JsonObject json = new JsonObject();

		if (protocol == Protocol.WIRELESS)
		{
			if (isOpt()) json.put("opt", true);

			json.put("message", getType(), MessageType.getName(getType()));

			json.put("delivery", getDelivery(), Delivery.name(getDelivery()));

			if (this.origin != 0L) json.put("origin", this.origin);

		}

		return addPayloadFields(json, protocol);
	}

	public final Message2 setResponse(Message2 response)
	{
		if (getDelivery() != 1)
		{
			throw new IllegalStateException("Field response only applies to PROVISION_TEST messages that are of REQUEST delivery.");
		}

		if ((response != null) && (response.getDelivery() != 2) && (response.getDelivery() != 3))
		{
			throw new IllegalArgumentException("Field response can only be set to null or a PROVISION_TEST message with RESPONSE or REJECTION delivery.");
		}

		// notifyAll under the monitor wakes any thread waiting on this message for its response.
		synchronized (this)
		{
			this.response = response;
			notifyAll();
			return this;
		}
	}

	protected void defineFields(Message2.FieldMap fieldMap)
	{
	}

	/**
	 * Rebuilds the message in a new array, detaching it from any shared buffer; an empty array
	 * counts as no payload, and at most payload.length - from bytes are taken.
	 */
	public final void setPayload(byte[] payload, int from, int count, boolean variable)
	{
		if ((payload != null) && (payload.length == 0)) payload = null;

		int i = payload != null ? Math.min(count, payload.length - from) : 0;

		MessageHeader currentHeader = new MessageHeader(this.data, this.offset, this.length);

		if (i < currentHeader.minPayloadLength)
		{
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Payload of %d byte(s) provided for %s/%s is too small; must be at least %d byte(s)", new Object[] { Integer.valueOf(i), MessageType.getName(currentHeader.type), Delivery.name(currentHeader.delivery), Integer.valueOf(currentHeader.minPayloadLength) }));
		}

		// With a minimum of 4, a 6-byte payload forces a variable length, while exactly 4 bytes
		// for a type below 32 stays fixed unless flagged or already variable.
		boolean variableLength = (variable) || (currentHeader.variable) || (i > currentHeader.minPayloadLength) || (currentHeader.type >= 32);

		MessageHeader newHeader = new MessageHeader(currentHeader.type, currentHeader.delivery, Integer.valueOf(i), Boolean.valueOf(variableLength), null);

		int j = newHeader.headerLength + newHeader.payloadLength;
		byte[] bytes = new byte[j];

		ByteUtils.writeLong(newHeader.header, bytes, 0, newHeader.headerLength);

		ByteUtils.copyBytes(bytes, newHeader.headerLength, payload, from, i);

		this.data = bytes;
		this.offset = 0;
		this.length = j;
	}

	/**
	 * A fresh FieldMap is built on every call; the lookup ignores case and yields null for an
	 * undefined name, as always for the base class.
	 */
	public final Message2.Field2 getField(String name) {
		Message2.FieldMap fieldMap = new FieldMap();
		defineFields(fieldMap);
		return fieldMap.fields.get(StringUtils.toLowerCaseRoot(name));
	}

	public final boolean isType(MessageType type) {
		return getType() == type.id;
	}

	@Override
	public Object clone()
	{
		return copy();
	}

	/**
	 * Equal when the byte slices match, whatever the subclasses or offsets.
	 */
	@Override
	public boolean equals(Object other) {
		Message2 message;
		boolean equal = false;

		if ((other != null) && (Message2.class.isAssignableFrom(other.getClass())))
		{
			message = (Message2)other;

			if (this.length == message.length)
			{
				for (int i = 0; i < this.length; i++) {
					if (this.data[(this.offset + i)] != message.data[(message.offset + i)]) {
						return equal;
					}
				}
				return true;
			}
		}

		return equal;
	}

	@Override
	public String toString()
	{
		return toDebugMap(Protocol.DEFAULT).format(-1);
	}

	/**
	 * Places one field within the enclosing message's current payload, counting from the payload
	 * start. A field is absent when the payload is too short for it or the field it follows is
	 * absent.
	 */
	public final class Field2
	{
		public final String name;
		public final boolean present;
		public final int start;
		public final int length;
		public final int contentOffset;
		public final int contentLength;
		public final int next;
		public final boolean variable;
		public final boolean bitfield;
		public final int msb;
		public final int nextMsb;
		public final int bits;
		public final int nextBitfield;

		public Field2(String name, int start, int length)
		{
			this(name, start, length, false);
		}

		public Field2(String name, int start, int msb, int bits)
		{
			this(name, start, msb, bits, false);
		}

		/**
		 * Variable field: a length prefix at start, then that many content bytes; contentOffset is
		 * the prefix size, relative to start.
		 */
		private Field2(String name, int start, boolean absent)
		{
			int j = Message2.this.headerEnd();
			int k = Message2.this.getPayloadLength();
			int n;
			boolean isPresent;
			int i1;
			if ((!absent) && (start + 1 <= k)) {
				i1 = Message2.this.data[(j + start)] & 0xFF;
				// a length prefix of 96 or more takes two bytes
				if (i1 >= 96) {
					if (start + 2 <= k) {
						// First byte 101 and second byte 3 give (101 << 5 | 3) + 96 = 3331 content
						// bytes; a single byte of 10 gives 10 content bytes and a field length of
						// 11.
						i1 = ((i1 & 0x7F) << 5 | (Message2.this.data[(j + start + 1)] & 0xFF & 0x1F)) + 96;
						n = 2;
						isPresent = start + i1 + 2 <= k;
					} else {
						n = 2;
						isPresent = false;
					}
				} else {
					isPresent = start + i1 + 1 <= k;
					n = 1;
				}
			} else {
				i1 = 0;
				n = 1;
				isPresent = false;
			}
			this.name = name;
			this.present = isPresent;
			this.start = start;
			this.length = (n + i1);
			this.contentOffset = n;
			this.contentLength = i1;
			this.next = (this.start + this.length);
			this.variable = true;
			this.bitfield = false;
			this.msb = 0;
			this.nextMsb = 0;
			this.bits = 0;
			this.nextBitfield = 0;
		}

		private Field2(String name, int start, int length, boolean absent)
		{
			int j = Message2.this.getPayloadLength();
			boolean isPresent = (!absent) && (start + length <= j);

			this.name = name;
			this.present = isPresent;
			this.start = start;
			this.length = length;
			this.contentOffset = this.start;
			this.contentLength = this.length;
			this.next = (this.start + this.length);
			this.variable = false;
			this.bitfield = false;
			this.msb = 0;
			this.nextMsb = 0;
			this.bits = 0;
			this.nextBitfield = 0;
		}

		private Field2(String name, int start, int msb, int bits, boolean absent)
		{
			int j = Message2.this.getPayloadLength();

			// With msb 2 and bits 6, k = (5 + 6 + 7) / 8 = 2, nextMsb = 4 and nextBitfield = 1, so
			// a following bitfield starts one byte later at bit 4.
			int k = (8 - (msb + 1) + bits + 7) / 8;
			boolean isPresent = (!absent) && (start + k <= j);

			this.name = name;
			this.present = isPresent;
			this.start = start;
			this.length = k;
			this.contentOffset = this.start;
			this.contentLength = this.length;
			this.next = (this.start + this.length);
			this.variable = false;
			this.bitfield = true;
			this.msb = msb;
			this.nextMsb = ((msb - bits % 8 + 8) % 8);
			this.bits = bits;
			this.nextBitfield = ((8 - (msb + 1) + bits) / 8);
		}

		public Field2(String name, Message2.Field2 previous)
		{
			this(name, previous.next, !previous.present);
		}

		public Field2(String name, Message2.Field2 previous, int length)
		{
			this(name, previous.next, length, !previous.present);
		}

		public Field2(String name, Message2.Field2 previous, int msb, int bits)
		{
			// After a bitfield, the new one starts where the previous left off and takes the lower
			// msb; after any other field it starts at previous.next.
			this(name, previous.bitfield ? previous.start + previous.nextBitfield : previous.next, previous.bitfield ? Math.min(previous.nextMsb, msb) : msb, bits, !previous.present);
		}

		/**
		 * Returns the payload with value written, possibly as a new array. A present variable
		 * field that changes size is rebuilt, keeping bytes before start and after the old next;
		 * for an absent field the payload is cut or zero-padded to end right after the value.
		 */
		public final byte[] encodeValue(byte[] payload, byte[] value)
		{
			int j = 0;

			if (this.variable)
			{
				j = value.length >= 96 ? 2 : 1;

				if ((this.present) && (value.length != this.contentLength))
				{
					byte[] resized = new byte[this.start + value.length + j + (payload.length - this.next)];

					ByteUtils.copyBytes(resized, 0, payload, 0, this.start);

					if (payload.length > this.next) {
						ByteUtils.copyBytes(resized, this.start + j + value.length, payload, this.next, payload.length - this.next);
					}

					payload = resized;
				}
			}

			if (!this.present) {
				payload = Arrays.copyOf(payload, this.start + value.length + j);
			}

			ByteUtils.copyBytes(payload, this.start + j, value, 0, value.length);

			if (this.variable) {
				ByteUtils.writeInt((int)PayloadLengthCodec.encode(value.length, 0L), payload, this.start, j);
			}

			return payload;
		}

		@Override
		public final String toString()
		{
			JsonObject json = new JsonObject();
			json.put("name", this.name, null);
			json.put("present", this.present);
			json.put("start", this.start);
			json.put("length", this.length);
			json.put("variable", this.variable);
			json.put("bitfield", this.bitfield);

			if (this.bitfield) {
				json.put("msb", this.msb);
				json.put("bits", this.bits);
				json.put("nextMsb", this.nextMsb);
				json.put("nextBitfield", this.nextBitfield);
			} else if (this.variable) {
				json.put("contentOffset", this.contentOffset);
				json.put("contentLength", this.contentLength);
			}

			json.put("next", this.next);
			return json.format(-1);
		}
	}

	/**
	 * Keeps fields in definition order under lower-cased names, with first and last added; a
	 * repeated name in any case throws IllegalArgumentException.
	 */
	public static final class FieldMap
	{
		LinkedHashMap<String, Message2.Field2> fields = new LinkedHashMap<>();

		public Message2.Field2 last;
		public Message2.Field2 first;

		public final FieldMap addField(Message2.Field2 field) {
			String key = StringUtils.toLowerCaseRoot(field.name);

			if (this.fields.containsKey(key))
			{
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Field map already contains field with name %s: %s", new Object[] { field.name, this.fields.get(key).toString() }));
			}

			this.fields.put(StringUtils.toLowerCaseRoot(field.name), field);
			this.last = field;

			if (this.first == null) {
				this.first = field;
			}

			return this;
		}
	}

	public static abstract class Protocol
	{
		public static final Protocol WIRELESS = new WirelessProtocol("Acme Slate Wireless Protocol Level 0", "L0", "wireless");
		public static final Protocol DEFAULT = WIRELESS;
		public static final WebProtocol WEB = new WebProtocol();
		public static final Protocol[] ALL = { WIRELESS, WEB };

		public final String[] names;

		protected Protocol(String... names) {
			this.names = names;
		}

		public static final class WebProtocol extends Message2.Protocol
		{
			public final int kindZero = 0;

			public final int kindOne = 1;

			public final int kindTwo = 2;

			public final int kindThree = 3;

			public final String shapeLine = "line";

			public final String shapeBez = "bez";

			public final String shapeCir = "cir";

			public final String shapeEll = "ell";

			public WebProtocol()
			{
				super("Web Service Protocol V1", "V1", "web");
			}
		}
	}
}
