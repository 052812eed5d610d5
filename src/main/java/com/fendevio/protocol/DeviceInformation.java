package com.fendevio.protocol;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.DeviceModel;
import unnamed.IdentifierParser;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.Pair2;
import unnamed.PackedVersion;
import unnamed.PairingAddress;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;
import unnamed.StringUtils;
import unnamed.Utf8Codec;

/**
 * <p>Describes a device.</p>
 * 
 * <h2>Request Fields</h2>
 * <p>Fields available when delivery=REQUEST.</p>
 * 
 * <table>
 * <tr><th>Field</th> <th>Offset(octets)</th> <th>Size(octets)</th> <th>Description</th></tr>
 * <tr><td>requestEui</td> <td>0</td> <td>6</td> <td>Request originator EUI.</td></tr>
 * </table>
 * 
 * <h2>Response Fields</h2>
 * <p>Fields available when delivery=RESPONSE.</p>
 * 
 * <table>
 * <tr><th>Field</th> <th>Offset(octets)</th> <th>Size(octets)</th> <th>Description</th></tr>
 * <tr><td>serialNumber</td> <td>0</td> <td>16</td> <td>Serial number string</td></tr>
 * <tr><td>modelNumber</td> <td>16</td> <td>4</td> <td>Device model number</td></tr>
 * <tr><td>firmwareVersion</td> <td>20</td> <td>4</td> <td>Firmware version</td></tr>
 * <tr><td>physicalWidth</td> <td>24</td> <td>2</td> <td>Width in units of 0.1 mm</td></tr>
 * <tr><td>physicalHeight</td> <td>26</td> <td>2</td> <td>Height in units of 0.1 mm</td></tr>
 * <tr><td>flags</td> <td>28</td> <td>1</td> <td>Bit 7 requireSecurityExchange, bit 6 requireEncryption, bit 5 requireConnectionPasskey,
 * bit 4 requireConfigurationPasskey, bit 3 disableSharing, bit 1 analog, bit 0 inuse; also holds the level</td></tr>
 * <tr><td>friendlyName</td> <td>29</td> <td>32</td> <td>Device friendly name</td></tr>
 * <tr><td>btaddr</td> <td>61</td> <td>6</td> <td>6-byte/48-bit Bluetooth address</td></tr>
 * <tr><td>wifimacaddr</td> <td>67</td> <td>6</td> <td>6-byte/48-bit MAC address of the Wifi NIC</td></tr>
 * <tr><td>portNumber</td> <td>73</td> <td>2</td> <td>Network port number</td></tr>
 * <tr><td>ipaddrv4</td> <td>75</td> <td>4</td> <td>4-byte Ipv4 address</td></tr>
 * <tr><td>ipaddrv6</td> <td>79</td> <td>16</td> <td>16-byte Ipv6 address</td></tr>
 * </table>
 */
@RetainedLevelMarker(level = 6)
@RetainedLevelAnnotation(level = 95)
public class DeviceInformation extends Message2
{
	/**
	 * <p>Holds the interface set by {@link #findInterfaceFor(Inet4Address)}.</p>
	 */
	private static Pair2<NetworkInterface,Inet4Address> cachedInterface = null;
	
	/**
	 * <p>Arbitrary object storage for client purposes.</p>
	 */
	public Object attachment2;
	
	public DeviceInformation(int delivery)
	{
		super(MessageType.DEVICE_INFORMATION, delivery);
		normalizeFlags();
	}
	
	public DeviceInformation(int delivery, int protocolVersion)
	{
		super(delivery, protocolVersion);
		
		normalizeFlags();
	}
	
	public DeviceInformation(byte[] buffer, int off, int len)
	{
		super(buffer, off, len);
	}
	
	/**
	 * <p>Sets the default flag values of RESPONSE messages.</p>
	 */
	private void normalizeFlags()
	{
		if (getDelivery() == 2)
		{
			// requireSecurityExchange
			requireResponse();
			data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, true, 7) & 0xff);
			
			// requireEncryption
			requireResponse();
			data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, true, 6) & 0xff);
			
			// requireConnectionPasskey
			requireResponse();
			data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, false, 5) & 0xff);
			
			// requireConfigurationPasskey
			requireResponse();
			data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, false, 4) & 0xff);
			
			// level
			requireResponse();
			data[headerEnd()+28] = (byte)(ByteUtils.setBits(data[headerEnd()+28] & 0xff, 0, 3, 2) & 0xff);
			
			setAnalog(true);
			setInUse(true);
		}
	}
	
	/**
	 * <p>Builds a {@link PairingAddress} of the device, if possible.</p>
	 * 
	 * @return a {@link PairingAddress} that represents this device, or {@code null} if no IPv4 address or port is set.
	 */
	private PairingAddress buildSocketAddress()
	{
		Inet4Address ipv4 = getIpv4Address();
		int port = getPortNumber();
		
		PairingAddress candidate;
		if (ipv4 == null || port == 0)
			candidate = null;
		else
		{
			candidate = new PairingAddress(
				ipv4,
				port,
				1);
			
			// Carry over the specified attachment object, if any.
			candidate.payload = attachment2;
		}
		
		return candidate;
	}
	
	/**
	 * <p>List of registered 4-byte IPV4 ranges</p>
	 */
	public static final class Ipv4Ranges
	{
		/**
		 * <p>4-byte IPV4 range</p>
		 */
		public static final class Ipv4Range
		{
			/**
			 * <p>Numeric (sequence) value, used to indicate which range classifier has the highest precedence.</p>
			 */
			public final int ordinal;
			
			/**
			 * <p>Constant string description.</p>
			 */
			public final String label;
			
			/**
			 * <p>Network address.</p>
			 */
			public final long network;
			
			/**
			 * <p>Prefix length of the ipv4 CIDR notation.</p>
			 */
			public final int prefixLength;
			/**
			 * <p>Network mask derived from {@link #prefixLength}.</p>
			 */
			public final long netmask;
			
			private Ipv4Range(int ordinal, String name, long network, int prefixLength)
			{
				this.ordinal = ordinal;
				label = name;
				this.network = network;
				this.prefixLength = prefixLength;
				
				long netmask = 0;
				for (int i = 32-prefixLength; i < 32; ++i)
					netmask |= 1 << i;
				
				this.netmask = netmask & 0xffffffffL;
			}
			
			/**
			 * <p>Attempts to classify the specified address, returning {@code null} if not possible.</p>
			 * 
			 * @param address the {@link Inet4Address} to classify.
			 * 
			 * @return the {@link Ipv4Range} matching {@code address}, or {@code null} if not recognized.
			 */
			public static final Ipv4Range classify(Inet4Address address)
			{
				Ipv4Range r = null;
				if (address != null)
				{
					long n = ByteUtils.readLong(address.getAddress(), 0, 4);
					if (n != 0)
					{
						// First match in list order wins
						for (Ipv4Range test : values)
						{
							if (test.network == (test.netmask & n))
							{
								r = test;
								break;
							}
						}
					}
				}
				
				return r;
			}
			
			/**
			 * <p>Multicast</p>
			 */
			public static final Ipv4Range MULTICAST      = new Ipv4Range(-1, "MULTICAST",   0xe0000000L, 28);
			
			/**
			 * <p>localhost</p>
			 */
			public static final Ipv4Range LOCALHOST      = new Ipv4Range(1, "LOCALHOST",     0x7f000001L, 32);
			
			/**
			 * <p>link local</p>
			 */
			public static final Ipv4Range LINK_LOCAL     = new Ipv4Range(2, "LINK_LOCAL",    0xa9fe0000L, 16);
			
			/**
			 * <p>private class C</p>
			 */
			public static final Ipv4Range PRIVATE_C      = new Ipv4Range(3, "PRIVATE_C",     0xc0a80000L, 16);
			
			/**
			 * <p>private class B</p>
			 */
			public static final Ipv4Range PRIVATE_B      = new Ipv4Range(4, "PRIVATE_B",     0xac100000L, 12);
			
			/**
			 * <p>private class A</p>
			 */
			public static final Ipv4Range PRIVATE_A      = new Ipv4Range(5, "PRIVATE_A",     0x0a000000L, 8);
			
			/**
			 * <p>Public IPV4 address (fallback, matches any address; listed last)</p>
			 */
			public static final Ipv4Range PUBLIC         = new Ipv4Range(6, "PUBLIC",        0x00000000L, 0);
			
			/**
			 * <p>Lists the registered address ranges</p>
			 */
			public static final Ipv4Range[] values =
			{
				MULTICAST,
				LOCALHOST,
				LINK_LOCAL,
				PRIVATE_C,
				PRIVATE_B,
				PRIVATE_A,
				PUBLIC
			};
		}
	}
	
	/**
	 * <p>Retrieves a multicast-capable interface with an IPV4 address, or the interface cached
	 * by {@link #findInterfaceFor(Inet4Address)} if one is set.</p>
	 * 
	 * @return a 2-tuple containing the interface and a valid IPV4 address bound to the interface.
	 */
	public static synchronized Pair2<NetworkInterface,Inet4Address> findMulticastInterface()
	{
		Pair2<NetworkInterface,Inet4Address> match = null;
		if (cachedInterface != null)
			match = cachedInterface;
		else try
		{
			Inet4Address target = null;
			NetworkInterface test = null;
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();

			Inet4Address a;
			while (nics.hasMoreElements())
			{
				NetworkInterface candidate = nics.nextElement();
				if (!candidate.isUp() ||
					!candidate.supportsMulticast() ||
					candidate.isVirtual() ||
					candidate.isLoopback())
				{
					continue;
				}
				
				for (Enumeration<InetAddress> addrs = candidate.getInetAddresses(); addrs.hasMoreElements();)
				{
					InetAddress test2 = addrs.nextElement();
					if (test2 instanceof Inet4Address)
					{
						a = (Inet4Address)test2;
						boolean winner = false;
						
						if (test == null || target == null)
							winner = true;
						else
						{
							// Prefer the address whose range has the higher ordinal
							Ipv4Ranges.Ipv4Range base = Ipv4Ranges.Ipv4Range.classify(target);
							Ipv4Ranges.Ipv4Range candidate2 = Ipv4Ranges.Ipv4Range.classify(a);
							
							if (base == null && candidate2 != null)
								winner = true;
							else if (candidate2 != null && candidate2.ordinal > base.ordinal)
								winner = true;
						}
						
						if (winner)
						{
							target = (Inet4Address)test2;
							test = candidate;
						}
					}
				}
			}
						
			// Best candidate:
			if (test != null && target != null)
				match = new Pair2<NetworkInterface,Inet4Address>(test, target);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return match;
	}
	
	/**
	 * <p>Retrieves {@link NetworkInterface} for which the specified {@code target} address is bound, if any.</p>
	 * 
	 * @param target an ipv4 address to match against available interfaces.
	 * 
	 * @return a 2-tuple containing the interface and the specified {@code address} (if found), {@code null} otherwise.
	 */
	public static synchronized Pair2<NetworkInterface,Inet4Address> findInterfaceFor(Inet4Address target)
	{
		Pair2<NetworkInterface,Inet4Address> candidate = null;
		try
		{
			// A loopback address is returned without an interface.
			if (target != null && target.isLoopbackAddress())
			{
				candidate = new Pair2<NetworkInterface,Inet4Address>(null, target);
				cachedInterface = candidate;
			}
			else
			{
				Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();

				outer:
				while (nics.hasMoreElements())
				{
					NetworkInterface candidate2 = nics.nextElement();
					if (!candidate2.isUp() ||
						!candidate2.supportsMulticast() ||
						candidate2.isVirtual() ||
						candidate2.isLoopback())
					{
						continue outer;
					}
					
					for (Enumeration<InetAddress> addrs = candidate2.getInetAddresses(); addrs.hasMoreElements();)
					{
						InetAddress test = addrs.nextElement();
						if (test instanceof Inet4Address && ((Inet4Address)test).equals(target))
						{
							candidate = new Pair2<NetworkInterface,Inet4Address>(candidate2, target);
							cachedInterface = candidate;
							
							break outer;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return candidate;
	}
	
	/**
	 * <p>For the reported model, returns the best matching registered {@link DeviceModel}, or {@code fallback}
	 * if none matches.</p>
	 * <p>Algorithm proceeds in the following progression:</p>
	 * 
	 * <ol>
	 * <li>Attempt to match the model number exactly.</li>
	 * <li>Match the model number ignoring its last decimal digit.</li>
	 * <li>If the model number is 0, pick the model whose app size is closest to the physical height.</li>
	 * <li>Fallback to {@code fallback}.</li>
	 * </ol>
	 * 
	 * @param fallback the fallback {@link DeviceModel}.
	 * 
	 * @return {@link DeviceModel} Most-closely matching {@link DeviceModel}, or {@code fallback} if not recognized.
	 */
	private DeviceModel findModel(DeviceModel fallback)
	{
		DeviceModel best = fallback;
		
		int model = (int)(getModelNumber() & 0xffffffffL);
		if (model != 0)
		{
			for (DeviceModel test : DeviceModel.MODELS)
			{
				if (test.firmwareCode == model)
				{
					best = test;
					break;
				}
			}
			
			if (best == fallback)
			{
				for (DeviceModel test : DeviceModel.MODELS)
				{
					if (test.firmwareCode / 10 == model / 10)
					{
						best = test;
						break;
					}
				}
			}
		}
		else
		{
			// Pick the registered model with the least squared difference
			DeviceModel candidate = null;
			double e = Double.POSITIVE_INFINITY;
			for (DeviceModel test : DeviceModel.MODELS)
			{
				double e2 = Math.pow(test.appSize - getPhysicalHeight(), 2) + Math.pow(test.appSize - getPhysicalHeight(), 2);
				if (candidate == null || e2 < e)
				{
					e = e2;
					candidate = test;
				}
			}
			
			if (candidate != null)
				best = candidate;
		}
		
		return best;
	}
	
	/**
	 * <p>Gets the build time, parsed from the package implementation version.</p>
	 * 
	 * @return the build time in milliseconds, or the current time if not available.
	 */
	@SuppressWarnings("deprecation")
	public static long getBuildTimestamp()
	{
		long millis = System.currentTimeMillis();
		Package pack = Package.getPackage("com.fendevio");
		if (pack != null)
		{
			String date = pack.getImplementationVersion();
			if (!StringUtils.isBlank(date))
			{
				Date parsed = null;
				try
				{
					parsed = CalendarFactory.Formats.isoFormatDate.parse(date);
				}
				catch (Exception e)
				{
					// Ignore
				}
			
				if (parsed != null)
					millis = parsed.getTime();
			}
		}
		
		return millis;
	}
	
	/**
	 * <p>Gets the package specification version, or 0 if not available.</p>
	 * 
	 * @return The effective version of the specification, or 0 if not available.
	 */
	@SuppressWarnings("deprecation")
	public static int getSpecificationVersion()
	{
		long n = 0;
		Package pack = Package.getPackage("com.fendevio");
		if (pack != null)
		{
			String vers = pack.getSpecificationVersion();
			if (!StringUtils.isBlank(vers))
				n = PackedVersion.parseVersion(vers);
		}
		
		return (int)(n & 0xffffffffL);
	}
	
	/**
	 * <p>Produces a more flexible firmware version format, based on whichever is available (image build
	 * date, or specification version).</p>
	 */
	public static final class FirmwareVersionFormat
	{
		/**
		 * <p>Holds the version</p>
		 */
		private static int version = 0;
		
		static
		{
			int spec = DeviceInformation.getSpecificationVersion();
			if (spec > 0)
				version = spec;
			else
				version = PackedVersion.packDate(DeviceInformation.getBuildTimestamp());
		}
		
		/**
		 * <p>Formats the given firmware version.</p>
		 */
		public static String format(int version)
		{
			return PackedVersion.formatVersion(version);
		}
	}
	
	/**
	 * <p>Gets the Bluetooth or Wifi address as a String of hex digits, if possible.</p>
	 * 
	 * @return A {@link String} representing the hardware address, or {@code null} if no address exists.
	 */
	public final String getAddressString()
	{
		AddressCodec bta = getBluetoothAddress();
		String s;
		if (bta != null && bta.isValid())
		{
			s = IdentifierParser.toHexString(bta.toLong(), 48);
		}
		else
		{
			AddressCodec wifiaddr = getWifiMacAddress();
			if (wifiaddr != null && wifiaddr.isValid())
				s = IdentifierParser.toHexString(wifiaddr.toLong(), 48);
			else
				s = null;
		}
		
		return s;
	}
	
	@Override
	public final Message2 copy()
	{
		return copy2();
	}
	
	@Override
	protected final JsonObject addPayloadFields(JsonObject json, Protocol protocol)
	{
		if (protocol == Protocol.WIRELESS)
		{
			if (getDelivery() == 1)
			{
				AddressCodec addr = getRequestEui();
				if (addr != null && addr.isValid())
					json.put("requestEui", addr.toString(), null);
			}
			else if (getDelivery() == 2)
			{
				// Add model detail, if available
				DeviceModel model = findModel(null);
				String modelstr;
				if (model != null)
				{
					long mval = getModelNumber();
					boolean matches = (mval == model.firmwareCode || mval / 10 == model.firmwareCode / 10);
					
					modelstr = matches ?
						model.name :
						String.format(Locale.ROOT, "Unknown model similar to %s (P/N: %d)", model.name, model.firmwareCode);
				}
				else
					modelstr = "Unknown ";
					
				// Add firmware version, if available
				int fwver = getFirmwareVersion();
				
				json.put("serialNumber",        getSerialNumber(), null);
				json.put("makeModel",           getModelNumber(), String.format(Locale.ROOT, "%s (0x%08x)", modelstr, getModelNumber()));
				json.put("firmwareVersion",     fwver, String.format(Locale.ROOT, "%s (0x%08x)", FirmwareVersionFormat.format(fwver), fwver));
				json.put("physicalWidth",       getPhysicalWidth(), String.format(Locale.ROOT, "%1.1f mm", (double)getPhysicalWidth()/10d));
				json.put("physicalHeight",      getPhysicalHeight(), String.format(Locale.ROOT, "%1.1f mm", (double)getPhysicalHeight()/10d));
				
				json.put("requireSecurityExchange", getRequireSecurityExchange());
				json.put("requireEncryption", getRequireEncryption());
				json.put("requireConnectionPasskey", getRequireConnectionPasskey());
				json.put("requireConfigurationPasskey", getRequireConfigurationPasskey());
				
				if (getLevel() > 0)
					json.put("level",               getLevel());
					
				json.put("disableSharing",      getDisableSharing());
				json.put("analog",              getAnalog());
				
				if (getLevel() > 0)
					json.put("inuse",           getInUse());
					
				json.put("friendlyName",        getFriendlyName(), null);
				
				AddressCodec bta = getBluetoothAddress();
				if (bta != null && bta.isValid())
				{
					String btaddrstr = bta.toString();
					PairingAddress paddr;
					bta = getBluetoothAddress();
					if (bta == null)
						bta = getWifiMacAddress();
						
					if (bta != null && bta.isValid())
					{
						paddr = new PairingAddress(bta);
						paddr.payload = attachment2;
					}
					else if (getIpv4Address() != null && getPortNumber() != 0)
						paddr = buildSocketAddress();
					else
						paddr = null;
					
					// The Bluetooth address is described by its pairing address
					json.put("btaddr",              btaddrstr, paddr.toString());
				}
				
				AddressCodec mac = getWifiMacAddress();
				if (mac != null && mac.isValid())
				{
					PairingAddress paddr = buildSocketAddress();
					
					// The Wifi MAC is described by the IP socket address, if any
					json.put("wifimacaddr", mac.toString(), paddr == null ? null : paddr.toString());
				}
				
				Inet4Address ipv4 = getIpv4Address();
				Inet6Address ipv6 = getIpv6Address();
				if (ipv4 != null || ipv6 != null)
					json.put("portNumber", getPortNumber());
				
				if (ipv4 != null)
					json.put("ipaddrv4",  ipv4.getHostAddress(), null);
					
				if (ipv6 != null)
					json.put("ipaddrv6",  getIpv6Address().getHostAddress(), null);
			}
		}
		else
			return null;

		return json;
	}

	/**
	 * <p>Gets the physical width, in units of 0.1 mm.</p>
	 * 
	 * @return an {@link Integer} representing the physical width in units of 0.1 mm.
	 */
	public final int getPhysicalWidth()
	{
		requireResponse();
		return ByteUtils.readInt(data, headerEnd()+24, 2);
	}
	
	public final int getPhysicalHeight()
	{
		requireResponse();
		return ByteUtils.readInt(data, headerEnd()+26, 2);
	}
	
	public final String getSerialNumber()
	{
		requireResponse();
		return Utf8Codec.decode(data, headerEnd()+0, 16);
	}
	
	public final long getModelNumber()
	{
		requireResponse();
		return ByteUtils.readLong(data, headerEnd()+16, 4);
	}
	
	public final int getFirmwareVersion()
	{
		requireResponse();
		return ByteUtils.readInt(data, headerEnd()+20, 4);
	}
	
	public final String getFriendlyName()
	{
		requireResponse();
		return Utf8Codec.decode(data, headerEnd()+29, 32);
	}
	
	public final boolean getRequireSecurityExchange()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 7);
	}
	
	public final AddressCodec getWifiMacAddress()
	{
		requireResponse();
		AddressCodec addr = new AddressCodec(data, headerEnd()+67, 6);
		return addr.isValid() ? addr : null;
	}
	
	private final int getLevel()
	{
		requireResponse();
		return ByteUtils.getBits(data[headerEnd()+28] & 0xff, 3, 2);
	}
	
	public final boolean getDisableSharing()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 3);
	}
	
	public final boolean getRequireConfigurationPasskey()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 4);
	}
	
	public final boolean getRequireConnectionPasskey()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 5);
	}
	
	public final boolean getRequireEncryption()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 6);
	}
	
	public final boolean getAnalog()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 1);
	}
	
	public final boolean getInUse()
	{
		requireResponse();
		return ByteUtils.getBit(data[headerEnd()+28] & 0xff, 0);
	}
	
	public final AddressCodec getRequestEui()
	{
		requireRequest();
		AddressCodec addr = new AddressCodec(ByteUtils.readLong(data, headerEnd()+0, 6));
		return addr.isValid() ? addr : null;
	}
	
	public final AddressCodec getBluetoothAddress()
	{
		requireResponse();
		AddressCodec addr = new AddressCodec(data, headerEnd()+61, 6);
		return addr.isValid() ? addr : null;
	}
	
	public final int getPortNumber()
	{
		requireResponse();
		return ByteUtils.readInt(data, headerEnd()+73, 2);
	}

	public final Inet4Address getIpv4Address()
	{
		requireResponse();
		Inet4Address a;
		if (ByteUtils.isZero(data, headerEnd()+75, 4))
			a = null;
		else try
		{
			a = (Inet4Address)InetAddress.getByAddress(Arrays.copyOfRange(data, headerEnd()+75, (headerEnd()+75) + 4));
		}
		catch (Exception e)
		{
			a = null;
		}
		
		return a;
	}
	
	public final Inet6Address getIpv6Address()
	{
		requireResponse();
		Inet6Address a;
		if (ByteUtils.isZero(data, headerEnd()+79, 16))
			a = null;
		else try
		{
			a = (Inet6Address)InetAddress.getByAddress(Arrays.copyOfRange(data, headerEnd()+79, (headerEnd()+79) + 16));
		}
		catch (Exception e)
		{
			a = null;
		}
		
		return a;
	}
	
	/**
	 * <p>Sets the physical width, in units of 0.1 mm.</p>
	 * 
	 * @return DeviceInformation self, for chaining.
	 */
	public final DeviceInformation setPhysicalWidth(int stubWidth)
	{
		requireResponse();
		ByteUtils.writeInt(stubWidth, data, headerEnd()+24, 2);
		return this;
	}
	
	public final DeviceInformation setPhysicalHeight(int stubHeight)
	{
		requireResponse();
		ByteUtils.writeInt(stubHeight, data, headerEnd()+26, 2);
		return this;
	}
	
	/**
	 * <p>Sets whether the device is an analog variety.</p>
	 * 
	 * @param analog Whether or not the device is analog.
	 * 
	 * @return {@link DeviceInformation} Self, for chaining.
	 */
	public final DeviceInformation setAnalog(boolean analog)
	{
		requireResponse();
		data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, analog, 1) & 0xff);
		return this;
	}

	/**
	 * <p>Sets whether or not the device is in use.</p>
	 * 
	 * @param inuse Whether or not the device is in use.
	 * 
	 * @return {@link DeviceInformation} Self, for chaining.
	 */
	public final DeviceInformation setInUse(boolean inuse)
	{
		requireResponse();
		data[headerEnd()+28] = (byte)(ByteUtils.setBit(data[headerEnd()+28] & 0xff, inuse, 0) & 0xff);
		return this;
	}
	
	public final DeviceInformation setFriendlyName(String friendlyName)
	{
		requireResponse();
		Utf8Codec.encode(friendlyName, data, headerEnd()+29, 32);
		return this;
	}
	
	@Override
	public Object clone()
	{
		return copy2();
	}
	
	/**
	 * <p>Makes a self-copy</p>
	 */
	public final DeviceInformation copy2()
	{
		DeviceInformation local = (DeviceInformation)super.copy();
		
		// Carry over the attachment
		local.attachment2 = this.attachment2;
		
		return local;
	}

	public void requireResponse()
	{
		if (getDelivery() != 2)
			throw new IllegalStateException("The selected field of messageType=DEVICE_INFORMATION is only accessible when messageDelivery=RESPONSE");
	}
	
	void requireRequest()
	{
		if (getDelivery() != 1)
			throw new IllegalStateException("The selected field of messageType=DEVICE_INFORMATION is only accessible when messageDelivery=REQUEST");
	}
	
	/**
	 * <p>Finds the model of this device, falling back to the first registered {@link DeviceModel}.</p>
	 * 
	 * @return {@link DeviceModel} The matching model.
	 */
	public final DeviceModel getDefaultModel()
	{
		return findModel(DeviceModel.MODELS[0]);
	}
}
