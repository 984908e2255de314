/*
 * Runs one BluetoothLeScanner scan at a time, forwarding each result to the callback and ending
 * the scan on timeout, on failure or on request. The scanning flag and the main-thread handler tie
 * these stop paths together, so onBleStopScan fires once per scan.
 */
package uk.co.elririx.smartpressure.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs Bluetooth LE scans on the phone's adapter. A scan reports each advertisement it hears and
 * ends by itself after SCAN_PERIOD_MS, or when stopped, with onBleStopScan.
 */
public class BluetoothAdapterHelper {

    static final long SCAN_PERIOD_MS = 10000;

    private final BluetoothAdapterHelperCallback callback;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the timeout that was posted.
     */
    private final Runnable scanTimeout = this::stopBleScan;
    /**
     * Makes stopBleScan a no-op when nothing is running, so repeated stops report onBleStopScan
     * only once.
     */
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onBleDeviceFound(result.getDevice(), result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends through the same path as a timeout, so the callback still hears
            // onBleStopScan.
            stopBleScan();
        }
    };

    public BluetoothAdapterHelper(Activity activity, BluetoothAdapterHelperCallback callback) {
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void startBleScan() {
        // Ends any running scan first, cancelling its timeout and reporting its end, so two scans
        // never overlap.
        stopBleScan();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // With no scanner, for instance while Bluetooth is off, nothing starts and no
        // onBleStopScan follows.
        if (scanner == null)
            return;
        // Set before starting, since results may arrive before startScan returns
        scanning = true;
        handler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
        scanner.startScan(scanCallback);
    }

    public void stopBleScan() {
        if (!scanning)
            return;
        scanning = false;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
        callback.onBleStopScan();
    }

    public void stopDiscovery() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            // Reported only when classic discovery was actually running.
            callback.onDiscoveryStop();
        }
    }
}
