/*
 * A scanner that finds nothing: start never calls the callback, and stop does nothing.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

public class DummyScanner implements IBluetoothScanner
{
    @Override
    public void start(ScanDeviceCallback callback)
    {
        /* Nothing to scan */
    }

    @Override
    public void stop()
    {
        /* Do nothing */
    }
}
