/*
 * Events from device scans: each device heard with its signal strength, and the end of an LE scan
 * or of classic discovery.
 */
package uk.co.elririx.smartpressure.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Results of the scans that BluetoothAdapterHelper runs.
 */
public interface BluetoothAdapterHelperCallback {

    void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onBleStopScan();

    void onDiscoveryDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoveryStop();
}
