package unnamed;

/**
 * The underlying system transport should implement this interface.
 * <p>
 * For example, {@link BluetoothConnection} implements this interface for Bluetooth.
 */
public interface Transport {

    /**
     * receives the events of a transport
     */
    interface TransportListener {

        /**
         * create a connection object
         * @param length requested buffer size
         */
        Object create(int length);

        /**
         * pass a packet read from the device to the connection
         *  @param data packet read from the device
         */
        void send(Object connection, byte[] data);

        /**
         * release a connection object
         */
        void release(Object connection);

        /**
         * notify the listener of an error for this connection
         * @param address device pairing address
         * @param code device error code
         */
        void onError(PairingAddress address, int code);
    }

    /**
     * close gracefully
     */
    void close();

    /**
     * write a packet into this transport
     * @param connection transport-specific connection object
     * @param data packet to write into device
     */
    void write(Object connection, byte[] data);
}
