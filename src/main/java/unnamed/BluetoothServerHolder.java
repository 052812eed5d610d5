package unnamed;

import android.bluetooth.BluetoothServerSocket;

public class BluetoothServerHolder {
    /**
     * Logcat TAG
     */
    static String TAG = BluetoothServerHolder.class.getSimpleName();

    /**
     * server listener
     */
    public interface ServerListener {

    }

    /**
     * lock object
     */
    Object lock;

    /**
     * server listener
     */
    ServerListener listener;

    /**
     * server socket
     */
    BluetoothServerSocket serverSocket;

    /**
     * packet socket
     */
    PacketSocket connection;
}
