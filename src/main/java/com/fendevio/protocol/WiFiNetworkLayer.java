/*
 * Connects this device to one peer over IP. A peer is found either by listening to announcements
 * on a multicast group or by dialling a given address over TCP. isAcceptable picks the route. The
 * discovery thread waits for an announcement whose Bluetooth address matches the target, then
 * opens a UDP socket to it. A direct connect opens a TCP socket and gets its own reader thread.
 * All sockets, the connections map, the stale map and the thread list are guarded by lock, and a
 * null connections map means the layer is disabled; every loop re-checks that under the lock and
 * exits. start purges stale entries, sends announcements and drives transport timers. applyEnabled
 * tears everything down.
 */
package com.fendevio.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.ClientStreamTask;
import unnamed.ClientTask;
import unnamed.DirectClientTask;
import unnamed.DiscoveredDevice;
import unnamed.JsonObject;
import unnamed.KeyValueMap;
import unnamed.Message2;
import unnamed.NetworkLayer;
import unnamed.Numbers;
import unnamed.Pair2;
import unnamed.Packet;
import unnamed.PairingAddress;
import unnamed.StringUtils;
import unnamed.ThreadUtils;

/**
 * Network layer over Wi-Fi: multicast discovery with datagram or stream socket connections.
 */
public class WiFiNetworkLayer extends NetworkLayer {

	// Discovery addresses
	public static final PairingAddress discoveryEndpoint = new PairingAddress("239.255.42.42:4242");

	//region Settings
	//
	public static int maxPacketLength = 1460;
	/**
	 * Upper bound printed for packets-per-second in the help text, and the rate snapshotOptions
	 * reports. Both this and maxPacketLength can be overridden once by
	 * networkLayerShouldPerformStaticInitialization.
	 */
	public static int maxPacketRate = 800;
	//
	//endregion Settings

	//region Class variables
	//
	private static boolean staticInitDone = false;
	/**
	 * JSON text holding the chosen interface's macaddr (when the interface is known) and ipaddrv4,
	 * built during static initialisation; stays null if that lookup fails.
	 */
	private static String localInfo = null;

	//endregion Class variables

	private DeviceInformation deviceInfo;
	/**
	 * Client datagram socket connected to the discovered peer. The receive loop in
	 * discoverAndConnect ends once applyEnabled sets this to null and closes it.
	 */
	private DatagramSocket udpSocket;
	private ServerSocket serverSocket;
	private MulticastSocket announceSocket;
	/**
	 * Bound to the discovery port and joined to the multicast group by startDiscovery. The
	 * discovery loop stops when it is nulled or closed.
	 */
	private MulticastSocket discoverySocket;
	/**
	 * EUI derived from the requested address; discovered peers are accepted only when their
	 * Bluetooth address equals it.
	 */
	private AddressCodec macAddress;
	/**
	 * Earliest time, in milliseconds, at which start may send the next announcement.
	 */
	private long nextAnnounceTime;
	private ArrayList<Thread> threads;
	/**
	 * Open connections keyed by peer address. Null whenever the layer is disabled, which every
	 * thread treats as the signal to stop.
	 */
	private TreeMap<PairingAddress, Connection> connections;
	/**
	 * Datagram connections dropped by transmit, kept for four seconds and then purged by start.
	 */
	private TreeMap<PairingAddress, Connection> staleConnections;
	private PairingAddress connectedAddress;
	private boolean shuttingDown;
	/**
	 * Flips after each announcement; when true, a DeviceStatus message is sent alongside the
	 * device information.
	 */
	private boolean announceToggle;
	private KeyValueMap settings;
	private Object lock;

	//region Factories
	//
	private TransportLayer.TransportLayerFactory transportFactory;
	private SessionLayer.SessionLayerFactory sessionFactory;

	//
	//endregion Factories

	//region Construction
	//
	public WiFiNetworkLayer(String initialOptions) {
		// Passing null factories makes the main constructor fall back to the default transport and
		// session factories.
		this(initialOptions, null, null);
	}
	public WiFiNetworkLayer(String initialOptions, TransportLayer.TransportLayerFactory transportFactory, SessionLayer.SessionLayerFactory sessionFactory) {
		settings = new KeyValueMap(initialOptions);
		configure(settings);
		// Applied only when the option is absent, so an explicit packets-per-second in the options
		// always wins over 2500.
		if (!settings.containsKey("packets-per-second"))
			getOptions().setPacketsPerSecond(2500);

		lock = new Object();
		this.transportFactory = transportFactory != null ? transportFactory : new TransportLayer.TransportLayerFactory();
		this.sessionFactory = sessionFactory != null ? sessionFactory : new SessionLayer.SessionLayerFactory();
		// A missing or blank name becomes the empty string.
		name = StringUtils.defaultIfBlank(settings.get("name"), "");
	}
	//
	//endregion Construction

	//region Connection management
	//
	private Connection findConnection(TransportLayer presentationLayer) {
		// Matches by reference identity of the transport, not by address. It returns null when the
		// layer is disabled or no connection owns the transport. Callers such as transmit and
		// sendPacket already hold lock; the nested synchronized is reentrant.
		synchronized (lock) {
			if (connections != null)
				for (Map.Entry<PairingAddress, Connection> entry : connections.entrySet()) {
					Connection connection = entry.getValue();
					if (connection.transport == presentationLayer)
					{ return connection; }
				}
			return null;
		}
	}
	/**
	 * Removes the connection that owns transport, closes it, aborts the transport, notifies
	 * listeners and resets the network status to 1. If no connection owns the transport it returns
	 * before any of that, so a second call for the same transport does nothing.
	 */
	@Override
	public final void transmit(TransportLayer transport, String reason) {
		synchronized (lock) { if (connections == null) { return; }
			Connection connection = findConnection(transport);
			if (connection != null) {
				connections.remove(connection.address);
				if (connection.socket == null) { // datagram connection
					staleConnections.put(connection.address, connection);
					// 4 * 1000 = 4000 ms from now; start removes the entry once staleUntil is at
					// or before the current time.
					connection.staleUntil = System.currentTimeMillis() + 4 * 1000;
				}
				connection.close();
			} else return;

			SessionLayer sessionLayer = transport.sessionLayer;
			transport.abort();
			notifyListeners(sessionLayer);
			DeviceStatus.NetworkStatus.kind.setLevel(this, 1, null);
			if (deviceInfo != null) deviceInfo.setInUse(false);
		}
	}
	private void handleControl(DiscoveredDevice peer) {
	}
	//
	//endregion Connection management

	//region Client-Server start
	//
	public static void discoverAndConnect(WiFiNetworkLayer self) {
		// Runs on the discovery thread in three phases. First it reads announcements until one
		// matches macAddress and carries an IP. Then it sets up a UDP connection to that peer.
		// Finally it closes discovery and receives datagrams for the transport until the UDP
		// socket is removed.
		DeviceStatus.NetworkStatus.kind.setLevel(self, 4097, null);
		if (self.deviceInfo != null)
			self.deviceInfo.setInUse(true);
		AddressCodec macAddress = self.macAddress;
		for (Object listener : self.listeners) { }

		PairingAddress connectedAddress = null;
		TransportLayer transport = null;
		SessionLayer sessionLayer = null;
		// 100 bytes, the same size as the announcement packets built in start.
		Packet packet = new Packet(100);
		while (true) {
			MulticastSocket discoverySocket;
			// The socket is read under the lock but used outside it, so applyEnabled can null and
			// close it; the close makes receive throw and the loop ends.
			synchronized (self.lock)
			{ discoverySocket = self.discoverySocket; }
			if (discoverySocket == null)
			{ break; }

			// Clears the buffer so a shorter datagram cannot leave bytes from the previous
			// announcement behind.
			ByteUtils.fillZero(packet.data, 0, packet.data.length);
			DatagramPacket datagramPacket = new DatagramPacket(packet.data, 0, packet.data.length);
			try { discoverySocket.receive(datagramPacket); }
			catch (IOException e)
			{ break; }

			JsonObject obj = new JsonObject();
			obj.put("host", datagramPacket.getAddress().toString(), null);
			byte[] addressBytes = datagramPacket.getAddress().getAddress();
			// Only a 4-byte address gets an ipaddrv4 entry; its bytes are read one at a time and
			// joined as dotted decimal.
			if (addressBytes != null && addressBytes.length == 4)
				obj.put("ipaddrv4", String.format(Locale.ROOT, "%d.%d.%d.%d",
						ByteUtils.readInt(addressBytes, 0, 1),
						ByteUtils.readInt(addressBytes, 1, 1),
						ByteUtils.readInt(addressBytes, 2, 1),
						ByteUtils.readInt(addressBytes, 3, 1)), null);
			obj.putInt("port", datagramPacket.getPort());
			DiscoveredDevice peer = new DiscoveredDevice(packet, Double.NaN, obj);

			// Process discovered peer if it's an appropriate device

			DeviceInformation deviceInfo = peer.information;
			// Datagrams that yield no device information are skipped without touching shared
			// state.
			if (deviceInfo == null) continue;

			synchronized (self.lock) {
				// Re-checked after the blocking receive because the layer may have been disabled
				// meanwhile.
				if (self.connections == null)
					break;

				DeviceStatus.NetworkStatus.kind.setLevel(self, 4097, null);
				if (self.deviceInfo != null)
					self.deviceInfo.setInUse(true);

				self.handleControl(peer);
				if (self.connections == null)
					break;

				// A null macAddress never matches. IPv4 is preferred; the IPv6 address is used
				// only when no IPv4 one is present, and a peer with neither keeps the loop going.
				if ((self.macAddress != null && self.macAddress.equals(deviceInfo.getBluetoothAddress()))) {
					Inet4Address ipv4 = deviceInfo.getIpv4Address();
					InetAddress ipaddr = ipv4 == null ? deviceInfo.getIpv6Address() : ipv4;
					if (ipaddr != null) {
						connectedAddress = new PairingAddress(ipaddr,
								deviceInfo.getPortNumber(), 1);
						break;
					}
				}
			}
		}

		// Stays null when the loop ended by close, error or disabling, so no UDP setup happens.
		if (connectedAddress != null) {
			self.notifyDisconnected(connectedAddress);
			// Setup happens only if the layer is still enabled. Any exception is reported through
			// handleFailure, and both transport and sessionLayer are cleared so the receive phase
			// below is skipped.
			synchronized (self.lock) { if (self.connections != null) {
				// Initialise a UDP client
				try {
					self.udpSocket = new DatagramSocket();
					self.udpSocket.connect(connectedAddress.toSocketAddress());
					self.startScheduler();
					transport = self.transportFactory.create(self);
					sessionLayer = self.sessionFactory.createSession(transport);
					transport.applyOptions(self.settings);

					Connection connection = new Connection();
					connection.datagram = true;
					connection.address = connectedAddress;
					connection.transport = transport;
					// A datagram connection has no socket or thread of its own; sendPacket writes
					// through the shared udpSocket instead.
					self.connections.put(connection.address, connection);
				} catch(Exception e) {
					self.handleFailure(e, "WiFiNetworkLayer.clientThread");
					sessionLayer = null;
					transport = null;
				}

				// Ready for action!

				if (transport != null && sessionLayer != null) {
					DeviceStatus.NetworkStatus.kind.setLevel(self, 12289, null);
					if (self.deviceInfo != null) self.deviceInfo.setInUse(true);
					transport.connect(self);
					self.notifyStopped(sessionLayer);
				}
			}}
		}
		// Once a peer is chosen or the loop ends, the multicast socket is no longer needed, so it
		// is released here under the lock.
		synchronized (self.lock) {
			if (self.discoverySocket != null) {
				self.discoverySocket.close();
				self.discoverySocket = null;
			}
		}

		DeviceStatus.NetworkStatus.kind.setLevel(self, 0, null);
		self.handleEvent(self.macAddress, sessionLayer);

		if (sessionLayer != null) {
			packet = new Packet(transport.settings.bytesPerPacket);
			while (true) {
				DatagramSocket udpSocket;
				synchronized (self.lock)
				{ udpSocket = self.udpSocket; }
				if (udpSocket == null) break;

				// The packet size comes from the transport's current setting, which can change
				// between datagrams, so the buffer is reallocated when it differs.
				int packetSize = transport.settings.bytesPerPacket;
				if (packetSize != packet.data.length)
					packet = new Packet(packetSize);
				DatagramPacket datagramPacket = new DatagramPacket(packet.data, 0, packet.data.length);
				try { udpSocket.receive(datagramPacket); }
				catch (IOException e)
				{ break; }

				// Only a datagram that fills the whole buffer and passes the checksum is
				// delivered; e.g. a 60-byte datagram with bytesPerPacket 64 is dropped.
				if (datagramPacket.getLength() != packet.data.length)
					continue; // otherwise something has gone wrong
				if (!packet.verifyChecksum())
					continue; // noise?

				// The sender's address is looked up in connections to pick the transport that
				// receives the packet.
				PairingAddress sourceAddress = new PairingAddress(datagramPacket.getSocketAddress(), 1);
				synchronized (self.lock) {
					// Returns without delivery once the layer has been disabled.
					if (self.connections == null) { return; }
					Connection connection = self.connections.get(sourceAddress);
					if (connection != null)
						transport = connection.transport;
				}
				if (transport == null)
					continue;
				self.deliverIncoming(packet, packet.data.length, transport);
			}
		}
	}
	/**
	 * Reader thread for one TCP connection keyed by privateKey. It accumulates bytes until a full
	 * packet of bytesPerPacket is present, delivers it and starts over. When the stream ends or
	 * fails it hands the transport to transmit.
	 */
	public static void readStreamLoop(WiFiNetworkLayer self, PairingAddress privateKey) {
		Socket socket = null;
		TransportLayer transport = null;
		synchronized (self.lock) {
			Connection connection = null;
			if (self.connections != null)
				connection = self.connections.get(privateKey);
			if (connection != null) {
				socket = connection.socket;
				transport = connection.transport;
			}
		}
		// Nothing to read if the connection was removed, or replaced by one without a socket,
		// before this thread ran.
		if (socket == null || transport == null)
			return;

		InputStream reader = null;
		try { reader = socket.getInputStream(); } catch (Exception ignore) { }
		if (reader != null) {
			Packet swap, packet = new Packet(transport.settings.bytesPerPacket);
			int offset = 0;
			while (true) {
				int packetSize = transport.settings.bytesPerPacket;
				// If bytesPerPacket changed, a new buffer is made and the bytes received so far
				// are carried over. For example, 40 bytes of a 64-byte packet move into a new
				// 128-byte buffer and reading resumes at offset 40.
				if (packetSize != packet.data.length) {
					swap = packet;
					packet = new Packet(packetSize);
					ByteUtils.copyBytes(packet.data, 0, swap.data, 0, offset);
				}
				int got;
				// Requests only the bytes still missing, so a read never takes bytes that belong
				// to the next packet.
				try { got = reader.read(packet.data, offset, packet.data.length - offset); }
				catch (IOException e)
				{ break; }
				// -1 at end of stream, or no progress, ends the loop.
				if (got <= 0) break;

				// Ensure entire packet is received before passing on

				offset += got;
				// Checked again because the size may have changed during the blocking read.
				packetSize = transport.settings.bytesPerPacket;
				if (packetSize != packet.data.length) {
					swap = packet;
					packet = new Packet(packetSize);
					ByteUtils.copyBytes(packet.data, 0, swap.data, 0, offset);
				}
				// Keep reading while the packet is partial, e.g. offset 600 of a 1460-byte packet.
				if (offset != packet.data.length)
					continue;

				// A whole packet has become available now
				// Stop if the connection has been removed meanwhile

				synchronized (self.lock) {
					// The connection may have been removed by transmit or by disabling while bytes
					// were arriving; then nothing is delivered.
					if (self.connections == null || !self.connections.containsKey(privateKey))
					{ transport = null; break; }
				}

				if (transport != null) {
					self.deliverIncoming(packet, offset, transport);
				}
				// Clearing the buffer and offset readies it for the next packet without
				// reallocating.
				ByteUtils.fillZero(packet.data, 0, packet.data.length);
				offset = 0;
			}
		}
		synchronized (self.lock)
		{ self.transmit(transport, "Clean disconnect from wifi network layer."); }
	}
	/**
	 * Runs on the direct-client thread. A failed TCP connect sets status 65535 with the exception
	 * and reports an error. On success it replaces any earlier connection to the same address,
	 * builds the transport and session, registers the connection, connects the transport and
	 * starts its reader thread.
	 */
	public static void openStreamConnection(WiFiNetworkLayer self, PairingAddress connectTo) {
		DeviceStatus.NetworkStatus.kind.setLevel(self, 4097, null);
		if (self.deviceInfo != null)
			self.deviceInfo.setInUse(true);

		self.notifyStateChanged(connectTo);
		self.notifyDisconnected(connectTo);
		Socket socket;
		// The blocking connect runs outside the lock so other threads can still disable the layer.
		try { socket = new Socket(connectTo.toInetAddress(), connectTo.port); }
		catch (IOException e) {
			DeviceStatus.NetworkStatus.kind.setLevel(self, 65535, e);

			self.notifyError(connectTo, 1, null);
			return;
		}
		// If the layer was disabled during the connect, the new socket is closed and nothing is
		// registered.
		synchronized (self.lock) { if (self.connections == null) { closeSocket(socket); } else {
			// Closing the old entry first keeps at most one connection per address.
			if (self.connections.containsKey(connectTo)) {
				Connection existing = self.connections.get(connectTo);
				self.connections.remove(connectTo);
				existing.close();
			}
			TransportLayer transport = self.transportFactory.create(self);
			SessionLayer sessionLayer = self.sessionFactory.createSession(transport);
			transport.applyOptions(self.settings);

			Connection connection = new Connection();
			connection.datagram = false;
			connection.address = connectTo;
			connection.socket = socket;
			connection.transport = transport;
			self.connections.put(connection.address, connection);

			DeviceStatus.NetworkStatus.kind.setLevel(self, 12289, null);
			if (self.deviceInfo != null) self.deviceInfo.setInUse(true);
			self.notifyStopped(sessionLayer);
			transport.connect(self);
			// transport.connect may already have removed the connection, for instance through
			// transmit. The reader thread is started only if the entry is still there; otherwise
			// the socket is closed.
			if (self.connections.containsKey(connectTo)) {
				connection.thread = new Thread(new ClientStreamTask(self, connectTo),
						String.format(Locale.ROOT, "%s[WiFiNetworkLayer.clientStreamSocketThread(%s)]",
								self.getName(), connectTo
						)
				);
				connection.thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
				connection.thread.start();
				self.startScheduler(); }
			else connection.close();
		} }
	}
	/**
	 * Shuts down input, then output, then closes. Each labelled block swallows only its own
	 * IOException, so a failed shutdown of one direction still lets the later steps and the final
	 * close run.
	 */
	private static void closeSocket(Socket socket) {
		if (socket != null) {
			_io_: {
				try { socket.shutdownInput(); } catch (IOException ignore) { break _io_; }
			} _io_: {
				try { socket.shutdownOutput(); } catch (IOException ignore) { break _io_; }
			} _io_: {
				try { socket.close(); } catch (IOException ignore) { }
			}
		}
	}
	//
	//endregion Client-Server start

	//region Client start
	//
	private boolean startDirectConnection(PairingAddress connectTo) {
		// applyEnabled(false) tears down any earlier state first, and a failed teardown refuses
		// the new start. Fresh maps are created before the client thread starts, so that thread
		// sees the layer as enabled.
		synchronized (this.lock) {
			if (!this.applyEnabled(false)) return false;

			this.connectedAddress = connectTo != null ? (PairingAddress) connectTo.clone() : null;
			this.threads = new ArrayList<>();

			this.connections = new TreeMap<>();
			this.staleConnections = new TreeMap<>();
			// The thread receives its own clone of the address.
			connectTo = (PairingAddress) connectTo.clone();
			final Thread thread = new Thread(new DirectClientTask(this, connectTo),
					String.format(Locale.ROOT, "%s[WiFiNetworkLayer.directClientConnectionThread(%s)]",
							this.getName(), connectTo
					)
			);
			thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
			this.threads.add(thread);
			thread.start();
			return true;
		}
	}
	/**
	 * Tears down old state, then joins the multicast group on the interface findMulticastInterface
	 * returns, or on the default interface when there is none. Maps are created only after the
	 * join succeeds; an IOException is reported and leaves the layer disabled.
	 */
	private boolean startDiscovery(PairingAddress connectTo) {
		synchronized (this.lock) {
			if (!this.applyEnabled(false)) return false;

			this.threads = new ArrayList<>();
			this.macAddress = connectTo != null ? connectTo.toEui() : null;
			this.connectedAddress = connectTo != null ? (PairingAddress) connectTo.clone() : null;
			try {
				this.discoverySocket = new MulticastSocket(discoveryEndpoint.port);
				this.discoverySocket.setReuseAddress(true);
				Pair2 platform = DeviceInformation.findMulticastInterface();
				this.discoverySocket.joinGroup(discoveryEndpoint.toSocketAddress(),
						platform != null ? (NetworkInterface) platform.first : null);

				this.connections = new TreeMap<>();
				this.staleConnections = new TreeMap<>();
				final Thread thread = new Thread(new ClientTask(this),
						String.format(Locale.ROOT, "%s[WiFiNetworkLayer.clientThread]", this.getName()));
				thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
				this.threads.add(thread);
				thread.start();
			} catch (IOException e) {
				this.handleFailure(e, "WiFiNetworkLayer.startDiscovering");
				return false;
			}
			return true;
		}
	}
	//
	//endregion Client start

	//region Helpers
	//
	public static synchronized boolean networkLayerShouldPerformStaticInitialization(PrintStream errors, String initialOptions) {
		if (!staticInitDone) {
			staticInitDone = true;
			KeyValueMap settings = new KeyValueMap(initialOptions);
			if (settings.containsKey("max-packet-rate"))
				maxPacketRate = Numbers.toInt(settings.get("max-packet-rate"));
			if (settings.containsKey("max-packet-length"))
				maxPacketLength = Numbers.toInt(settings.get("max-packet-length"));

			Pair2 platform = DeviceInformation.findMulticastInterface();
			if (platform == null || platform.first == null) {
				try {
					// failover to loopback
					platform = DeviceInformation.findInterfaceFor((Inet4Address) Inet4Address.getByAddress(new byte[] { 127, 0, 0, 1 }));
				} catch (UnknownHostException ex) {
					throw new UnsupportedOperationException("Could not create loopback address", ex);
				}
			}
			// first holds the NetworkInterface and second the IPv4 address; macaddr is added only
			// when the interface is known.
			if (platform != null && platform.second != null) {
				try {
					JsonObject device = new JsonObject();
					if (platform.first != null)
						device.put("macaddr", new AddressCodec(((NetworkInterface) platform.first).getHardwareAddress()).toString(), null);
					device.put("ipaddrv4", ((Inet4Address) platform.second).getHostAddress(), null);
					localInfo = device.toString();
				} catch (Exception ex) {
					// A failure here only prints a warning, and localInfo stays null.
					if (errors != null) synchronized (errors) {
						errors.println(String.format(Locale.ROOT,
								"WARN:\tFailed to get EUI of default network interface"));
						ex.printStackTrace(errors);
					}
				}
			} else {
				try {
					DeviceInformation.findInterfaceFor((Inet4Address) Inet4Address.getByAddress(new byte[] { 127, 0, 0, 1 }));
				} catch (UnknownHostException ex) {
					throw new UnsupportedOperationException("Could not create loopback address", ex);
				}
			}
		}
		return true;
	}
	/**
	 * Printing happens while holding the stream's monitor so the help lines stay together when
	 * other threads share the stream.
	 */
	public static void printSyntaxHelp(PrintStream stream) { if (stream!=null) synchronized (stream) {
		// Report supported settings

		stream.println("== OPTIONS FOR com.fendevio.protocol.WiFiNetworkLayer ==");
		stream.println("\tString name : a descriptive name");
		stream.println(String.format(Locale.ROOT,
				"\tint bytes-per-packet : total length (in bytes) of a packet; range=[%d,%d], default=%d",
				Packet.PacketLimits.minSize, Packet.PacketLimits.maxSize, Packet.PacketLimits.mediumSize));
		// The upper bound is the current maxPacketRate, so it reflects any override applied during
		// static initialisation.
		stream.println(String.format(Locale.ROOT,
				"\tint packets-per-second : packet rate; range=[%d,%d], default=%d",
				2, maxPacketRate, 40));
		stream.println(String.format(Locale.ROOT,
				"\tbool allow-messages-to-span-packets : true if a message can be split across multiple packets; default=false but must be true if bytes-per-packet<%d",
				Packet.PacketLimits.mediumSize));
		// The minimum payload is mediumSize minus the header length divided by eight.
		stream.println(String.format(Locale.ROOT,
				"\tbool require-padding-packets : true if whenever non-standard packet sizes are used, send additional packets comprising solely padding as required to transmit a minimum of %d bytes of payload; default is false but has no effect when true if bytes-per-packet>%d",
				Packet.PacketLimits.mediumSize - Packet.HeaderLayout.length/8,
				Packet.PacketLimits.mediumSize));
	} }
	//
	//endregion Helpers

	//region NetworkLayer
	//
	@Override
	public final void sendPacket(Packet packet, TransportLayer transport) {
		// The checksum is set before the outgoing-problem simulation. That simulation may alter
		// the packet or return null, which drops it.
		packet.updateChecksum();
		// Problem simulation
		packet = applyOutgoingProblems(packet);
		if (packet == null) return;

		// Send to (potentially aborted) connection

		synchronized (this.lock) {
			Connection connection = findConnection(transport);
			if (connection != null) {
				// A datagram packet goes to the connection's address over the shared udpSocket; a
				// stream packet is written whole to the connection's socket. Either IOException
				// drops the connection through transmit. Writing under the lock keeps packets from
				// different threads from interleaving.
				if (connection.datagram) {
					if (this.udpSocket != null) {
						notifyPacketDropped(packet, transport.sessionLayer);
						try {
							final DatagramPacket datagram = new DatagramPacket(packet.data, 0, packet.data.length,
									connection.address.toSocketAddress());
							this.udpSocket.send(datagram);
						} catch (IOException ex) {
							this.transmit(transport, "IO Exception writing packet: " + ex.getMessage());
						}
					}
				} else {
					if (connection.socket != null) {
						notifyPacketDropped(packet, transport.sessionLayer);
						try {
							OutputStream writer = connection.socket.getOutputStream();
							writer.write(packet.data, 0, packet.data.length);
						} catch (IOException ex) {
							this.transmit(transport, "IO Exception writing packet: " + ex.getMessage());
						}
					}
				}
			}
		}
	}
	@Override
	public final boolean isAcceptable(PairingAddress status) {
		if (status.proto == 1)
			return startDirectConnection(status);
		else
			return startDiscovery(status);
	}
	/**
	 * With true it first tries a graceful stop. It closes the server socket and asks each
	 * transport to initiateShutdown. If any agrees, it returns true at once and leaves connections
	 * open. While shuttingDown is set, later calls keep returning true until the map is empty.
	 * Otherwise, or with false, it detaches all state and closes it. It returns false only if a
	 * thread fails to stop in time.
	 */
	@Override
	public final boolean applyEnabled(boolean enabled) {
		ServerSocket shutdownServerSocket = null;
		boolean success = true;
		boolean anyDisabled = false;
		if (enabled) synchronized (this.lock) {
			shutdownServerSocket = this.serverSocket;
			this.serverSocket = null;
			if (shutdownServerSocket != null) {
				try { shutdownServerSocket.close(); } catch (IOException ignore) { }
				anyDisabled = true;
			}
			if (!(this.shuttingDown)) {
				this.shuttingDown = true;
				boolean closing = false;
				if (this.connections != null)
				for (final Connection connection : this.connections.values()) {
					if (connection.transport.initiateShutdown("WiFiNetworkLayer.networkLayerShouldShutdown")) closing = true;
				}
				if (closing) return true;
				// No transport began a graceful shutdown, so the flag is reset and the hard
				// teardown below runs.
				this.shuttingDown = false;
			} else if (this.connections != null && !(this.connections.isEmpty())) return true;
		}

		DatagramSocket shutdownUdpSocket;
		MulticastSocket shutdownAnnounceSocket;
		MulticastSocket shutdownDiscoverySocket;
		ArrayList<Thread> shutdownThreads;
		TreeMap<PairingAddress, Connection> shutdownConnections;
		// Fields are detached under the lock but closed and joined outside it. Threads blocked in
		// receive or read then fail and see nulls, and can take the lock while they are awaited.
		synchronized (this.lock) {
			shutdownServerSocket = this.serverSocket;
			this.serverSocket = null;

			anyDisabled = anyDisabled || (this.udpSocket != null) || (this.announceSocket != null)
					|| (this.discoverySocket != null) || (this.serverSocket != null)
					|| ((this.connections != null) && (!(this.connections.isEmpty())));

			shutdownUdpSocket = this.udpSocket;
			this.udpSocket = null;
			shutdownAnnounceSocket = this.announceSocket;
			this.announceSocket = null;
			shutdownDiscoverySocket = this.discoverySocket;
			this.discoverySocket = null;

			shutdownThreads = this.threads;
			this.threads = null;
			this.stopScheduler();

			shutdownConnections = this.connections;
			this.connections = null;
			this.staleConnections = null;
		}

		// Each transport is aborted and listeners are told before its socket is closed and its
		// reader thread awaited.
		if (shutdownConnections != null) {
			for (Connection connection : shutdownConnections.values()) {
				SessionLayer sessionLayer = connection.transport.sessionLayer;
				connection.transport.abort();
				this.notifyListeners(sessionLayer);

				DeviceStatus.NetworkStatus.kind.setLevel(this, 1, null);
				if (this.deviceInfo != null) this.deviceInfo.setInUse(false);
				connection.close();
			}
		}
		if (shutdownUdpSocket != null) shutdownUdpSocket.close();
		if (shutdownAnnounceSocket != null) shutdownAnnounceSocket.close();
		if (shutdownDiscoverySocket != null) shutdownDiscoverySocket.close();
		if (shutdownServerSocket != null)
			try { shutdownServerSocket.close(); } catch (IOException ignore) { }
		if (shutdownThreads != null)
		for (Thread thread : shutdownThreads) if (!ThreadUtils.awaitStop(thread, 1850)) success = false;
		// Status and the success or failure report are issued only if something had actually been
		// open.
		if (anyDisabled) {
			DeviceStatus.NetworkStatus.kind.setLevel(this, 0, null);
			// display success or failure, with possible exception
			if (success)
				this.handleException(null);
			else
				this.handleException(new IllegalStateException("Not all threads were shut down cleanly"));
		}
		return success;
	}
	@Override
	public final DeviceInformation getDeviceInfo() { return deviceInfo; }
	@Override
	public final long nowMillis() { return System.currentTimeMillis(); }
	@Override
	public final Options snapshotOptions() {
		// The base options have their packet size and rate replaced by the static maxima, 1460 and
		// 800 unless overridden.
		Options newOptions = super.snapshotOptions();
		newOptions.setBytesPerPacket(maxPacketLength);
		newOptions.setPacketsPerSecond(maxPacketRate);
		return newOptions;
	}
	@Override
	public final void start() {
		// Under the lock it purges expired stale entries, copies the open connections and possibly
		// announces. Transport timers then run outside the lock on that copy, so a timer task can
		// call transmit without changing the map during iteration.
		long timeNow = System.currentTimeMillis();
		ArrayList<Connection> connections;
		synchronized (lock) { if (this.connections == null) return;
			if (staleConnections != null) { ArrayList<PairingAddress> purge = null;
				for (Map.Entry<PairingAddress, Connection> entry : staleConnections.entrySet()) {
					long time = entry.getValue().staleUntil;
					// A staleUntil of 0 is never purged; only a deadline at or before now is.
					if (time > 0 && time <= timeNow) {
						if (purge == null) purge = new ArrayList<>();
						purge.add(entry.getKey());
					}
				} if (purge != null) for (PairingAddress item : purge) staleConnections.remove(item);
			}
			connections = new ArrayList<>(this.connections.values());
			if (announceSocket != null)
			if (this.nextAnnounceTime <= timeNow) {
				// Announcements go out at most every 3500 ms, and only when an announce socket
				// exists.
				this.nextAnnounceTime = 3500 + timeNow;
				final boolean requiresUpdate = announceToggle;
				ArrayDeque<Message2> queue = new ArrayDeque<>();
				DeviceInformation info = getDeviceInfo();
				// In use means the highest status level is anything other than 1. When that
				// differs from the stored flag, copy2 is announced with the flag set.
				boolean inUse = DeviceStatus.NetworkStatus.kind.getMaxLevel() != 1;
				if (inUse != info.getInUse()) {
					info = info.copy2();
					info.setInUse(inUse);
				}
				queue.add(info);
				if (requiresUpdate)
					queue.add(new DeviceStatus());

				Packet packet = new Packet(100);
				ArrayList<Message2> messages = new ArrayList<>();
				// Queued messages are written into the packet's payload area, from
				// getPayloadOffset to the end of the 100-byte buffer, before the checksum is set.
				Message2.drainInto(queue, packet.data, packet.getPayloadOffset(), packet.data.length, messages);
				packet.updateChecksum();
				announceToggle = !announceToggle;
				DatagramPacket datagramPacket = new DatagramPacket(packet.data, 0, packet.data.length,
						discoveryEndpoint.toInetAddress(), discoveryEndpoint.port);
				// Send failures are ignored; the next attempt comes after the interval.
				try { announceSocket.send(datagramPacket);  }
				catch (Exception ignore) { }
			}
		}
		for (Connection conn : connections)
			conn.transport.executeTimerTasks(this, timeNow);
	}
	@Override
	public final PairingAddress currentState() {
		// The address passed to the last successful start request; null before one or when started
		// with null.
		return connectedAddress;
	}
	//
	//endregion NetworkLayer

	//region Inner classes
	//
	static final class Connection {
		/**
		 * Key under which this connection is stored in connections or staleConnections.
		 */
		public PairingAddress address;
		public boolean datagram;
		public Socket socket;
		public TransportLayer transport;
		public Thread thread;
		/**
		 * Millisecond deadline after which start purges a stale entry; 0 unless transmit moved the
		 * connection to the stale map.
		 */
		public long staleUntil;
		//
		public boolean close() {
			// The fields are cleared before closing, so a second close finds nothing and returns
			// true.
			Socket socket = this.socket; this.socket = null;
			Thread thread = this.thread; this.thread = null;
			if (socket != null) closeSocket(socket);
			// True when there was no reader thread; otherwise whether that thread stopped within
			// 1850 ms.
			return thread == null ? true : ThreadUtils.awaitStop(thread, 1850);
		}
	}
	//
	//endregion Inner classes

}
