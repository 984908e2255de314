package uk.co.elririx.cpbluetoothandroid.bluetooth;

/**
 * Interface for a Bluetooth Device
 */
public interface IBluetoothDevice
{
    /**
     * Connect to the device.
     *
     * @param timeout  connection timeout in milliseconds
     * @param callback this will be called when connected or when an error occurs connecting
     */
    void connect(int timeout, IBluetoothCommunicator.ConnectCallback callback);

    /**
     * Disconnect from the device.
     */
    void disconnect();

    /**
     * Whether the device is connected
     * @return True is the device is connected
     */
    boolean isConnected();


    /**
     * Set a listener to receive connection state change notifications.
     *
     * @param callback Receives connection state change notifications.
     *                 If null, no notifications will be sent after this function is called.
     */
    void setConnectionStateChangedListener(IBluetoothCommunicator.ReConnectionStateChangedCallback callback);

    /**
     * Set the notification listener.
     *
     * @param callback this will be called when a message is sent from the device
     */
    void setReader(IBluetoothDevice.ReadCallback callback);

    /**
     * Get the name of the device
     *
     * @return May return null if it is not yet known
     */
    String getName();

    /**
     * Write bytes to the device; the callback receives null on success or the error on failure.
     */
    void write(byte[] bytes, WriteCallback callback);

    /**
     * Gets the device description
     *
     * @return device description
     */
    DeviceDescription getDeviceDescription();

    /**
     * Receives bytes the device sends, by notification or read.
     */
    @FunctionalInterface
    interface ReadCallback
    {
        void readComplete(byte[] readBytes);
    }

    /**
     * Reports the outcome of a single write.
     */
    @FunctionalInterface
    interface WriteCallback
    {
        /**
         * @param error If the write failed then error will be set non-null. Success is indicated by
         *              error being null.
         */
        void writeComplete(Throwable error);
    }
}
