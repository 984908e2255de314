/*
 * The part that the stand-ins for Bluetooth LE devices (the pressure logger, the torque wrench)
 * share: in the Robolectric host they take the phone's GATT connection to the device, see what the
 * phone writes (Robolectric's writeCharacteristic only records the bytes and calls
 * onCharacteristicWrite, so the stand-in sits between it and the phone's own callback), and answer
 * through the phone's onCharacteristicChanged, 20 bytes a notification, from their own thread.
 */
package uk.co.elririx.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BlePeripheralStandIn {

    /** The most one notification carries at the default MTU of 23 */
    public static final int NOTIFICATION_SIZE = 20;
    /** How long a connection takes to come up, as over the air: connectGatt returns well before */
    static final int CONNECTION_MS = 100;

    public final BluetoothDevice device;
    /** While set, the next write is taken but never acknowledged, as when the link drops before the answer */
    public volatile boolean holdNextAcknowledgement = false;
    protected final BluetoothManager manager;
    protected final ExecutorService radio;
    private final String terminator;
    private final StringBuilder received = new StringBuilder();
    private final List<String> commands = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifier;
    private boolean notifying;

    /** Each command the phone writes ends with the terminator. */
    protected BlePeripheralStandIn(Context context, String address, String name, String terminator) {
        this.terminator = terminator;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        radio = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name + "StandIn");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The phone opens a GATT connection: accept it, or leave it to time out. */
    protected abstract void onConnect(BluetoothGatt gatt);

    /** A whole command the phone wrote, without its terminator. Called on the phone's thread, holding this. */
    protected abstract void command(String command);

    /** The commands it was sent, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The link is down. */
    protected void linkDown() {
    }

    /** Puts its advertisement where a scan hears it. */
    protected void advertise(byte[] record, int rssi) {
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime()));
    }

    /** Offers the service, answering through the notifier, and takes the connection. */
    protected void accept(BluetoothGatt newGatt, BluetoothGattService service, BluetoothGattCharacteristic notifier, Runnable beforeConnected) {
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifier);
        synchronized (this) {
            gatt = newGatt;
            received.setLength(0);
            phone = shadowOf(newGatt).getGattCallback();
            this.notifier = notifier;
            notifying = false;
        }
        shadowOf(newGatt).setGattCallback(new Link(phone));
        radio.execute(() -> {
            pause(CONNECTION_MS);
            beforeConnected.run();
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
    }

    /** The link drops, as when the device goes out of range. */
    public void dropLink() {
        BluetoothGatt current;
        synchronized (this) {
            current = gatt;
        }
        radio.execute(() -> shadowOf(current).notifyDisconnection(device.getAddress()));
    }

    /** Notifies the reply a piece at a time, with a pause between pieces; nothing while notifications are off. */
    protected void notifyPhone(String reply, int gapMillis) {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // Pieces are always 20 bytes, even after the phone negotiates a larger MTU, whereas a real
        // peripheral may then notify up to the MTU minus 3 bytes.
        for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
            BluetoothGatt current;
            BluetoothGattCallback callback;
            synchronized (this) {
                if (!notifying)
                    return;
                current = gatt;
                callback = phone;
                notifier.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE)));
            }
            callback.onCharacteristicChanged(current, notifier);
            pause(gapMillis);
        }
    }

    /** Bytes the phone wrote, put together into whole commands. */
    private synchronized void written(String piece) {
        received.append(piece);
        int end;
        while ((end = received.indexOf(terminator)) >= 0) {
            String whole = received.substring(0, end);
            received.delete(0, end + terminator.length());
            commands.add(whole);
            command(whole);
        }
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sits between Robolectric's GATT and the phone's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                linkDown();
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BlePeripheralStandIn.this) {
                // Any value but the disable one turns notifications on here, including the
                // indication value, whereas in GATT that value turns on indications, not
                // notifications.
                notifying = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            if (holdNextAcknowledgement)
                holdNextAcknowledgement = false;
            else
                phone.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
