package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import unnamed.BluetoothConnection;
import unnamed.BluetoothDiscoveryListener;
import unnamed.BluetoothMonitor;
import unnamed.DiscoveryStarter;
import unnamed.HandlerProvider;
import unnamed.KeyValueMap;
import unnamed.NetworkLayer;
import unnamed.Packet;
import unnamed.PacketSocket;
import unnamed.PairingAddress;
import unnamed.StringUtils;
import unnamed.TransportListenerAdapter;

/**
 * Network layer over Bluetooth RFCOMM: finds the board's device by its Bluetooth address, connects to it and carries
 * its fixed-size packets; one connection at a time. Error codes: 1 not reached, 2 not supported, 3 Bluetooth is off.
 */
public abstract class BluetoothNetworkLayerBase extends NetworkLayer {

	final Context context;
	private final KeyValueMap settings;
	private final TransportLayer.TransportLayerFactory transportFactory;
	private final SessionLayer.SessionLayerFactory sessionFactory;
	private final Object lock = new Object();
	private PairingAddress address;
	private BluetoothNetworkLayerDiscoverer discoverer;
	private BluetoothConnection connection;
	private TransportLayer transport;

	protected BluetoothNetworkLayerBase(Context context, String initialOptions, TransportLayer.TransportLayerFactory transportFactory, SessionLayer.SessionLayerFactory sessionFactory) {
		this.context = context.getApplicationContext();
		settings = new KeyValueMap(initialOptions);
		configure(settings);
		this.transportFactory = transportFactory != null ? transportFactory : new TransportLayer.TransportLayerFactory();
		this.sessionFactory = sessionFactory != null ? sessionFactory : new SessionLayer.SessionLayerFactory();
		name = StringUtils.defaultIfBlank(settings.get("name"), "");
		BluetoothMonitor.Holder.getInstance(this.context);
	}

	/** The device of the requested board was found: connect to it. */
	public static void onDeviceFound(BluetoothNetworkLayerBase base, BluetoothDevice device) {
		synchronized (base.lock) {
			if (base.address == null || base.connection != null) return;
			base.discoverer = null;
			base.connection = new BluetoothConnection(device, new TransportListenerAdapter(base), new PacketSocket.Reserved());
		}
	}

	/** The board could not be found or connected to; only the first error of an attempt is reported. */
	public static void onError(BluetoothNetworkLayerBase base, PairingAddress address, int code, Exception exception) {
		synchronized (base.lock) {
			if (base.address == null) return;
		}
		base.applyEnabled(false);
		DeviceStatus.NetworkStatus.kind.setLevel(base, 65535, exception);
		base.notifyError(address, code, exception);
	}

	/** The socket is connected: a transport and session for it, the handle its packets come back with. */
	public static Object create(BluetoothNetworkLayerBase base, int bytesPerPacket, boolean reserved) {
		synchronized (base.lock) {
			if (base.connection == null) return null;
			base.getOptions().setBytesPerPacket(bytesPerPacket);
			TransportLayer transport = base.transportFactory.create(base);
			SessionLayer sessionLayer = base.sessionFactory.createSession(transport);
			transport.applyOptions(base.settings);
			base.transport = transport;
			DeviceStatus.NetworkStatus.kind.setLevel(base, 12289, null);
			base.notifyStopped(sessionLayer);
			transport.connect(base);
			base.startScheduler();
			return transport;
		}
	}

	/** A packet read from the socket. */
	public static void send(BluetoothNetworkLayerBase base, TransportLayer transport, byte[] data) {
		synchronized (base.lock) {
			if (transport == null || transport != base.transport) return;
		}
		Packet packet = new Packet(data.length);
		System.arraycopy(data, 0, packet.data, 0, data.length);
		base.deliverIncoming(packet, data.length, transport);
	}

	/** The socket has closed. */
	public static void release(BluetoothNetworkLayerBase base, TransportLayer transport) {
		base.transmit(transport, "Bluetooth connection closed");
	}

	@Override
	public final void transmit(TransportLayer transport, String reason) {
		BluetoothConnection connection;
		synchronized (lock) {
			if (transport == null || transport != this.transport) return;
			this.transport = null;
			connection = this.connection;
			this.connection = null;
			this.address = null;
		}
		connection.close();
		SessionLayer sessionLayer = transport.sessionLayer;
		transport.abort();
		notifyListeners(sessionLayer);
		DeviceStatus.NetworkStatus.kind.setLevel(this, 1, null);
	}

	@Override
	public final void start() {
		TransportLayer transport = this.transport;
		if (transport != null) transport.executeTimerTasks(this, nowMillis());
	}

	@Override
	public final DeviceInformation getDeviceInfo() {
		return null;
	}

	@Override
	public final void sendPacket(Packet packet, TransportLayer transport) {
		packet.updateChecksum();
		packet = applyOutgoingProblems(packet);
		if (packet == null) return;
		BluetoothConnection connection;
		synchronized (lock) {
			if (transport != this.transport) return;
			connection = this.connection;
		}
		notifyPacketDropped(packet, transport.sessionLayer);
		connection.write(transport, packet.data);
	}

	/** Connects to the board of an EUI-48 (Bluetooth) address: its device is looked for, then connected to. */
	@Override
	public final boolean isAcceptable(PairingAddress address) {
		if (address.proto != 0 || !applyEnabled(false)) return false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			notifyError(address, 3, null);
			return true;
		}
		BluetoothNetworkLayerDiscoverer discoverer = new BluetoothNetworkLayerDiscoverer(context, adapter, address,
				new BluetoothDiscoveryListener(this));
		synchronized (lock) {
			this.address = (PairingAddress) address.clone();
			this.discoverer = discoverer;
		}
		DeviceStatus.NetworkStatus.kind.setLevel(this, 4097, null);
		HandlerProvider.getHandler().post(new DiscoveryStarter(discoverer));
		return true;
	}

	/** true: ends the connection gracefully (FIN), when there is one; false, or nothing to end gracefully: closes everything now. */
	@Override
	public final boolean applyEnabled(boolean enabled) {
		TransportLayer transport;
		synchronized (lock) {
			transport = this.transport;
			if (enabled && transport != null && transport.initiateShutdown("BluetoothNetworkLayer.applyEnabled"))
				return true;
		}
		transmit(transport, "BluetoothNetworkLayer.applyEnabled");
		BluetoothConnection connection;
		BluetoothNetworkLayerDiscoverer discoverer;
		synchronized (lock) {
			connection = this.connection;
			discoverer = this.discoverer;
			this.connection = null;
			this.discoverer = null;
			this.address = null;
			stopScheduler();
		}
		if (discoverer != null) discoverer.stop();
		if (connection != null) connection.close();
		return true;
	}

	@Override
	public final PairingAddress currentState() {
		synchronized (lock) {
			return address;
		}
	}
}
