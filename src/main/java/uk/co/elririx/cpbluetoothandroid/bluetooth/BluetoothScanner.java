/*
 * Scans for BLE devices advertising the description's service UUID and reports matches to the
 * callback wrapped as BleDevice. A device is reported when its MAC address equals the
 * description's address, ignoring case, or when its scan record lists the service UUID. A scan
 * error stops the scan and is reported with a null device. Matches keep being reported until stop
 * disposes the scan.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.os.ParcelUuid;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.Disposable;

public class BluetoothScanner implements IBluetoothScanner {

    private final DeviceDescription deviceDescription;
    private final RxBleClient client;
    private Disposable scanToken;

    BluetoothScanner(DeviceDescription deviceDescription, RxBleClient client) {
        this.client = client;
        this.deviceDescription = deviceDescription;
    }

    public void start(ScanDeviceCallback callback) {
        Log.d("device", "Started scanning...");
        scanToken = client.scanBleDevices(
                getScanSettings(),
                getScanFilter())
            .subscribe(
                    result -> handleScanResult(result, callback),
                    error -> {
                        stop();
                        callback.foundDevice(null, error, this);
                    }
            );
    }

    @Override
    public void stop() {
        stop(null);
    }
    private void stop(Throwable error) {
        // Stopping an already stopped scan, or one never started, does nothing.
        if(scanToken != null && !scanToken.isDisposed()) scanToken.dispose();
    }

    private ScanSettings getScanSettings() {
        return new ScanSettings.Builder()
                .build();
    }

    private ScanFilter getScanFilter() {

        return new ScanFilter.Builder()
                .setServiceUuid(deviceDescription.getServiceIdParcel())
                .build();
    }




    private void handleScanResult(ScanResult result, ScanDeviceCallback callback) {

        RxBleDevice device = result.getBleDevice();

        String givenMacAddress = deviceDescription.getMacAddress();
        String discoveredMacAddress = device.getMacAddress();
        // A MAC match is reported without checking the scan record. A MAC that differs still falls
        // through to the service check below.
        if(givenMacAddress != null && discoveredMacAddress.equalsIgnoreCase(givenMacAddress)) {
            callback.foundDevice(wrapDevice(device), null, this);
            return;
        }

        Log.d("device", result.toString());

        ScanRecord scanRecord = result.getScanRecord();

        // Results whose record lists no service UUIDs are ignored.
        if(scanRecord.getServiceUuids() == null) return;

        boolean match = false;
        ParcelUuid serviceId = deviceDescription.getServiceIdParcel();
        for(ParcelUuid uuid : scanRecord.getServiceUuids())
            if(uuid.equals(serviceId)) {
                match = true;
                break;
            }
        if(!match) return;

        callback.foundDevice(wrapDevice(device), null, this);
    }

    private IBluetoothDevice wrapDevice(RxBleDevice device) {
        return new BleDevice(device, deviceDescription);
    }


}
