/*
 * Connects to one IBluetoothDevice and keeps it connected, forwarding received bytes and write
 * errors to the current IBluetoothListener. Connect work is posted to a dedicated handler thread.
 * Once connected, a device disconnect triggers a reconnect loop driven by ConnectionOptions. The
 * loop waits between attempts using the retry wait strategy, stops after retryLimit failures or
 * when the strategy returns null, and reports RECONNECTING, RECONNECTED or DISCONNECTED to the
 * listener set with setReConnectionStateListener. The static RxBleClient is created once and
 * shared by every instance and by Scan.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.polidea.rxandroidble2.RxBleClient;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class BluetoothCommunicator implements IBluetoothCommunicator {

    private static RxBleClient ClientInstance;

    private static void Setup(Context context) {
        // The client is created on first use with the first context passed in, and is reused after
        // that.
        if(ClientInstance == null) ClientInstance = RxBleClient.create(context);
    }

    /**
     * If NativeBluetoothScanner reports that no Bluetooth service is available, a DummyScanner is
     * returned. The error is also reported through the callback with a null device and that
     * scanner.
     */
    public static IBluetoothScanner Scan(Context context, DeviceDescription deviceDescription,
        IBluetoothScanner.ScanDeviceCallback deviceCallback) {
        Setup(context);
        try {
            NativeBluetoothScanner scanner = new NativeBluetoothScanner(context, deviceDescription);
            scanner.start(deviceCallback);
            return scanner;
        } catch (NativeBluetoothScanner.NoBluetoothService e) {
            DummyScanner scanner = new DummyScanner();
            deviceCallback.foundDevice(null, e, scanner);
            return scanner;
        }
    }

    private Handler connectionThread;
    private IBluetoothListener listener;
    private final IBluetoothDevice device;
    private ReConnectionStateChangedCallback m_connectionStateListener;
    private volatile boolean disconnectRequested;

    public BluetoothCommunicator(Context context, IBluetoothDevice device) {
        Setup(context);
        this.device = device;
        // Connect requests and the reconnect loop run one at a time on this thread's looper.
        HandlerThread thread = new HandlerThread("BluetoothCommunicator.connectionThread");
        thread.start();
        connectionThread = new Handler(thread.getLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        // Pending posts are removed and the looper is stopped so the handler thread can end.
        connectionThread.removeCallbacksAndMessages(null);
        connectionThread.getLooper().quit();
    }

    public void setReConnectionStateListener(ReConnectionStateChangedCallback connectionStateListener) {
        m_connectionStateListener = connectionStateListener;
    }

    @Override
    public void connect(ConnectionOptions connectionOptions, ConnectCallback callback) {
        disconnectRequested = false;
        Runnable client = () -> {
            ConnectionOptions options = connectionOptions;
            if(options == null) {
                options = new ConnectionOptionsBuilder().build();
            }
            // The listener field is read when the data arrives, so data goes to whichever listener
            // is set at that moment, or is dropped if none is set.
            device.setReader(bytes -> {
                if (listener == null) {
                    return;
                }
                listener.onReceivedBytes(bytes);
            });
            //Connect using the options
            device.connect(options.timeout, (error) -> {
                if (error != null) {
                    callback.connectComplete(error);
                    return;
                }
                // The listener receives the original connectionOptions, which may be null;
                // tryReconnect substitutes the defaults in that case.
                setDeviceConnectionListener(connectionOptions);
                callback.connectComplete(null);
            });
        };
        connectionThread.post(client);
    }

    @Override
    public void connect(ConnectCallback connectionCallback) {
        connect(null, connectionCallback);
    }

    @Override
    public void disconnect() {
        // The listener is cleared first so the disconnect this causes does not start a reconnect,
        // and a reconnect loop already running stops at its next step.
        disconnectRequested = true;
        clearDeviceConnectionListener();
        device.disconnect();
    }

    @Override
    public void setBluetoothListener(IBluetoothListener bluetoothListener) {
        listener = bluetoothListener;
    }

    @Override
    public void write(byte[] data) {
        // Only failures are reported to the listener; a successful write is silent.
        device.write(data, error -> {
            if (error != null && listener != null) {
                listener.onError(error);
            }
        });
    }
    
    @Override
    public boolean isConnected() {
        return device.isConnected();
    }

    private void setDeviceConnectionListener(ConnectionOptions connectionOptions) {
        this.device.setConnectionStateChangedListener(reConnectionState -> {
            switch (reConnectionState) {
                case DISCONNECTED: {
                    // The device is disconnected first so its subscriptions are disposed before
                    // the reconnect attempts start.
                    logDebug("Disconnected. Trying to reconnect");
                    this.device.disconnect();
                    tryReconnect(connectionOptions);
                    break;
                }
                default:
                    updateConnectionState(reConnectionState);
            }
        });
    }

    private void clearDeviceConnectionListener() {
        this.device.setConnectionStateChangedListener(null);
    }

    private void tryReconnect(ConnectionOptions connectionOptions) {
        ConnectionOptions options = connectionOptions;
        if(options == null) {
            logVerbose("Using default connection options");
            options =  new ConnectionOptionsBuilder().build();
        }
        // The wrapper's func field holds the reconnect lambda, so the connect callback inside it
        // can call the lambda again for the next attempt.
        TorqueWrench.Recursive<TryReconnect> recursiveFuncWrapper = new TorqueWrench.Recursive<>();

        final AtomicInteger numberOfAttempts = new AtomicInteger();
        final AtomicInteger sleepTime = new AtomicInteger();
        // The starting value is passed through the strategy before the first wait. With the
        // defaults, 1000 ms and +1000 per step, the waits are 2000, 3000 and then 4000 ms.
        sleepTime.set(options.retryWaitMilliSeconds);

        final int retryLimit = options.retryLimit;
        final ConnectionOptions.RetryWaitStrategy sleepStrategy = options.retryWaitStrategy;
        final int timeout = options.timeout;

        // The state listener is removed while attempting, so disconnects caused by the attempts do
        // not start further loops.
        clearDeviceConnectionListener();

        connectionThread.post(() -> {
            recursiveFuncWrapper.func = () -> {
                logVerbose("tryReconnect called");
                Integer currentSleepTime = sleepTime.get();
                Integer nextSleepTime = sleepStrategy.nextRetryWaitTime(currentSleepTime);
                if (nextSleepTime == null) {
                    //Assume because of this strategy we no longer want to reconnect
                    logVerbose("New sleep time is null. Assuming should stop retrying");
                    updateConnectionState(ReConnectionState.DISCONNECTED);
                    return;
                }
                sleepTime.set(nextSleepTime);
                try {
                    updateConnectionState(ReConnectionState.RECONNECTING);
                    logVerbose("Sleeping for " + nextSleepTime + " milliseconds");
                    // The sleep blocks the thread that runs the attempt. The first attempt runs on
                    // the handler thread, so a connect posted meanwhile waits behind it. Later
                    // attempts run on whichever thread delivers the connect callback.
                    Thread.sleep(nextSleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // A disconnect requested during the wait ends the loop without another attempt.
                if (disconnectRequested) return;
                logVerbose("Trying to reconnect");
                device.connect(timeout, (err) -> {
                    if (err != null) {
                        //TODO: inspect err if it is worth retrying
                        logDebug("Connection attempt errored so retrying + " + err.getMessage());
                        numberOfAttempts.incrementAndGet();
                        logVerbose("Connection attempt " + numberOfAttempts);
                        // Failures are counted before this check. With retryLimit 3, the first and
                        // second failures retry, and the third reports DISCONNECTED.
                        if (numberOfAttempts.get() < retryLimit) {
                            recursiveFuncWrapper.func.reconnect();
                            return;
                        }
                        logVerbose("Reconnect attempts exceeded retry limit: " + retryLimit);
                        updateConnectionState(ReConnectionState.DISCONNECTED);
                        return;
                    }
                    // A connection that succeeds after disconnect was requested is closed at once,
                    // and no state listener is installed.
                    if (disconnectRequested) {
                        device.disconnect();
                        return;
                    }
                    setDeviceConnectionListener(connectionOptions);
                    updateConnectionState(ReConnectionState.RECONNECTED);
                    logVerbose("Reconnected ok");
                });
            };
            recursiveFuncWrapper.func.reconnect();
        });
    }

    private void updateConnectionState(ReConnectionState state) {
        if(m_connectionStateListener != null) m_connectionStateListener.reconnectionStateChanged(state);
    }

    private void logVerbose(String msg) {
        BluetoothLogger.GetInstance().verbose(getLogTag(), msg);
    }

    private void logDebug(String msg) {
        BluetoothLogger.GetInstance().verbose(getLogTag(), msg);
    }

    private void logError(Throwable ex, String msg) {
        BluetoothLogger.GetInstance().error(getLogTag(), ex, msg);
    }
    private String getLogTag() {
        return getClass().getSimpleName();
    }

    @FunctionalInterface
    private interface TryReconnect {
        void reconnect();
    }
}
