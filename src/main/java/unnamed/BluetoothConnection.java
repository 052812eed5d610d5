package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * This class connects to a bluetooth device on a background thread and passes packets
 * between the {@link PacketSocket} and the transport listener.
 */
@TargetApi(21)
public class BluetoothConnection implements Transport {

    /**
     * Logcat TAG
     */
    static final String TAG = BluetoothConnection.class.getSimpleName();

    /**
     * lock for handle, socket, listener and device
     */
    final Object lock = new Object();

    /**
     * connection object - packets are only written for the same connection object.
     */
    Object handle;

    /**
     * pairing address of the device
     */
    final PairingAddress pairingAddress;

    /**
     * bluetooth device to connect to
     */
    BluetoothDevice device;

    /**
     * handle success or failure
     */
    TransportListener listener;

    /**
     * Bluetooth packet socket
     */
    PacketSocket socket;

    /**
     * socket callback
     */
    private PacketSocket.Reserved callback;

    /**
     * connect to a bluetooth device
     */
    private Thread connectThread;

    /**
     * Attempt to connect to a device.
     * @param device device to connect to
     */
    public BluetoothConnection(BluetoothDevice device, TransportListener listener,
                                PacketSocket.Reserved callback) {
        this.pairingAddress = new PairingAddress(AddressCodec.parse(device.getAddress()));
        this.device = device;
        this.listener = listener;
        this.callback = callback;
        connectThread = new Thread(new BluetoothConnectTask(this));
        connectThread.setName(TAG);
        connectThread.start();
    }

    /**
     * close, ignoring any exceptions
     */
    static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch(IOException e) {
            // ignore
        }
    }

    /**
     * receive a single packet from the socket.
     * @return was a packet received?
     */
    boolean receive(TransportListener listener) {
        byte[] packet = new byte[100];

        // read handle and socket at the same time
        PacketSocket socket;
        Object connection;
        synchronized (lock) {
            socket = this.socket;
            connection = this.handle;
        }

        // read packet
        if (socket == null) {
            Log.d(TAG, "no socket");
            return false;
        } else if (connection == null) {
            Log.d(TAG, "no handle");
            return false;
        } else {
            boolean read = socket.readPacket(packet);
            if (read) {
                listener.send(connection, packet);
            }
            return read;
        }
    }

    static boolean hasListener(TransportListener listener) {
        if (listener == null) {
            Log.d(TAG, "closed");
            return false;
        }
        return true;
    }

    /**
     * write a packet to this socket
     * @param handle connection object; must be the current one
     */
    @Override
    public final void write(Object handle, byte[] packet) {
        Log.d(TAG, "processOutgoingPacketForConnection");

        // check for listener and handle
        Transport.TransportListener listener;
        Object receivedHandle;
        PacketSocket socket;
        synchronized (lock) {
            listener = this.listener;
            receivedHandle = this.handle;
            socket = this.socket;
        }
        if (hasListener(listener)) {
            if (receivedHandle != null && receivedHandle == handle) {
                socket.writePacket(packet);
                Log.d(PacketSocket.TAG, "flushPackets");
                try {
                    socket.socket.getOutputStream().flush();
                } catch (IOException e) {
                    Log.d(PacketSocket.TAG, "IOException: " + e.getMessage());
                }
            } else {
                Log.d(TAG, "wrong transport layer");
            }
        }
    }

    @Override
    public final void close() {
        Log.d(TAG, "close");
        PacketSocket socket;
        synchronized (lock) {
            handle = null;
            socket = this.socket;
            this.socket = null;
            listener = null;
            this.device = null;
        }
        if (socket != null) socket.close();
    }

}
