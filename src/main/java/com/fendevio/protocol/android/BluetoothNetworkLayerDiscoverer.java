package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

import unnamed.BluetoothDiscovery;
import unnamed.HandlerProvider;
import unnamed.PairingAddress;

/** Looks for the board's Bluetooth device with an inquiry scan; hands it to the listener when found, or an error when not. */
public final class BluetoothNetworkLayerDiscoverer extends BroadcastReceiver implements BluetoothDiscovery {

	private final Context context;
	private final BluetoothAdapter adapter;
	private final PairingAddress address;
	private final String deviceAddress;
	private final BluetoothDiscovery.DiscoveryListener listener;
	private int state;

	BluetoothNetworkLayerDiscoverer(Context context, BluetoothAdapter adapter, PairingAddress address, BluetoothDiscovery.DiscoveryListener listener) {
		this.context = context;
		this.adapter = adapter;
		this.address = address;
		this.deviceAddress = address.toEui().toString().toUpperCase(Locale.ROOT);
		this.listener = listener;
	}

	/** Takes the discovery to a later step: 1 scanning, 2 ended; false when it is there already. */
	public static boolean dispatch(BluetoothNetworkLayerDiscoverer discoverer, int state) {
		boolean scanning;
		synchronized (discoverer) {
			if (state <= discoverer.state) return false;
			scanning = discoverer.state == 1;
			discoverer.state = state;
		}
		if (state == 1) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			discoverer.context.registerReceiver(discoverer, filter, null, HandlerProvider.getHandler());
			if (!discoverer.adapter.startDiscovery()) discoverer.finish(null);
		} else if (scanning) {
			discoverer.context.unregisterReceiver(discoverer);
			discoverer.adapter.cancelDiscovery();
		}
		return true;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) finish(null);
		else if (device != null && deviceAddress.equals(device.getAddress())) finish(device);
	}

	private void finish(BluetoothDevice device) {
		if (!dispatch(this, 2)) return;
		if (device != null) listener.onDeviceFound(device);
		else listener.onError(address, 1);
	}

	@Override
	public final void stop() {
		dispatch(this, 2);
	}
}
