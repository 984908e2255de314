/*
 * Drives a GATT link from connectGatt through service discovery to a subclass, keeping the link
 * state where the screen and other threads can read it. connect marks the link as connecting and
 * hands gattCallback to the platform. Once connected, the callback starts discovery, then reads
 * the battery level if the service and characteristic exist. Only after that read ends does it
 * call onServicesFound, so the subclass's first GATT operation never overlaps it. Writes,
 * descriptor writes and notifications go on to the protected hooks. When the link drops, the
 * callback closes the BluetoothGatt and clears gatt, which disconnect() then treats as no link.
 */
package uk.co.elririx.smartpressure.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * One GATT link to a Bluetooth LE device: connects, discovers the services, reads the battery
 * level where the device has one, and reports the link's state to the screen. Subclasses take the
 * services from there.
 */
public abstract class BleBaseDeviceManager {

    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    protected final Activity activity;
    private final IBleBaseActivityUiCallback uiCallback;
    /**
     * Set by connect and cleared by the callback once the link is down; subclasses issue their
     * GATT operations through it.
     */
    protected BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * Volatile because the GATT callback writes it on its own thread, while callers read it
     * through getConnectionState.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    protected BleBaseDeviceManager(Activity activity, IBleBaseActivityUiCallback uiCallback) {
        this.activity = activity;
        this.uiCallback = uiCallback;
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        this.device = device;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        uiCallback.onUiConnecting();
        gatt = device.connectGatt(activity, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Copied once, since the callback may null the field between the check and the call.
        BluetoothGatt current = gatt;
        if (current == null)
            return;
        connectionState = BluetoothProfile.STATE_DISCONNECTING;
        uiCallback.onUiDisconnecting();
        // The state turns DISCONNECTED, and the UI hears of it, only when onConnectionStateChange
        // reports the link down.
        current.disconnect();
    }

    /**
     * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED and
     * STATE_DISCONNECTING.
     */
    public int getConnectionState() {
        return connectionState;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** The services are known and the battery level read, where the device has one. */
    protected abstract void onServicesFound(BluetoothGatt gatt);

    /**
     * These hooks do nothing unless a subclass overrides them.
     */
    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
    }

    protected void onDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
    }

    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                uiCallback.onUiConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Closing releases the platform's client for this link; a later connect creates a
                // new one.
                gatt.close();
                BleBaseDeviceManager.this.gatt = null;
                uiCallback.onUiDisconnected(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // One GATT operation at a time: the battery level is read before the subclass starts
            BluetoothGattService battery = gatt.getService(BATTERY_SERVICE);
            // The order of the checks matters. With no battery service, no battery characteristic,
            // or a read the stack refuses, the subclass starts now; otherwise it starts in
            // onCharacteristicRead.
            if (battery == null || battery.getCharacteristic(BATTERY_LEVEL) == null
                    || !gatt.readCharacteristic(battery.getCharacteristic(BATTERY_LEVEL)))
                onServicesFound(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!BATTERY_LEVEL.equals(characteristic.getUuid()))
                return;
            // Reads one unsigned byte at offset 0, so a value byte of 0x5A is reported as "90".
            if (status == BluetoothGatt.GATT_SUCCESS)
                uiCallback.onUiBatteryRead(String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
            // Called whether or not the read succeeded, so a failed read still lets the subclass
            // start.
            onServicesFound(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicWritten(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleBaseDeviceManager.this.onCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onDescriptorWritten(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            uiCallback.onUiReadRemoteRssi(rssi);
        }
    };
}
