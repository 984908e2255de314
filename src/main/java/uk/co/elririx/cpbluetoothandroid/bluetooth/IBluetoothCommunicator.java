package uk.co.elririx.cpbluetoothandroid.bluetooth;

/**
 * Rx or Tx comms over Bluetooth
 */
public interface IBluetoothCommunicator
{
    /**
     * Connect to a Bluetooth device
     * @param callback receive connect result in callback function
     */
    void connect(ConnectCallback callback);

    /**
     * Connect to a Bluetooth device
     * @param options ConnectionOptions
     * @param callback receive connect result in callback function
     */
    void connect(ConnectionOptions options, ConnectCallback callback);

    /**
     * Has the Bluetooth device connected
     * @return connected state of the device
     */
    boolean isConnected();

    /**
     * Disconnect from Bluetooth device.
     */
    void disconnect();

    /**
     * Write bytes to Bluetooth device
     * @param data data to be written to the device
     */
    void write(byte[] data);

    /**
     * Callback when connect is complete
     */
    @FunctionalInterface
    interface ConnectCallback
    {
        /**
         * @param error Any errors encountered when trying to connect.
         *              This value is null for a successful connection.
         *              The type of error can be deduced from the class of the value.
         */
        void connectComplete(Throwable error);
    }

    /**
     * Callback when re/connecting after disconnection.
     * NB: This is not necessarily called once per reconnect.
     */
    @FunctionalInterface
    interface ReConnectionStateChangedCallback
    {
        /**
         * Because calls are not one per reconnect, listeners should treat each call as the latest
         * state rather than count transitions.
         */
        void reconnectionStateChanged(ReConnectionState reconnectionState);
    }
    /**
     * States reported to ReConnectionStateChangedCallback. NativeBluetoothDevice only ever reports
     * DISCONNECTED here.
     */
    enum ReConnectionState
    {
        DISCONNECTED,
        RECONNECTING,
        RECONNECTED,
    }

    /**
     * Set Bluetooth listener
     * @param listener Callback to receive Bluetooth events
     */
    void setBluetoothListener(IBluetoothListener listener);

    /**
     * Set reconnection state listener.
     * @param listener Receive callback when reconnection state changes.
     */
    void setReConnectionStateListener(ReConnectionStateChangedCallback listener);
}
