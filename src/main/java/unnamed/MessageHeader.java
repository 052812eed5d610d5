/*
 * Builds and parses the short header that comes before a message payload. The first byte holds an
 * opt flag, a two-bit delivery value and a five-bit type. Types of 32 and above add one extension
 * byte. When opt is set, one or two payload-length bytes follow. The encoding constructor takes
 * its minimum length and variable flag from per-type templates, which are built from annotations
 * on the payload class and cached in headerCache. The buffer constructor reads the bytes, looks up
 * the same annotations through annotationCache and rebuilds the packed value. Both throw
 * MessageFormatException when opt does not fit the annotations, and only the packed header drives
 * equals and hashCode.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Locale;

public final class MessageHeader
{
	/**
	 * Maps type << 2 | delivery to a template header. Null values are stored too, and containsKey
	 * rather than get decides whether a type was already scanned, so a type with no annotations is
	 * only scanned once.
	 */
	private static HashMap<Integer, MessageHeader> headerCache = new HashMap<Integer, MessageHeader>();
	/**
	 * Uses the same key as headerCache, but only non-null annotations are stored, so a missing
	 * annotation is looked up again on every parse.
	 */
	private static HashMap<Integer, Annotation> annotationCache = new HashMap<Integer, Annotation>();
	
	/**
	 * In the encoding constructor the bytes are shifted in most significant first: the first byte,
	 * then the extension byte, then the length bytes.
	 */
	public final long header;
	public final int headerLength;
	public final boolean optional;
	public final int payloadLength;
	public final boolean variable;
	public final int type;
	public final int delivery;
	public final int minPayloadLength;
	public final Class<? extends Message2> messageClass;
	
	public MessageHeader(int messageType, int delivery)
	{
		this(messageType, delivery, null, null, null);
	}
	
	/**
	 * Delivery must be 0 to 3, as it fills a two-bit field and the low bits of the cache key. A
	 * null messageLength means the minimum length, and a null optional means opt is derived.
	 */
	public MessageHeader(int messageType, int delivery, Integer messageLength, Boolean optional, final ClassLoader classLoader)
	{
		int headerLength;
		long header;
		
		this.type = messageType;
		this.delivery = delivery;
		this.messageClass = MessageType.getMessageClass(messageType, null);
		
		// For example, type 5 with delivery 2 gives key 22.
		int key = ((messageType << 2) | (delivery));
		
		// The first request for a type fills all four delivery slots at once. If the type has no
		// payload class, all four are cached as null.
		if(!headerCache.containsKey(key))
		{
			Class<? extends Message2> payloadClass = MessageType.getMessageClassFor(messageType);
			
			MessageHeader def = null;
			MessageHeader notification = null;
			MessageHeader response = null;
			MessageHeader request = null;
			
			if(payloadClass != null)
			{
				{
					SessionHint annotation = payloadClass.getAnnotation(SessionHint.class); 
					
					def = (annotation != null ? new MessageHeader(payloadClass, messageType, 0, annotation.level(), annotation.enabled()) : null);
				}
				
				{
					RetainedLevelMarker annotation = payloadClass.getAnnotation(RetainedLevelMarker.class); 
					
					notification = (annotation != null ? new MessageHeader(payloadClass, messageType, 1, annotation.level(), annotation.enabled()) : null);
				}
				
				{
					RetainedLevelAnnotation annotation = payloadClass.getAnnotation(RetainedLevelAnnotation.class); 
					
					response = (annotation != null ? new MessageHeader(payloadClass, messageType, 2, annotation.level(), annotation.enabled()) : null);
				}
				
				{
					RetainedLevelFlag annotation = payloadClass.getAnnotation(RetainedLevelFlag.class); 
					
					// Delivery 3 always gets a template, falling back to minimum 0 and fixed
					// length, while the other deliveries get null without their annotation.
					request = (annotation != null ? new MessageHeader(payloadClass, messageType, 3, annotation.level(), annotation.enabled()) : new MessageHeader(payloadClass, messageType, 3, 0, false));
				}
			}
			
			headerCache.put((messageType << 2) | (0), def);
			headerCache.put((messageType << 2) | (1), notification);
			headerCache.put((messageType << 2) | (2), response);
			headerCache.put((messageType << 2) | (3), request);
		}
		
		MessageHeader header0 = headerCache.get(key);
		
		// A null template stands for fixed length with minimum 0.
		boolean variablePayloadLength = (header0 != null ? header0.variable : false);
		int minPayloadLen = (header0 != null ? header0.minPayloadLength : 0);
		
		this.variable = variablePayloadLength;
		this.minPayloadLength = minPayloadLen;
		
		if(messageLength != null)
		{
			if(messageLength < this.minPayloadLength)
			{
				throw new MessageFormatException(String.format(
						Locale.ROOT,
						"Message of type %s/%s requires minimum payload length of %d bytes according to annotations on class %s",
						MessageType.getName(messageType),
						Delivery.name(delivery), 
						this.minPayloadLength,
						this.messageClass.getName()
						));
			}
			
			this.payloadLength = messageLength.intValue();
		}
		else
		{
			this.payloadLength = this.minPayloadLength;
		}
		
		if(optional != null)
		{
			// An explicit opt=false is rejected when the payload is variable, longer than its
			// minimum, or needs the extension byte, because without opt no length byte is written
			// and the parser rejects extended types. For example, minimum 4 with length 6 throws.
			if(
					(variablePayloadLength 
							|| payloadLength > this.minPayloadLength
							|| this.type >= 32
							)
							&& ! optional.booleanValue()
							)
			{
				throw new MessageFormatException(String.format(
						Locale.ROOT,
						"Message of type %s/%s with payload length %d byte(s) requires opt=true",
						MessageType.getName(messageType),
						Delivery.name(delivery), 
						payloadLength
						));
			}
			
			this.optional = optional.booleanValue();
		}
		else
		{
			// Opt is turned on exactly when a length byte or the extension byte is needed.
			if(payloadLength > this.minPayloadLength
					|| this.type >= 32
					)
			{
				this.optional = true;
			}
			else
			{
				this.optional = variablePayloadLength;
			}
		}
		
		// Packs delivery, the type (or EXTENDED_TYPE for 32 and above) and opt into the first byte
		// through ByteUtils at the positions given.
		header = ByteUtils.setBit(
				ByteUtils.setBits(
						ByteUtils.setBits(
								0,
								/* value */ delivery,
								/* bit */ 1,
								/* size */ 2),
								/* value */ (messageType < 32) ? messageType : MessageType.EXTENDED_TYPE,
								/* bit */ 6,
								/* size */ 5
								),
								this.optional,
								/* bit */ 7
								);
		
		headerLength = 1;
		
		if(messageType >= 32)
		{
			// The extension byte has its top bit set and holds type - 32; for example, type 40
			// appends 0x88.
			header = ((header << 8) | ((messageType - 32) | 0x80));
			headerLength += 1;
		}
		
		if(this.optional)
		{
			if(payloadLength >= 96)
			{
				// Lengths of 96 and above use two bytes: 0x80 plus the high part of length - 96,
				// then 0x60 plus its low five bits. For example, 200 gives 104, which is 3 and 8,
				// so 0x8368.
				header = ((header << 16) |
						(
								0x8060
								| (((payloadLength - 96) >> 5) << 8)
								| ((payloadLength - 96) & 0x1f)
								)
								);
				
				headerLength += 2;
			}
			else
			{
				// Lengths 0 to 95 are stored as they are, which keeps them below the 0x60 value
				// ORed into the low byte of the long form.
				header = ((header << 8) | (payloadLength));
				headerLength += 1;
			}
		}
		
		this.header = header;
		this.headerLength = headerLength;
	}
	
	/**
	 * Builds a template for headerCache. The encoding constructor reads only its variable and
	 * minPayloadLength, so header and headerLength stay 0.
	 */
	private MessageHeader(final Class<? extends Message2> payloadClass, int type, int delivery, int minPayloadLength, boolean variablePayloadLength)
	{
		this.messageClass = payloadClass;
		this.type = type;
		this.delivery = delivery;
		this.minPayloadLength = minPayloadLength;
		this.variable = variablePayloadLength;
		this.header = 0;
		this.headerLength = 0;
		this.payloadLength = minPayloadLength;
		this.optional = (variablePayloadLength || type >= 32 || minPayloadLength >= 96);
	}
	
	/**
	 * Reads a header from buffer starting at offset, where length is the number of bytes
	 * available.
	 */
	public MessageHeader(byte[] buffer, int offset, int length)
	{
		this(buffer, offset, length, null);
	}
	
	private MessageHeader(byte[] buffer, int offset, int length, final ClassLoader classLoader)
	{
		if(length <= 0)
		{
			throw new MessageFormatException("Message buffer must be at least 1 byte long.");
		}
		
		int type;
		int delivery;
		boolean optional;
		int headerLength;
		
		int firstByte = (buffer[offset] & 0xff);
		
		// Reads opt and delivery from the first byte at the positions the encoder writes them.
		optional = ByteUtils.getBit(firstByte, 7);
		delivery = ByteUtils.getBits(firstByte, /* bit */ 1, /* length */ 2);
		
		this.optional = optional;
		this.delivery = delivery;
		
		int shortMessageType = ByteUtils.getBits(firstByte, /* bit */ 6, /* length */ 5);
		
		// An extended type needs opt and at least three bytes: the first byte, the extension byte
		// and at least one length byte.
		if(shortMessageType == MessageType.EXTENDED_TYPE)
		{
			if(! optional)
			{
				throw new MessageFormatException(String.format(
						Locale.ROOT,
						"Message in buffer of type EXTENDED_MESSAGE_TYPE does not have opt flag set to non-zero."
						));
			}
			
			if(length < 3)
			{
				throw new MessageFormatException(String.format(
						Locale.ROOT,
						"Message in buffer of type EXTENDED_MESSAGE_TYPE is not at least 3 bytes long."
						));
			}
			
			int extendedMessageType = (buffer[offset + 1] & 0xff);
			
			// The extension byte must have its top bit set; for example, 0x88 gives type 8 + 32 =
			// 40.
			if(ByteUtils.getBit(extendedMessageType, /* bit */ 7))
			{
				type = (extendedMessageType & 0x7f) + 32;
				headerLength = 2;
			}
			else
			{
				throw new MessageFormatException(String.format(
						Locale.ROOT,
						"Message in buffer of type EXTENDED_MESSAGE_TYPE is missing its extended message type byte."
						));
			}
		}
		else
		{
			type = shortMessageType;
			headerLength = 1;
		}
		
		this.type = type;
		this.messageClass = MessageType.getMessageClass(type, null);
		
		int minPayloadLength;
		boolean variablePayloadLength;
		
		// For deliveries 0 to 2, a variable-length annotation also requires opt in the buffer;
		// delivery 3 takes its annotation without that check.
		if(delivery == 0)
		{
			SessionHint annotation = (SessionHint)findAnnotation(messageClass, type, delivery);
			
			if(annotation != null)
			{
				variablePayloadLength = annotation.enabled();
				
				if(variablePayloadLength && ! optional)
				{
					throw new MessageFormatException(String.format(
							Locale.ROOT,
							"Message in buffer of type %s/%s has opt=false but class %s requires a variable-length notification payload.",
							MessageType.getName(type),
							Delivery.name(delivery),
							this.messageClass.getName()
							));
				}
				
				minPayloadLength = annotation.level();
			}
			else
			{
				variablePayloadLength = false;
				minPayloadLength = 0;
			}
		}
		else if(delivery == 1)
		{
			RetainedLevelMarker annotation = (RetainedLevelMarker)findAnnotation(messageClass, type, delivery);
			
			if(annotation != null)
			{
				variablePayloadLength = annotation.enabled();
				
				if(variablePayloadLength && ! optional)
				{
					throw new MessageFormatException(String.format(
							Locale.ROOT,
							"Message in buffer has type=%s/%s has opt=false but class %s requires a variable-length request payload.",
							MessageType.getName(type),
							Delivery.name(delivery),
							this.messageClass.getName()
							));
				}
				
				minPayloadLength = annotation.level();
			}
			else
			{
				variablePayloadLength = false;
				minPayloadLength = 0;
			}
		}
		else if(delivery == 2)
		{
			RetainedLevelAnnotation annotation = (RetainedLevelAnnotation)findAnnotation(messageClass, type, delivery);
			
			if(annotation != null)
			{
				variablePayloadLength = annotation.enabled();
				
				if(variablePayloadLength && ! optional)
				{
					throw new MessageFormatException(String.format(
							Locale.ROOT,
							"Message in buffer has type=%s/%s has opt=false but class %s requires a variable-length response payload.",
							MessageType.getName(type),
							Delivery.name(delivery),
							this.messageClass.getName()
							));
				}
				
				minPayloadLength = annotation.level();
			}
			else
			{
				variablePayloadLength = false;
				minPayloadLength = 0;
			}
		}
		else if(delivery == 3)
		{
			RetainedLevelFlag annotation = (RetainedLevelFlag)findAnnotation(messageClass, type, delivery);
			
			if(annotation != null)
			{
				variablePayloadLength = annotation.enabled();
				
				minPayloadLength = annotation.level();
			}
			else
			{
				variablePayloadLength = false;
				minPayloadLength = 0;
			}
		}
		else
		{
			/* NOTE: this should never be executed */
			variablePayloadLength = false;
			minPayloadLength = 0;
		}
		
		this.variable = variablePayloadLength;
		this.minPayloadLength = minPayloadLength;
		
		int payloadLength;
		
		if(optional)
		{
			payloadLength = PayloadLengthCodec.readLength(buffer, offset, length);
			
			// For example, type 40 with length 200 gives 1 + 1 + 1 + 1 = 4 bytes.
			headerLength =
					1 + (type >= 32 ? 1 : 0)
					+ 1 + (payloadLength >= 96 ? 1 : 0);
		}
		else
		{
			// Without opt no length bytes exist, so the length is the annotated minimum and
			// headerLength stays 1, since extended types were already rejected without opt.
			payloadLength = minPayloadLength;
		}
		
		this.headerLength = headerLength;
		this.payloadLength = payloadLength;
		
		// The packed value is rebuilt from the decoded fields rather than copied from the buffer.
		long header = ByteUtils.setBit(
				ByteUtils.setBits(
						ByteUtils.setBits(
								0,
								/* value */ delivery,
								/* bit */ 1,
								/* size */ 2),
								/* value */ (type < 32) ? type : MessageType.EXTENDED_TYPE,
								/* bit */ 6,
								/* size */ 5
								),
								optional,
								/* bit */ 7
								);
		
		if(type >= 32)
		{
			header = ((header << 8) | ((type - 32) | 0x80));
		}
		
		this.header = (optional ? PayloadLengthCodec.encode(payloadLength, header) : header);
	}
	
	/**
	 * The cache key holds only type and delivery, so the class passed first for a pair decides
	 * what is cached. Deliveries outside 0 to 3 give null.
	 */
	private static Annotation findAnnotation(Class<?> messageClass, int type, int delivery)
	{
		Annotation annotation;
		
		int key = (type << 2 | delivery);
		
		if(! annotationCache.containsKey(key))
		{
			switch(delivery)
			{
			case 0:
				annotation = messageClass.getAnnotation(SessionHint.class);
				break;
			case 1:
				annotation = messageClass.getAnnotation(RetainedLevelMarker.class);
				break;
			case 2:
				annotation = messageClass.getAnnotation(RetainedLevelAnnotation.class);
				break;
			case 3:
				annotation = messageClass.getAnnotation(RetainedLevelFlag.class);
				break;
			default:
				annotation = null;
			}
			
			if(annotation != null)
			{
				annotationCache.put(key, annotation);
			}
		}
		else
		{
			annotation = annotationCache.get(key);
		}
		
		return annotation;
	}
	
	public final String describe(boolean pretty)
	{
		JsonObject json = new JsonObject();
		
		json.put("type", this.type, MessageType.getName(this.type));
		json.put("delivery", this.delivery, Delivery.name(this.delivery));
		json.put("opt", this.optional);
		json.put("paylen", this.payloadLength);
		json.put("variable", this.variable);
		json.put("minpaylen", this.minPayloadLength);
		
		String format = "0x%x";
		
		// Pads the hex to two digits per header byte; any other length, such as a template's 0,
		// prints unpadded.
		switch(this.headerLength)
		{
		case 1:
			format = "0x%02x";
			break;
		case 2:
			format = "0x%04x";
			break;
		case 3:
			format = "0x%06x";
			break;
		case 4:
			format = "0x%08x";
			break;
		}
		
		json.put("header", this.header, String.format(Locale.ROOT, format, this.header));
		json.put("headlen", this.headerLength);
		
		// Passes 0 when pretty output is asked for and -1 otherwise.
		return json.format(pretty ? 0 : -1);
	}
	
	@Override
	public final boolean equals(Object o)
	{
		// Compares only the packed header. A Number matches when its intValue, widened back to
		// long, equals header, and null matches only a header of 0, as in a template.
		return (o != null
				? (o instanceof MessageHeader
						? this.header == ((MessageHeader)o).header
						: ((o instanceof Number)
								? this.header == ((Number)o).intValue()
								: false)
						)
						: this.header == 0
				);
	}
	
	@Override
	public final int hashCode()
	{
		// The mask keeps all 64 bits, so the cast alone decides the result: the low 32 bits of
		// header. Equal headers therefore hash alike.
		return (int)(header & 0xffffffffffffffffL);
	}
	
	@Override
	public final String toString()
	{
		// Gives the compact JSON form from describe.
		return describe(false);
	}
}
