package unnamed;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDiscovery {

    /**
     * handle callbacks from discovery process
     */
    interface DiscoveryListener {

        /**
         * A new device has been found
         */
        void onDeviceFound(BluetoothDevice device);

        /**
         * An error occurred
         */
        void onError(PairingAddress address, int code);

    }

    void stop();

}
