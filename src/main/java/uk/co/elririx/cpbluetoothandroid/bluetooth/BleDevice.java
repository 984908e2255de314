/*
 * Wraps one RxAndroidBle device so it can be connected, read from and written to. connect opens
 * the connection on a new thread, discovers services, finds the characteristic whose UUID equals
 * the description's read id, and subscribes to it by notification, indication or polled reads.
 * Each received byte array goes to the reader set by setReader. write sends bytes to the
 * description's write id over the stored connection. Every subscription is kept as a Disposable so
 * disconnect can dispose them all.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class BleDevice implements IBluetoothDevice {

    private final RxBleDevice device;
    private volatile Disposable connectionToken;
    private volatile boolean disconnectRequested;
    private Disposable connectionStateObservationToken;
    private Disposable serviceScanToken;
    private Disposable writeToken;
    private Disposable readToken;
    private RxBleConnection connection;
    private IBluetoothDevice.ReadCallback reader;
    private final DeviceDescription deviceDescription;

    public BleDevice(RxBleDevice device, DeviceDescription deviceDescription) {
        this.device = device;
        this.deviceDescription = deviceDescription.withMacAddress(device.getMacAddress());
    }

    public String getName() {
        // A null device name is returned as an empty string, so callers never get null.
        return device.getName() != null ? device.getName() : "";
    }

    public void setConnectionStateChangedListener(IBluetoothCommunicator.ReConnectionStateChangedCallback reconnectionStateChangedCallback) {
        // Only DISCONNECTED is passed on to the callback; the other states are ignored. The
        // subscription is stored so disconnect can dispose it.
        connectionStateObservationToken = device.observeConnectionStateChanges()
                .subscribe(connectionState -> {
                    switch (connectionState) {
                        case CONNECTED:
                            break;
                        case CONNECTING:
                            break;
                        case DISCONNECTED:
                            reconnectionStateChangedCallback.reconnectionStateChanged(IBluetoothCommunicator.ReConnectionState.DISCONNECTED);
                            break;
                        case DISCONNECTING:
                            break;
                    }
                });
    }

    /**
     * timeOut is a count of seconds; zero or less connects with no timeout at all.
     */
    public void connect(int timeOut, IBluetoothCommunicator.ConnectCallback connectCallback) {
        // establishConnection runs on a fresh thread, so connectionToken is assigned off the
        // caller's thread and may still be null right after connect() returns; a disconnect() in
        // that time is seen by the thread once it has the token.
        disconnectRequested = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Observable<RxBleConnection> observable =
                        timeOut <= 0 ?
                            device.establishConnection(false) :
                            device.establishConnection(false, new Timeout(timeOut, TimeUnit.SECONDS));
                // doOnError reports each failed attempt to the callback before retryWhen
                // resubscribes 5 seconds after that error. Attempts therefore go on until the
                // token is disposed, and the callback can receive several errors before a success.
                connectionToken = observable
                        .doOnError(connectCallback::connectComplete)
                        .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                                return throwableObservable.flatMap(error -> Observable.timer(5, TimeUnit.SECONDS));
                            }
                        })
                        .subscribe(connection -> connected(connection, connectCallback));
                // If disconnect ran before the token existed, it saw null and skipped it, so the
                // connection is disposed here instead.
                if (disconnectRequested) connectionToken.dispose();
            }
        }).start();

    }

    public void disconnect() {
        // The flag is set first so a connect thread that has not yet stored its token still
        // disposes it.
        disconnectRequested = true;
        if(connectionStateObservationToken != null) connectionStateObservationToken.dispose();
        if(serviceScanToken != null) serviceScanToken.dispose();
        if(writeToken != null) writeToken.dispose();
        if(readToken != null) readToken.dispose();
        if(connectionToken != null) connectionToken.dispose();
    }

    @Override
    public boolean isConnected() {
        // This is true from the moment the connect thread subscribes, including while failed
        // attempts are being retried, until the token is disposed.
        return connectionToken != null && !connectionToken.isDisposed();
    }

    public void setReader(IBluetoothDevice.ReadCallback readCallback) {
        reader = readCallback;
    }

    public void write(byte[] bytes, IBluetoothDevice.WriteCallback writeCallback) {
        if (connection == null) {
            Log.d("device", "Write called when connection is null");
            writeCallback.writeComplete(new NotConnectedException());
            return;
        }
        Log.d("device", "Writing");
        // The callback gets null on success and the throwable on failure.
        writeToken = connection.writeCharacteristic(deviceDescription.getWriteId(), bytes)
                .subscribe(
                        ignore -> writeCallback.writeComplete(null),
                        writeCallback::writeComplete
                );
    }


    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    private void connected(RxBleConnection connection, IBluetoothCommunicator.ConnectCallback connectCallback) {
        // The connection is stored before discovery so that configureReadStrategy's null check
        // passes and write can use it.
        this.connection = connection;

        serviceScanToken = connection
                .discoverServices()
                .subscribe(
                        services -> receivedServices(services, connectCallback),
                        connectCallback::connectComplete
                );
    }

    /**
     * Only the first characteristic matching the read id is used. If none matches, the connect
     * callback gets CharacteristicNotReadable.
     */
    private void receivedServices(RxBleDeviceServices deviceServices, IBluetoothCommunicator.ConnectCallback connectCallback) {

        // Services and their characteristics are searched in the order discovery returned them.
        for (BluetoothGattService service : deviceServices.getBluetoothGattServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (!characteristic.getUuid().equals(deviceDescription.getReadId())) {
                    continue;
                }
                configureReadStrategy(characteristic, connectCallback);
                return;
            }
        }
        connectCallback.connectComplete(new CharacteristicNotReadable());
    }

    private void configureReadStrategy(BluetoothGattCharacteristic characteristic, IBluetoothCommunicator.ConnectCallback connectCallback) {

        // If there is no stored connection, the connect callback is failed rather than
        // subscribing.
        if (connection == null) {
            connectCallback.connectComplete(new NotConnectedException());
            return;
        }

        // Notify is preferred over indicate, and indicate over plain reads. For example, flags
        // 0x12 carry both PROPERTY_NOTIFY (0x10) and PROPERTY_READ (0x02), so the notification
        // branch is taken.
        int properties = characteristic.getProperties();
        if(hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            // setupNotification emits an observable of values; flatMap flattens it so readBytes
            // gets each notified byte array.
            readToken = connection
                .setupNotification(characteristic)
                .flatMap(observable -> observable)
                .subscribe(
                    this::readBytes,
                    connectCallback::connectComplete
                );
            // Success is reported right after subscribing, before the setup has finished. A later
            // setup or read error is sent to the same callback.
            connectCallback.connectComplete(null);
        } else if(hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
            readToken = connection
                .setupIndication(characteristic)
                .flatMap(observable -> observable)
                .subscribe(
                    this::readBytes,
                    connectCallback::connectComplete
                );
            connectCallback.connectComplete(null);
        } else if(hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_READ)) {
            // No notify or indicate support, so poll the characteristic repeatedly
            BluetoothLogger.GetInstance().error("BleDevice", null, "Using experimental read strategy for read characteristic with id " + characteristic.getUuid().toString());
            // Each single read is delayed 200 ms and then resubscribed by repeat, so the
            // characteristic is read roughly every 200 ms plus the read time, until readToken is
            // disposed.
            readToken = connection
                    .readCharacteristic(characteristic)
                    .delay(200, TimeUnit.MILLISECONDS)
                    .repeat()
                    .subscribe((bytes) -> {
                        // Null or empty reads are dropped so the reader only sees data.
                        if(bytes == null || bytes.length == 0) return;
                        readBytes(bytes);
                    }, connectCallback::connectComplete);
        } else {
            connectCallback.connectComplete(new CharacteristicNotReadable());
        }
    }

    private void readBytes(byte[] bytes) {
        // Bytes that arrive before setReader is called are discarded.
        if (reader != null) {
            reader.readComplete(bytes);
        }
    }

    private boolean hasProperty(int flags, int property) {
        // The result is true only if every bit of property is set. For example, with flags 0x12
        // and property 0x10, 0x12 & 0x10 equals 0x10, so the result is true.
        return (flags & property) == property;
    }

    public class NotConnectedException extends Exception {}

    public static class CharacteristicNotReadable extends Exception{}
}
