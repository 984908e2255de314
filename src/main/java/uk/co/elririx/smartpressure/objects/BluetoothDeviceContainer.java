/*
 * Holds a Bluetooth device together with a free-text description for display or selection.
 */
package uk.co.elririx.smartpressure.objects;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceContainer {

    public BluetoothDevice device;
    public String description;

    public BluetoothDeviceContainer(BluetoothDevice device) {
        this.device = device;
    }
}
