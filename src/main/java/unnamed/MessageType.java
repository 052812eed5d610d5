/*
 * Maps numeric message type ids to payload classes and names. The static block fills lookup tables
 * from every constant except UNDEFINED. getMessageClass resolves an id in stages. A known id
 * yields its constant's class. An entry in lookupCache, or a default reference to Message2, drives
 * a chain of class-loader attempts that falls back to Message2. getName follows the same lookup
 * but never creates a default, so unknown ids get a formatted placeholder name.
 */
package unnamed;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.ClockConfiguration;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.DiagnosticData;
import com.fendevio.protocol.DiagnosticMetadata;
import com.fendevio.protocol.EllipseShape;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.NewFirmwareData;
import com.fendevio.protocol.NewFirmwareMetadata;
import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.PasskeyEntry;
import com.fendevio.protocol.ProtocolUpgrade;
import com.fendevio.protocol.SecurityExchange;
import com.fendevio.protocol.Snapshot;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncData;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum MessageType
{
	UNDEFINED(-1, null),
	
	NULL(0x00, NullMessage.class),
	
	DEVICE_INFORMATION(0x01, DeviceInformation.class),
	
	PROTOCOL_UPGRADE(0x02, ProtocolUpgrade.class),
	
	DEVICE_STATUS(0x04, DeviceStatus.class),
	
	SECURITY_EXCHANGE(0x05, SecurityExchange.class),
	
	PASSKEY_ENTRY(0x06, PasskeyEntry.class),
	
	SYNC_BEGIN(0x07, SyncBegin.class),
	
	SYNC_DATA(0x08, SyncData.class),
	
	SYNC_END(0x09, SyncEnd.class),
	
	STROKE_BEGIN(0x0a, StrokeBegin.class),
	
	STROKE_END(0x0b, StrokeEnd.class),
	
	LINE_PATH(0x0c, LinePath.class),
	
	CURVE_PATH(0x0d, CurvePath.class),
	
	CIRCLE_SHAPE(0x0e, CircleShape.class),
	
	ELLIPSE_SHAPE(0x0f, EllipseShape.class),
	
	SNAPSHOT(0x11, Snapshot.class),
	
	VIEWPORT(0x12, Viewport.class),
	
	DEVICE_SETTING(0x15, DeviceSetting.class),
	
	NEW_FIRMWARE_DATA(0x17, NewFirmwareData.class),
	
	NEW_FIRMWARE_METADATA(0x18, NewFirmwareMetadata.class),
	
	DIAGNOSTIC_DATA(0x19, DiagnosticData.class),
	
	DIAGNOSTIC_METADATA(0x1a, DiagnosticMetadata.class),
	
	WORKSPACE(0x1b, Workspace.class),
	
	CLOCK_CONFIGURATION(0x1d, ClockConfiguration.class),
	
	DEVICE_RESET(0x1f, DeviceReset.class),
	;
	
	/**
	 * These null initializers run before the static block only because they sit above it in the
	 * source; moved below it, they would wipe the filled maps.
	 */
	private static Map<Integer, MessageType> byId = null;
	
	private static Map<String, MessageType> byName = null;
	
	static
	{
		byId = new HashMap<Integer, MessageType>();
		byName = new HashMap<String, MessageType>();
		
		for(MessageType value : MessageType.values())
		{
			// UNDEFINED has a null payloadClass, so reading its class names below would throw
			// NullPointerException.
			if(value == UNDEFINED)
			{
				continue;
			}
			
			byId.put(value.id, value);
			
			String name = value.name().toUpperCase();
			String className = value.payloadClass.getSimpleName();
			String fullClassName = value.payloadClass.getName();
			
			// Each constant is reachable by three uppercased keys: its constant name, its
			// payload's simple class name and its fully qualified class name.
			byName.put(name.toUpperCase(), value);
			byName.put(className.toUpperCase(), value);
			byName.put(fullClassName.toUpperCase(), value);
		}
	}
	
	/**
	 * No constant uses 0x1e, so fromId(0x1e) returns UNDEFINED.
	 */
	public static int EXTENDED_TYPE = 0x1e;
	
	/**
	 * Describes where a payload class lives; a non-null clazz lets getMessageClass skip loading by
	 * name.
	 */
	public static final class ClassReference
	{
		public final int type;
		public final String className;
		public final ClassLoader loader;
		public final Class<? extends Message2> clazz;
		
		/**
		 * Derives loader and name from clazz, so clazz must not be null here.
		 */
		public ClassReference(int type, Class<? extends Message2> clazz)
		{
			this.type = type;
			this.clazz = clazz;
			this.loader = clazz.getClassLoader();
			this.className = clazz.getName();
		}
		
		public ClassReference(int type, String className, ClassLoader loader, Class<? extends Message2> clazz)
		{
			this.type = type;
			this.className = className;
			this.loader = loader;
			this.clazz = clazz;
		}
	}
	
	/**
	 * Guarded by synchronizing on the map itself in lookupLocation.
	 */
	private static HashMap<Integer, ClassReference> lookupCache = new HashMap<Integer, ClassReference>();
	
	/**
	 * Example: 0x0c maps to LINE_PATH and returns LinePath.class directly. An uncached unknown id
	 * such as 0x30 gets the default reference, whose clazz is Message2, so no loading happens. The
	 * loader chain below runs only for cached references with a null clazz.
	 */
	public static Class<? extends Message2> getMessageClass(int messageType, final ClassLoader classLoader)
	{
		ClassLoader loader;
		Class<? extends Message2> payloadClass = null;
		
		ClassReference location = lookupLocation(messageType, true);
		
		if(location.clazz != null)
		{
			payloadClass = location.clazz;
		}
		else
		{
			if(location.loader != null)
			{
				try
				{
					// asSubclass throws ClassCastException for a class that is not a Message2
					// subtype, and the catch swallows it like a missing class.
					payloadClass = location.loader.loadClass(location.className).asSubclass(Message2.class);
					
					return payloadClass;
				}
				catch(Exception exc)
				{
					/* ignore */
				}
			}
			
			// A null caller loader falls back to ClassLoaders.getDefault().
			loader = (classLoader != null ? classLoader : ClassLoaders.getDefault());
			
			try
			{
				payloadClass = loader.loadClass(location.className).asSubclass(Message2.class);
			}
			catch(Exception exc)
			{
				try
				{
					// The last attempt uses Message2's own loader; if that also fails, the result
					// is Message2 itself.
					payloadClass = defaultLocation(messageType).loader.loadClass(location.className).asSubclass(Message2.class);
				}
				catch(Exception cnf)
				{
					payloadClass = Message2.class;
				}
			}
		}
		
		return payloadClass;
	}
	
	/**
	 * With createDefault false, an unknown id missing from the cache returns null, which getName
	 * relies on.
	 */
	private static ClassReference lookupLocation(int messageType, boolean createDefault)
	{
		ClassReference location;
		
		MessageType value = MessageType.fromId(messageType);
		
		if(value != UNDEFINED)
		{
			location = new ClassReference(messageType, value.payloadClass);
		}
		else
		{
			synchronized(lookupCache)
			{
				if(lookupCache.containsKey(messageType))
				{
					location = lookupCache.get(messageType);
				}
				else
				{
					location = (createDefault ? defaultLocation(messageType) : null);
				}
			}
		}
		
		return location;
	}
	
	/**
	 * Never returns null; -1 is not in byId, so it also comes back as UNDEFINED through the
	 * fallback.
	 */
	public static MessageType fromId(int messageType)
	{
		MessageType messageClass = byId.get(messageType);
		
		return (messageClass != null ? messageClass : MessageType.UNDEFINED);
	}
	
	public static String getName(int messageType)
	{
		String name = null;
		
		MessageType value = fromId(messageType);
		
		if(value != UNDEFINED)
		{
			name = value.name().toUpperCase();
		}
		else
		{
			ClassReference location = lookupLocation(messageType, false);
			
			// Locale.ROOT keeps the hex digits independent of the default locale; for example,
			// 0x03 gives UNKNOWN_MESSAGE_TYPE_0x3 and -1 gives UNKNOWN_MESSAGE_TYPE_0xffffffff.
			name = (location != null ? location.className : String.format(Locale.ROOT, "UNKNOWN_MESSAGE_TYPE_0x%x", messageType));
		}
		
		return name;
	}
	
	private static int defaultLimit = 32;
	
	public static Class<? extends Message2> getMessageClassFor(int messageType)
	{
		// Passing null makes any loader fallback use the default class loader.
		Class<? extends Message2> result = getMessageClass(messageType, null);
		
		return result;
	}
	
	private MessageType(int value, Class<? extends Message2> payloadClass)
	{
		this.id = value;
		this.payloadClass = payloadClass;
	}
	
	private static ClassReference defaultLocation(int messageType)
	{
		// Carries Message2.class already, so getMessageClass returns it without a name lookup.
		return new ClassReference(messageType, "com.fendevio.protocol.Message", Message2.class.getClassLoader(), Message2.class);
	}
	
	/**
	 * Key into byId; a second constant with the same id would replace the first in that map.
	 */
	public final int id;
	
	private final Class<? extends Message2> payloadClass;
}
