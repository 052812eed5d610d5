package com.fendevio.protocol.android;

import android.content.Context;

import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.util.UUID;

/**
 * Network layer over Bluetooth RFCOMM, with the service UUIDs a board offers besides
 * {@link unnamed.BluetoothConnection2#SERVICE_UUID} (the values of these three are this project's own).
 */
public final class BluetoothNetworkLayer extends BluetoothNetworkLayerBase {

	/** A board offering this service is reached through the main service record. */
	public static final UUID ALTERNATE_SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4fd");
	public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4fe");
	/** A board that offers only this service is not supported by the app. */
	public static final UUID OTHER_SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4ff");

	public BluetoothNetworkLayer(Context context, String initialOptions, TransportLayer.TransportLayerFactory transportFactory, SessionLayer.SessionLayerFactory sessionFactory) {
		super(context, initialOptions, transportFactory, sessionFactory);
	}
}
