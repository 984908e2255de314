/*
 * Scans for Bluetooth LE devices advertising the service UUID of a DeviceDescription and reports
 * each match to a ScanDeviceCallback as a NativeBluetoothDevice. It also passes itself along so
 * the receiver can stop the scan. start picks the API at run time: from Lollipop, a filtered
 * BluetoothLeScanner scan whose results are rechecked against the service UUID; below it, the
 * adapter's deprecated startLeScan with a UUID array. The callback object each path registers is
 * kept in a field so stop can hand the same instance back to the matching stop call. Failures on
 * the newer path arrive through the same callback with a null device and an exception.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class NativeBluetoothScanner implements IBluetoothScanner
{
    private final Context               m_context;
    private final BluetoothAdapter      m_bluetoothAdapter;
    private final DeviceDescription     m_deviceDescription;

    /**
     * Which of these two gets set depends on the scan path start took; stop passes that same
     * object back to unregister it.
     */
    private BluetoothAdapter.LeScanCallback m_leScanCallback;
    private ScanCallback m_scanHandler;

    NativeBluetoothScanner(Context context, DeviceDescription deviceDescription) throws NoBluetoothService
    {
        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null)
            throw new NoBluetoothService();

        m_context = context;
        m_deviceDescription = deviceDescription;
        m_bluetoothAdapter  = bluetoothManager.getAdapter();
    }

    @Override
    public void start(ScanDeviceCallback scanDeviceCallback)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            scan(scanDeviceCallback);
        }
        else
        {
            legacyScan(scanDeviceCallback);
        }
    }

    @SuppressWarnings("deprecation")
    private void legacyScan(ScanDeviceCallback scanDeviceCallback)
    {
        // The legacy scan takes an array of service UUIDs and only reports devices advertising one
        // of them; here the array holds the single wanted service.
        UUID[] uuids = {
                m_deviceDescription.getServiceIdParcel().getUuid()
        };

        // This path hands over no error and ignores the signal strength and raw scan record, so no
        // service check is repeated here.
        m_leScanCallback = ((device, rssi, scanRecord) -> scanDeviceCallback.foundDevice(wrapDevice(device), null, this));

        m_bluetoothAdapter.startLeScan(uuids,
                m_leScanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scan(ScanDeviceCallback scanDeviceCallback)
    {
        // Build scan filter
        final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder()
                .setServiceUuid(m_deviceDescription.getServiceIdParcel());
        // setDeviceAddress rejects a badly formatted MAC address with IllegalArgumentException;
        // that is only logged, and the filter then matches on service UUID alone.
        try
        {
            scanFilterBuilder.setDeviceAddress(m_deviceDescription.getMacAddress());
        }
        catch(IllegalArgumentException e)
        {
            Log.w("NativeBluetoothScanner", "Incorrect mac address format when creating scan filter: " + m_deviceDescription.getMacAddress());
        }

        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(scanFilterBuilder.build());

        // Build settings
        final ScanSettings scanSettings = new ScanSettings.Builder().build();

        m_scanHandler = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                // A MATCH_LOST callback means a previously matched device is no longer seen, so it
                // must not be reported as found.
                if(callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST)
                    return;

                checkScanResult(result, scanDeviceCallback);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                Log.e("NativeBluetoothScanner", "NativeBluetoothScanner.scan.ScanCallback.onBatchScanResults called. This is unexpected behaviour");
                // We use a scan filter so no need to loop through every result.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                // The handler is unregistered before the receiver learns of the failure, so the
                // scanner the receiver gets has already stopped.
                stop();
                scanDeviceCallback.foundDevice(null, new NativeLeScanFailedException(errorCode), NativeBluetoothScanner.this);
            }
        };

        // There is no LE scanner while Bluetooth is switched off.
        final BluetoothLeScanner leScanner = m_bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null)
        {
            // No scan starts; the error goes through the callback rather than being thrown, as
            // with onScanFailed.
            scanDeviceCallback.foundDevice(null, new NoBluetoothService(), this);
            return;
        }
        leScanner.startScan(scanFilters, scanSettings, m_scanHandler);
    }

    /**
     * Even with the filter in place, a result is accepted only if its scan record lists the wanted
     * service UUID. A missing record, an absent or empty service list, or no match ends the check
     * silently; only a match is logged and reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkScanResult(ScanResult result, ScanDeviceCallback scanDeviceCallback)
    {
        final ScanRecord scanRecord = result.getScanRecord();
        if(scanRecord == null)
            return;

        final List<ParcelUuid> advertisedServices = scanRecord.getServiceUuids();
        if(advertisedServices == null || advertisedServices.isEmpty())
            return;

        final ParcelUuid wantedUuid = m_deviceDescription.getServiceIdParcel();
        boolean found = false;

        for (ParcelUuid next : advertisedServices)
        {
            if (next.equals(wantedUuid))
            {
                found = true;
                break;
            }
        }

        if (!found)
            return;

        BluetoothLogger.GetInstance().debug("NativeBluetoothScanner", "Found device " + result.getDevice().getAddress());
        
        scanDeviceCallback.foundDevice(wrapDevice(result.getDevice()), null, this);
    }

    /**
     * Each call builds a new wrapper, so a device reported twice arrives as two distinct objects
     * sharing this scanner's description and context.
     */
    private IBluetoothDevice wrapDevice(BluetoothDevice device)
    {
        return new NativeBluetoothDevice(device, m_deviceDescription, m_context);
    }

    @Override
    public void stop()
    {
        // The SDK check mirrors start so the stop call matches the API that registered the
        // callback; if Bluetooth has been switched off there is no LE scanner and nothing is
        // stopped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final BluetoothLeScanner leScanner = m_bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null)
            {
                leScanner.stopScan(m_scanHandler);
            }
        }
        else
        {
            m_bluetoothAdapter.stopLeScan(m_leScanCallback);
        }
    }

    class NoBluetoothService extends Exception { }
    
    /**
     * Turns a ScanCallback error code into a readable message, returned by the overridden
     * getMessage since no message is passed to the Exception constructor. A code outside the four
     * listed, such as 99, gives "Unknown error with internal error code: 99".
     */
    class NativeLeScanFailedException extends Exception
    {
        private final String m_message;
        
        NativeLeScanFailedException(int internalErrorCode)
        {
            String message;
            switch(internalErrorCode)
            {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    message = "Scan already started";
                    break;

                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    message = "App could not be registered";
                    break;

                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    message = "Internal error";
                    break;

                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    message = "Bluetooth not supported";
                    break;
                    
                default:
                    message = "Unknown error with internal error code: " + internalErrorCode;
            }

            m_message = message;
        }

        @Override
        public String getMessage()
        {
            return m_message;
        }
    }
}
