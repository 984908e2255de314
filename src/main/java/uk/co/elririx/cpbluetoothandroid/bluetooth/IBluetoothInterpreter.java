package uk.co.elririx.cpbluetoothandroid.bluetooth;

import java.util.List;

/**
 * Interface to deal with incoming Bluetooth data.
 */
public interface IBluetoothInterpreter
{
    /**
     * A course or preliminary filter applied to all received bytes. Used to fill out a buffer
     * until the message is complete. See {@link IMessageDescription}
     *
     * @return IMessageDescription object
     */
    IMessageDescription messageDescription();

    /**
     * This will be called when a complete message has been received from the device.
     *
     * @param bytes Bytes received from device
     */
    void received(List<Byte> bytes);

    /**
     * This will be called if an error occurs when interpreting the received bytes.
     *
     * @param error Throwable exception thrown by parsing logic
     */
    void receivedError(Throwable error);
}
