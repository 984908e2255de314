package uk.co.elririx.cpbluetoothandroid.bluetooth;

/**
 * Interface for a generic Bluetooth scanner
 */
public interface IBluetoothScanner
{
    /**
     * Start scanning; each device found, or an error, is reported to the callback
     */
    void start(ScanDeviceCallback callback);

    /**
     * Stop the scanning
     */
    void stop();

    /**
     * Callback invoked for each device found, or once per error, during a scan.
     */
    @FunctionalInterface
    interface ScanDeviceCallback
    {
        /**
         * Called when a device is found during discovery
         *
         * @param device  the found device
         * @param error   If error is non-null, then device is null.
         * @param scanner Return to caller so that they can stop the scanner when they are finished with it.
         */
        void foundDevice(IBluetoothDevice device, Throwable error, IBluetoothScanner scanner);
    }
}
