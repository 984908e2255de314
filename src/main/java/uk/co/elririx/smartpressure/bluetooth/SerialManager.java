package uk.co.elririx.smartpressure.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

/**
 * Text to and from the logger over its virtual serial port (VSP) service: what is sent is written
 * to the RX characteristic in pieces that fit one write; what the logger sends arrives as
 * notifications of the TX characteristic.
 */
public class SerialManager extends BleBaseDeviceManager {

    public static final UUID VSP_SERVICE = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    /** Written by the phone */
    public static final UUID VSP_RX = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    /** Notified by the logger */
    public static final UUID VSP_TX = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
    /**
     * The standard client characteristic configuration descriptor. Writing it turns on
     * notifications at the device.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The most one write carries at the default MTU of 23 */
    public static final int MAX_WRITE = 20;

    private final SerialManagerUiCallback uiCallback;
    /**
     * Pieces still to write, in order. This object is also the lock for writing.
     */
    private final Queue<byte[]> pending = new ArrayDeque<>();
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;
    /**
     * True while a write is out and unanswered. A new transfer then only queues its pieces.
     */
    private boolean writing = false;

    public SerialManager(Activity activity, SerialManagerUiCallback uiCallback) {
        super(activity, uiCallback);
        this.uiCallback = uiCallback;
    }

    /**
     * Sends the text; with clearPending set, pieces of an earlier transfer that are not written
     * yet are dropped first.
     */
    public void startDataTransfer(String data, boolean clearPending) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        synchronized (pending) {
            if (clearPending)
                pending.clear();
            // A 45-byte text gives pieces of 20, 20 and 5 bytes. A multi-byte UTF-8 character can
            // be split between pieces. Empty text adds no piece; when no write is out,
            // onUiUploaded follows at once.
            for (int i = 0; i < bytes.length; i += MAX_WRITE)
                pending.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + MAX_WRITE)));
            if (!writing)
                writeNext();
        }
    }

    private void writeNext() {
        synchronized (pending) {
            BluetoothGatt current = gatt;
            // With no link or no RX characteristic, the queue is dropped and onUiUploaded is not
            // reported.
            if (current == null || rx == null) {
                clearPending();
                return;
            }
            byte[] piece = pending.poll();
            // Cleared when the queue is empty, so the next transfer starts writing straight away.
            writing = piece != null;
            if (piece == null) {
                uiCallback.onUiUploaded();
                return;
            }
            rx.setValue(piece);
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // If the write cannot start, the rest of the transfer is dropped and onUiUploaded does
            // not follow.
            if (!current.writeCharacteristic(rx))
                clearPending();
        }
    }

    /** Drops what is not written yet, and a write that will never be answered. */
    private void clearPending() {
        synchronized (pending) {
            writing = false;
            pending.clear();
        }
    }

    @Override
    protected void onServicesFound(BluetoothGatt gatt) {
        // A write cut off when an earlier link dropped is never acknowledged
        clearPending();
        BluetoothGattService service = gatt.getService(VSP_SERVICE);
        rx = service != null ? service.getCharacteristic(VSP_RX) : null;
        tx = service != null ? service.getCharacteristic(VSP_TX) : null;
        uiCallback.onUiVspServiceFound(rx != null && tx != null);
        // Without both characteristics the link is ended. The screen has already heard
        // onUiVspServiceFound(false).
        if (rx == null || tx == null) {
            disconnect();
            return;
        }
        // Notifications from TX arrive only after both steps: routing them locally and writing the
        // descriptor on the device.
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    @Override
    protected void onDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
        // The link is ready only once the descriptor write succeeds. A failed write reports
        // nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
            uiCallback.onUiVspReady();
    }

    @Override
    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
        if (!VSP_RX.equals(characteristic.getUuid()))
            return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Reports the piece just written, then starts the next one, so only one write is out
            // at a time.
            uiCallback.onUiSendDataSuccess(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            writeNext();
        } else {
            // A failed write drops the rest of the transfer.
            clearPending();
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (VSP_TX.equals(characteristic.getUuid()))
            uiCallback.onUiReceiveData(new String(characteristic.getValue(), StandardCharsets.UTF_8));
    }
}
