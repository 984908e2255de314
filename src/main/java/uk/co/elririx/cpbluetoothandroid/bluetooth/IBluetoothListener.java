package uk.co.elririx.cpbluetoothandroid.bluetooth;

/**
 * The interface to implement to receive notifications from the bluetooth service. Register with {IBluetoothCommunicator} setBluetoothListener.
 */
public interface IBluetoothListener
{
    /**
     * Called with bytes received from the device.
     */
    void onReceivedBytes(byte[] bytes);

    /**
     * Called when an error occurs in the Bluetooth service.
     */
    void onError(Throwable error);
}
