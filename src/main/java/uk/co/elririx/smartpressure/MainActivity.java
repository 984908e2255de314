/*
 * Runs the pressure-test screen: it scans for loggers named "SmartPressure" over Bluetooth LE,
 * connects through a SerialManager, and then drives a PressureLogger singleton to start, monitor,
 * download and reset tests. Incoming serial data goes from onUiReceiveData into PressureLogger,
 * whose asynchronous responses come back as lambdas that update a single connection dialog. The
 * fields dialog, connectedDialogView and lastKnownLoggerStatus are shared by the picker, the
 * connection dialog, the UI thread and a one-second monitor thread. A finished test is resampled
 * into 5-second entries and given a pass or fail by its pressure loss. The result is compressed
 * for upload and the logger is reset.
 */
package uk.co.elririx.smartpressure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cphelpers.StringHelper;
import uk.co.elririx.cpjobmanager.BaseJob;
import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.ui.ActivityAddUser;
import uk.co.elririx.cplogin.ui.ActivityLogin;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartpressure.adapters.BluetoothDeviceDataAdapter;
import uk.co.elririx.smartpressure.base.BaseActivity;
import uk.co.elririx.smartpressure.bluetooth.BleBaseDeviceManager;
import uk.co.elririx.smartpressure.bluetooth.BluetoothAdapterHelper;
import uk.co.elririx.smartpressure.bluetooth.BluetoothAdapterHelperCallback;
import uk.co.elririx.smartpressure.bluetooth.IBleBaseActivityUiCallback;
import uk.co.elririx.smartpressure.bluetooth.SerialManager;
import uk.co.elririx.smartpressure.bluetooth.SerialManagerUiCallback;
import uk.co.elririx.smartpressure.objects.BluetoothDeviceContainer;
import uk.co.elririx.smartpressure.objects.Common;
import uk.co.elririx.smartpressure.objects.PressureLogger;
import uk.co.elririx.smartpressure.objects.PressureTestService;

/**
 * The activity is its own callback target for the Bluetooth adapter helper, the serial manager,
 * the login manager and the smart-form manager. All their events therefore arrive as the
 * overridden methods below.
 */
public class MainActivity extends BaseActivity implements BluetoothAdapterHelperCallback,
        SerialManagerUiCallback,
        IBleBaseActivityUiCallback,
        LoginManager.LoginManagerDelegate, SmartFormManager.SmartFormManagerDelegate {

    /**
     * Spacing, in seconds, of the resampled readings that updatePressureTestService builds from a
     * downloaded log.
     */
    static final int ExtrapolationInterval = 5;

    /**
     * Created once in onCreate. It does the BLE scanning and reports what it finds to
     * onBleDeviceFound and onBleStopScan.
     */
    BluetoothAdapterHelper bluetoothAdapterWrapper;
    /**
     * Refers to the same object as serialManager. Connection and disconnection go through this
     * base type, while the monitor thread polls serialManager.
     */
    BleBaseDeviceManager bleBaseDeviceManager;

    /**
     * Replaced on every scan, so each picker starts with an empty device list.
     */
    BluetoothDeviceDataAdapter discoveredDevices;
    /**
     * Holds either the device picker or the connection dialog, whichever was shown last.
     * scanForDevices, onBleStopScan and onUiDisconnected all act on whatever this currently refers
     * to.
     */
    AlertDialog dialog;

    ProgressDialog progressDialog;
    SerialManager serialManager;
    /**
     * Starts at Java's default of 0. It is written only in updateCurrentStatus and is read by the
     * monitor thread and the Reset button.
     */
    int lastKnownLoggerStatus;
    /**
     * Inflated in showConnectionDialog and null before that. Every status and new-test method
     * reads its fields from this view.
     */
    View connectedDialogView;
    /**
     * REQUEST_SMARTFORMS is the request code that onActivityResult filters on.
     */
    SmartFormManager smartFormManager = new SmartFormManager(this, this, Common.REQUEST_SMARTFORMS);

    /**
     * Creates the Bluetooth helpers only when none exist yet, then starts the PressureLogger
     * singleton. Any failure is logged and shown in a message box instead of ending the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Create the bluetooth helpers and the serial manager
            if (bleBaseDeviceManager == null) {
                // Passing this twice makes the activity both the context and the callback for each
                // helper.
                bluetoothAdapterWrapper = new BluetoothAdapterHelper(this, this);
                serialManager = new SerialManager(this, this);
                bleBaseDeviceManager = serialManager;
            }

            // Start the pressure logger on the serial connection
            PressureLogger.getInstance()
                    .start(this,
                            serialManager,
                            this::addLog);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Stops any BLE scan and classic discovery when the activity leaves the foreground. Errors
     * here are ignored, so pausing always completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bluetoothAdapterWrapper != null) {
            try {
                bluetoothAdapterWrapper.stopBleScan();
                bluetoothAdapterWrapper.stopDiscovery();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This request code matches the one passed to SmartFormManager, so only its results are
        // forwarded.
        if (requestCode == Common.REQUEST_SMARTFORMS)
            smartFormManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the Connect button. Bluetooth must be enabled first. A scan starts only when the
     * link is neither connected nor connecting, and any other state is just logged.
     */
    public void onConnect(View view) {
        if (bleBaseDeviceManager != null) {
            try {
                int connectionState = bleBaseDeviceManager.getConnectionState();
                if (!bluetoothAdapterWrapper.isEnabled()) {
                    MessageBoxHelper messageBoxHelper = new MessageBoxHelper(this);
                    messageBoxHelper.showMessageBox("Please enable bluetooth and try again");
                } else if (connectionState != BluetoothProfile.STATE_CONNECTED &&
                        connectionState != BluetoothProfile.STATE_CONNECTING) {
                    // Opens the device picker. From there, a tap on a device leads to
                    // connectToDevice.
                    scanForDevices();
                } else {
                    addLog(String.format("Unexpected connection state: %d", connectionState));
                }
            } catch (Exception e) {
                handleException(e);
            }
        } else {
            addLog("bleBaseDeviceManager is null");
        }
    }

    /**
     * Starts a new test in three asynchronous steps. It reads the logger's status for the ambient
     * pressure, builds and validates a PressureTestService from the dialog fields, and asks the
     * logger to start. The job is saved and made the context job only after the logger confirms
     * the start.
     */
    public void onNewTest(View view) {
        int errCount = getErrorCount(connectedDialogView,
                R.id.noTestIssuedLength,
                R.id.noTestIssuedTarget);

        // Nothing is sent to the logger when getErrorCount reports a problem with the length or
        // target field.
        if (errCount != 0)
            return;

        PressureLogger.getInstance()
                .getLoggerStatus(readResponse -> {
                    if (readResponse.didError()) {
                        handleException(readResponse.getError(), true);
                    } else {
                        // See where we can get our information from to populate our new job
                        JobManager.NewJobConfig config = new JobManager.NewJobConfig();
                        // The operator and welder details are filled in only for an authenticated
                        // welder. Otherwise the config keeps its defaults.
                        config.AppStatusFlags = StatusManager.getInstance().getStatusFlags();
                        config.AppVersion = "1.3";
                        if (WelderManager.getInstance().isAuthenticated()) {
                            config.OperatorName = WelderManager.getInstance().getWelder().Name;
                            config.Welder = WelderManager.getInstance().getWelder().Reference;
                            config.WelderProfile = WelderManager.getInstance().getProfile().Reference;
                        }

                        try {
                            PressureTestService testService = JobManager
                                    .getInstance()
                                    .createNewJob(PressureTestService.class,
                                            config);

                            // Replace dashes in the internal job reference
                            testService.InternalJobReference = testService.InternalJobReference.replace("-", "");

                            testService.DateStarted = new DateTime().toString(Common.DATETIME_FORMAT);
                            // The ambient pressure comes from the status reading that this
                            // callback received, not from a stored value.
                            testService.AmbientPressure = ((PressureLogger.PressureLoggerStatus) readResponse.getResponse()).Pressure;
                            // The entered target is an offset above ambient. For example, ambient
                            // 1013 and an entry of "120" give TargetPressure 1133. A value that
                            // does not parse throws and is reported by the outer catch without
                            // disconnecting.
                            testService.TargetPressure = testService.AmbientPressure + Double.parseDouble(((EditText) connectedDialogView.findViewById(R.id.noTestIssuedTarget)).getText().toString());

                            double minutes = Double.parseDouble(((EditText) connectedDialogView.findViewById(R.id.noTestIssuedLength)).getText().toString());
                            // Minutes are converted to whole seconds by truncation. For example,
                            // 0.25 becomes 15 seconds and 0.001 becomes 0, which then fails the 1
                            // to 3600 check.
                            testService.TestSeconds = (int) (minutes * 60f);
                            // The job records the connected device's Bluetooth address.
                            // PurgeJobsThread later matches stored jobs against this value.
                            testService.LoggerSerial = bleBaseDeviceManager.getBluetoothDevice().getAddress();
                            testService.Project = ((EditText) connectedDialogView.findViewById(R.id.noTestIssuedRef)).getText().toString();

                            // Get our current location
                            if (GpsHelper.getInstance().isGpsEnabled()
                                    && GpsHelper.getInstance().hasLocation()) {
                                GpsHelper.GpsResult result = GpsHelper.getInstance().getCurrentLocation();
                                testService.Latitude = result.getLat();
                                testService.Longitude = result.getLon();
                                testService.LocationProvider = result.getProvider();
                                testService.Accuracy = result.getAccuracy();
                            }

                            // Both checks run before anything is sent to the logger. The offset
                            // must be between 1 and 250 mbar and the length between 1 second and
                            // 60 minutes. Otherwise an exception carries the message to
                            // handleException.
                            if (testService.TargetPressure < testService.AmbientPressure + 1 || testService.TargetPressure > testService.AmbientPressure + 250) {
                                throw new Exception("Invalid test pressure. Maximum pressure is 250mb");
                            } else if (testService.TestSeconds < 1 || testService.TestSeconds > 3600) {
                                throw new Exception("Invalid test length. Maximum length is 60 minutes");
                            } else {
                                // Hide the keyboard
                                hideKeyboardFrom(MainActivity.this, connectedDialogView);

                                // Start the test
                                PressureLogger.getInstance().startNewLog(startResponse -> {
                                            // A failed start disconnects from the device. A
                                            // failure while building or validating the job does
                                            // not.
                                            if (startResponse.didError()) {
                                                handleException(startResponse.getError(), true);
                                            } else {
                                                try {
                                                    // The job is saved before it becomes the context
                                                    // job. The following updateCurrentStatus then finds
                                                    // it when it redraws the dialog.
                                                    JobManager.getInstance().saveJob(MainActivity.this, testService);

                                                    // Set the job as the current context
                                                    JobManager.getInstance().setContextJob(testService);

                                                    updateCurrentStatus(null);
                                                } catch (Exception e) {
                                                    handleException(e, true);
                                                }
                                            }
                                        },
                                        testService);
                            }
                        } catch (Exception e) {
                            // Building or validation errors reach here with disconnect false, so
                            // the link stays open and the user can correct the fields.
                            handleException(e, false);
                        }
                    }
                });
    }

    /**
     * Blocks the calling thread. An interruption is printed and swallowed, so the caller always
     * continues.
     */
    void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void handleException(Exception e) {
        handleException(e, false);
    }

    /**
     * Logs the error and shows its message when e is non-null. When disconnect is set, it also
     * drops the link even if e is null. Errors from disconnect itself are only printed.
     */
    void handleException(Exception e, boolean disconnect) {
        if (e != null) {
            addLog(e.getMessage());
            new MessageBoxHelper(this).showMessageBox(e.getMessage());
        }
        if (disconnect && bleBaseDeviceManager != null) {
            try {
                bleBaseDeviceManager.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes to logcat under Common.TAG. onCreate also hands this method to PressureLogger as its
     * log sink.
     */
    void addLog(String s) {
        Log.i(Common.TAG, s);
    }

    /**
     * Builds a non-cancelable picker whose list fills as onBleDeviceFound adds matching devices.
     * The title changes when the scan stops.
     */
    void scanForDevices() {
        addLog("Searching for devices");
        // Because dialog is shared, a showing connection dialog also blocks a new scan here, not
        // just a showing picker.
        if (dialog != null && dialog.isShowing())
            return;

        // A fresh adapter clears the devices found by any earlier scan.
        discoveredDevices = new BluetoothDeviceDataAdapter(this, R.layout.layout_picker_device_element);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.layout_picker_device, null);
        final ListView listView = layout.findViewById(R.id.layout_picker_device_list);
        dialogBuilder.setView(layout);
        dialogBuilder.setTitle("Searching for devices...");
        dialogBuilder.setCancelable(false);
        // setCancelable(false) means back presses do nothing. The Cancel button is the only way
        // out other than choosing a device.
        dialog = dialogBuilder.create();

        // An AlertDialog button dismisses its dialog after the listener runs, so this listener
        // only needs to stop the scan.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Cancel",
                (pickerDialog, which) -> {
                    bluetoothAdapterWrapper.stopBleScan();
                });


        dialog.show();
        listView.setClickable(true);
        listView.setAdapter(discoveredDevices);
        // The scan is stopped before connecting so the radio is not scanning during connection
        // setup. The tapped position indexes discoveredDevices.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            try {
                bluetoothAdapterWrapper.stopBleScan();
                dialog.dismiss();
                connectToDevice(discoveredDevices.getItem(position).device);
            } catch (Exception e) {
                handleException(e);
            }
        });

        // The scan starts only after the adapter is attached, so the first results already have a
        // list to appear in.
        bluetoothAdapterWrapper.startBleScan();
    }

    /**
     * Closes any earlier progress dialog before creating a new one, so only one is tracked in
     * progressDialog. Both steps go through runOnUiThread in order, so the hide happens before the
     * show.
     */
    void showProgress(String text) {
        hideProgress();
        runOnUiThread(() -> {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage(text);
            progressDialog.show();
        });
    }

    /**
     * Safe to call from any thread. Dismissal happens on the UI thread and only if a dialog is
     * showing.
     */
    void hideProgress() {
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        });
    }

    /**
     * Posts the whole connect sequence to the UI thread. Logging, the progress dialog and
     * bleBaseDeviceManager.connect(device, false) therefore run there in that order. onUiVspReady
     * later closes the progress dialog.
     */
    void connectToDevice(BluetoothDevice device) {
        try {
            runOnUiThread(() -> {
                addLog(String.format("Connecting to: %s", device.getName()));
                showProgress(String.format("Connecting to %s...", device.getName()));
                bleBaseDeviceManager.connect(device, false);
            });
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Accepts only devices whose name matches "SmartPressure", ignoring case. Devices with no name
     * are skipped.
     */
    @Override
    public void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (!StringHelper.isNullOrEmpty(name) && name.equalsIgnoreCase("SmartPressure")) {
            // Add the device to our array adapter
            BluetoothDeviceContainer container = new BluetoothDeviceContainer(device);
            // Duplicates are detected through the adapter's contains on a new container, so
            // repeated scan hits for the same device appear once.
            if (!discoveredDevices.contains(container)) {
                addLog(String.format("Found device: %s", device.getName()));
                discoveredDevices.add(new BluetoothDeviceContainer(device));
            }
        }
    }

    /**
     * Renames whatever dialog is showing in the shared field once scanning ends, so the list is no
     * longer labelled as still searching.
     */
    @Override
    public void onBleStopScan() {
        addLog("Scan stopped");
        if (dialog != null && dialog.isShowing()) {
            dialog.setTitle("Available devices");
        }
    }

    @Override
    public void onDiscoveryDeviceFound(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onDiscoveryStop() {

    }

    @Override
    public void onUiVspServiceFound(boolean hasVspService) {
        Log.i(Common.TAG, String.format("onUiVspServiceFound = %s", hasVspService));
    }

    /**
     * Every chunk of serial data goes to the PressureLogger singleton. There it completes the
     * requests whose callbacks the methods in this activity passed in.
     */
    @Override
    public void onUiReceiveData(String data) {
        PressureLogger.getInstance().processReceivedData(data);
    }

    @Override
    public void onUiBatteryRead(String value) {

    }

    @Override
    public void onUiSendDataSuccess(String data) {

    }

    @Override
    public void onUiConnecting() {
        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Connecting to device", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onUiConnected() { }

    @Override
    public void onUiDisconnecting() {

    }

    /**
     * Flushes the logger on every disconnect, so no partial data carries over to the next
     * connection.
     */
    @Override
    public void onUiDisconnected(int failReason) {
        // Flush the pressure logger
        PressureLogger.getInstance().flush();

        // Don't do this if we abort the connection behind the scenes
        if (failReason != 133) {
            // For any failReason other than 133, both dialogs are closed and the user is told.
            // With 133, the dialogs are left as they are.
            runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(MainActivity.this, "Disconnected from device", Toast.LENGTH_SHORT).show();
                addLog("Disconnected from device");
            });
        }
    }

    @Override
    public void onUiUploaded() {

    }

    @Override
    public void onUiReadRemoteRssi(int rssi) {

    }

    /**
     * Called when the serial service is ready. It waits 500 ms, flushes stale data, starts the
     * status monitor and then builds the connection dialog.
     */
    @Override
    public void onUiVspReady() {
        // This sleep blocks whichever thread delivers this callback before the flush and the
        // monitor start.
        sleep(500);

        Log.i(Common.TAG, "onUiVspReady");

        // Flush any data
        PressureLogger.getInstance().flush();

        // Spawn our status update thread. This pulls the current test status every second
        // while connected
        new TestStatusMonitor().start();

        // showConnectionDialog must run before updateCurrentStatus, because the status update
        // reads views from connectedDialogView, which the dialog inflates.
        runOnUiThread(() -> {
            if (progressDialog != null)
                progressDialog.dismiss();

            showConnectionDialog();

            // Update the current status of this dialog
            updateCurrentStatus(null);
        });
    }

    /**
     * Fetches logger info, then on the UI thread shows one of three panels (no test, in progress,
     * complete) in the connection dialog. A logger error disconnects. The callback, if given, runs
     * as soon as the UI work is queued and may run before the panels change.
     */
    void updateCurrentStatus(Runnable callback) {
        PressureLogger.getInstance()
                .getLoggerInfo(infoResponseHandler -> {
                    if (infoResponseHandler.didError()) {
                        handleException(infoResponseHandler.getError(), true);
                    } else {
                        PressureLogger.PressureLoggerInfo info = infoResponseHandler.getResponse();
                        runOnUiThread(() -> {
                            // The waiting panel is hidden on every successful reply. From then on,
                            // exactly one of the three status panels is made visible below.
                            connectedDialogView.findViewById(R.id.waitingForLogger).setVisibility(View.GONE);
                            View noTestIssued = connectedDialogView.findViewById(R.id.noTestIssued);
                            View testInProgress = connectedDialogView.findViewById(R.id.testInProgress);
                            View testComplete = connectedDialogView.findViewById(R.id.testComplete);

                            // If we have found the real status then hide our other views and restore
                            // the current job context
                            if (lastKnownLoggerStatus != info.Status) {
                                // Panels are reset and the context job reloaded only when the
                                // status changes. Repeated in-progress polls just refresh values.
                                // Because the field starts at 0, the first reply counts as a
                                // change only for a non-zero status.
                                lastKnownLoggerStatus = info.Status;
                                noTestIssued.setVisibility(View.GONE);
                                testInProgress.setVisibility(View.GONE);
                                testComplete.setVisibility(View.GONE);

                                restoreContextJob(info);
                            }

                            // This may be null when no job was restored or started. The later
                            // branches handle that case.
                            PressureTestService contextJob = (PressureTestService) JobManager.getInstance().getContextJob();

                            if (info.Status == PressureLogger.BS000NoTestIssued) {
                                // No test issued
                                dialog.setTitle(bleBaseDeviceManager.getBluetoothDevice().getName());
                                noTestIssued.setVisibility(View.VISIBLE);

                                ((TextView) connectedDialogView.findViewById(R.id.noTestIssuedLoggerId)).setText(String.format("Logger Id: %s", PressureLogger.getInstance().getConnectedDeviceName()));

                                // Debug builds fill in a 120 mbar target, a 15-second length and a
                                // locked "DEBUG" reference, so a test can be started at once.
                                if (isDebugBuild()) {
                                    // Fill in some test values
                                    ((EditText) connectedDialogView.findViewById(R.id.noTestIssuedTarget)).setText("120");
                                    ((EditText) connectedDialogView.findViewById(R.id.noTestIssuedLength)).setText("0.25");
                                    ((EditText) connectedDialogView.findViewById(R.id.noTestIssuedRef)).setText("DEBUG");
                                    ((EditText) connectedDialogView.findViewById(R.id.noTestIssuedRef)).setEnabled(false);
                                }

                            } else if (info.Status == PressureLogger.BS001TestInProgress) {
                                // Test in progress
                                PressureLogger.getInstance().getLoggerStatus(statusInfoHandler -> {
                                    if (!statusInfoHandler.didError()) {
                                        PressureLogger.PressureLoggerStatus statusResponse = statusInfoHandler.getResponse();

                                        // A separate status read supplies the live pressure,
                                        // voltage and pump state. A failed read leaves the panel
                                        // as it was and does not disconnect.
                                        if (info.TestStatus == PressureLogger.TS01WaitForPressure)
                                            dialog.setTitle("Waiting for pressure");
                                        else if (info.TimeRemaining > 0)
                                            dialog.setTitle(String.format("~ %d seconds remaining", info.TimeRemaining));
                                        else
                                            dialog.setTitle("Test in progress");

                                        // Without a context job, ambient defaults to 1000 and
                                        // target to 0, so the panel still shows numbers.
                                        double startPressure = 1000;
                                        double targetPressure = 0;
                                        if (contextJob != null) {
                                            startPressure = contextJob.AmbientPressure;
                                            targetPressure = contextJob.TargetPressure;
                                        }

                                        double currentPressure = statusResponse.Pressure;

                                        double diffPressure = currentPressure - startPressure;

                                        // The displayed value is the rise over ambient, floored at
                                        // zero. For example, 1133.4 with ambient 1013 shows "120.4
                                        // mbar", and 1010 shows "0.0 mbar".
                                        diffPressure = diffPressure < 0 ? 0 : diffPressure;

                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_current)).setText(String.format("%.1f mbar", diffPressure));
                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_ambient)).setText(String.format("%.0f mbar", startPressure));
                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_target)).setText(String.format("%.0f mbar", targetPressure));
                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_statusBattery)).setText(String.format("%.2f volts", statusResponse.Voltage));
                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_statusPump)).setText(String.format("%s", statusResponse.PumpOn ? "On" : "Off"));
                                        ((TextView) connectedDialogView.findViewById(R.id.testInProgress_loggerId)).setText(PressureLogger.getInstance().getConnectedDeviceName());
                                        testInProgress.setVisibility(View.VISIBLE);

                                    }
                                });
                            } else if (info.Status == PressureLogger.BS003TestComplete) {
                                // Test complete
                                // Show the window
                                testComplete.setVisibility(View.VISIBLE);

                                // We should have a job. So let's try and download the test
                                dialog.setTitle("Downloading test...");
                                // Downloads the finished log, scores and stores it, then resets
                                // the logger and disconnects. A download error disconnects
                                // straight away instead.
                                PressureLogger.getInstance().downloadLogFile(testResponseHandler -> {
                                    if (testResponseHandler.didError()) {
                                        handleException(testResponseHandler.getError(), true);
                                    } else {
                                        PressureLogger.PressureLoggerTest response = testResponseHandler.getResponse();
                                        dialog.setTitle("Saving test...");
                                        PressureTestService testService = null;

                                        // Save the test
                                        try {
                                            // Update the pressure test service with our new test results
                                            testService = updatePressureTestService(contextJob, response, info);
                                            // A null result, from a missing context job or an
                                            // empty log, skips saving and uploading. The logger is
                                            // still reset, and the user gets the failure message.
                                            if (testService != null) {
                                                JobManager.getInstance().compressJob(MainActivity.this, testService, Common.getUploadRoot(this));
                                                // Clear the current context
                                                JobManager.getInstance().setContextJob(null);

                                                // Upload this job
                                                uploadNow();
                                            }

                                            // Reset
                                            dialog.setTitle("Resetting logger...");

                                            // Copied into a final local because the reset lambda
                                            // below captures it, while testService is reassigned
                                            // inside the try.
                                            final PressureTestService finalTestService = testService;
                                            // The outcome message is shown only after the reset
                                            // reply arrives and the link has been closed.
                                            PressureLogger.getInstance().resetLogger(responseHandler -> {
                                                // Disconnect
                                                bleBaseDeviceManager.disconnect();

                                                afterOnResume();

                                                // And we're done. Tell the user their test has passed or failed
                                                if (finalTestService == null) {
                                                    new MessageBoxHelper(MainActivity.this)
                                                            .showMessageBox("Failed to download and save the job. Did the pump successfully pressurise and complete the test? Please try again.");
                                                } else if (finalTestService.PressureTestResult.Passed) {
                                                    new MessageBoxHelper(MainActivity.this)
                                                            .showMessageBox("TEST PASSED \u2714");
                                                } else {
                                                    new MessageBoxHelper(MainActivity.this)
                                                            .showMessageBox(String.format("TEST FAILED \u2718\n\n%s", finalTestService.PressureTestResult.FailedReason));
                                                }
                                            });
                                        } catch (Exception e) {
                                            handleException(e);
                                        }
                                    }
                                });
                            }
                        });

                        // The callback is called on the thread that delivered the info response,
                        // not on the UI thread.
                        if (callback != null)
                            callback.run();
                    }
                });
    }

    /**
     * Polls once a second for as long as serialManager reports a connected state. It refreshes the
     * dialog only while the last known status is test-in-progress. A new instance starts each time
     * onUiVspReady fires.
     */
    class TestStatusMonitor extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setName("testStatusMonitor");
            addLog("Spawning status monitor thread");
            while (serialManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                MainActivity.this.sleep(1000);

                // The other states are redrawn only when updateCurrentStatus is called from
                // elsewhere, such as after a start or a reset.
                if (lastKnownLoggerStatus == PressureLogger.BS001TestInProgress)
                    updateCurrentStatus(null);
            }
            addLog("Closing down status monitor thread");
        }
    }

    /**
     * Shows test count, pump usage, firmware and logger id in a plain dialog. A query error
     * disconnects.
     */
    void getHardwareStats() {
        showProgress("Fetching logger information...");
        PressureLogger.getInstance()
                .queryHardware(response -> {
                    // The progress dialog is closed before the outcome is checked, so it never
                    // stays open after an error.
                    hideProgress();
                    if (response.didError()) {
                        handleException(response.getError(), true);
                    } else {
                        PressureLogger.PressureLoggerStats stats = response.getResponse();
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("Test Count: %d\r\n", stats.TestCount));
                        sb.append(String.format("Pump Usage: %d seconds\r\n", stats.PumpUsage));
                        sb.append(String.format("Firmware: %s\r\n", stats.Firmware));
                        sb.append(String.format("Logger Id: %s", PressureLogger.getInstance().getConnectedDeviceName()));

                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setTitle("Hardware Information");
                        dlg.setMessage(sb.toString());
                        dlg.show();
                    }
                });
    }

    /**
     * Cancels the current test, resets the logger, then removes stored jobs on a background
     * thread. Each step runs only if the one before it succeeded. Any error closes the progress
     * dialog and disconnects.
     */
    void resetLogger() {
        showProgress("Resetting logger...");
        PressureLogger.getInstance().cancelCurrentTest(response -> {
            if (response.didError()) {
                hideProgress();
                handleException(response.getError(), true);
            } else {
                // Then reset the logger
                PressureLogger.getInstance().resetLogger(resetResponse -> {
                    // The purge is given the current device address, so only jobs for this logger,
                    // or with no logger, are removed.
                    if (resetResponse.didError()) {
                        hideProgress();
                        handleException(resetResponse.getError(), true);
                    } else {
                        // Prune any stored jobs without a logger id or belonging to the logger being reset
                        new PurgeJobsThread(bleBaseDeviceManager.getBluetoothDevice().getAddress(), () -> {
                            hideProgress();
                            Toast.makeText(MainActivity.this, "Logger reset OK", Toast.LENGTH_SHORT).show();

                            updateCurrentStatus(null);
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Deletes pending PressureTestService jobs that cannot be read, have no LoggerSerial, or match
     * the given address ignoring case. Jobs for other loggers are kept.
     */
    class PurgeJobsThread extends Thread {
        Runnable callback;
        String currentDevice;
        public PurgeJobsThread(String currentDevice, Runnable callback) {
            this.callback = callback;
            this.currentDevice = currentDevice;
        }

        @Override
        public void run() {
            try {
                String[] pendingJobs = JobManager.getInstance().getPendingJobs(MainActivity.this, PressureTestService.class);
                // A null list means there is nothing to purge. An exception from any call ends the
                // loop and leaves later files untouched.
                if (pendingJobs != null) {
                    for (String filename : pendingJobs) {
                        PressureTestService baseTestService = JobManager.getInstance()
                                .getJob(MainActivity.this, PressureTestService.class, filename);
                        // Prune jobs that can't be read, have no logger id, or belong to the current logger
                        if (baseTestService == null
                                || baseTestService.LoggerSerial == null
                                || baseTestService.LoggerSerial.isEmpty()
                                || baseTestService.LoggerSerial.equalsIgnoreCase(currentDevice)) {
                            // The callback is posted to the UI thread in the finally block. Its
                            // Toast and status refresh therefore always run on the UI thread.
                            JobManager.getInstance().deleteJob(MainActivity.this, PressureTestService.class, filename);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Also after an error, so the progress dialog closes and the status is refreshed
                runOnUiThread(() -> callback.run());
            }
        }
    }

    /**
     * Loads the stored job named by the logger's LogUUID and makes it the context job. With a null
     * info or an empty id, the current context is kept. A lookup failure is printed and leaves the
     * context unchanged.
     */
    void restoreContextJob(PressureLogger.PressureLoggerInfo infoResponse) {
        if (infoResponse != null && !StringHelper.isNullOrEmpty(infoResponse.LogUUID)) {
            try {
                // There's a job. Make it the current context
                BaseJob baseJob = JobManager
                        .getInstance()
                        .getJob(MainActivity.this,
                                PressureTestService.class,
                                infoResponse.LogUUID);
                JobManager.getInstance()
                        .setContextJob(baseJob);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the non-cancelable connection dialog and stores it in the shared dialog field. The
     * "Waiting for logger..." title stays until updateCurrentStatus sets a real one.
     */
    void showConnectionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        connectedDialogView = getLayoutInflater().inflate(R.layout.dialog_connected, null);
        dialogBuilder.setView(connectedDialogView);
        dialogBuilder.setTitle("Waiting for logger...");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        // The null listeners only create the buttons. Their real handlers are set in the show
        // listener.
        dialogBuilder.setNegativeButton("Info", null);
        dialogBuilder.setNeutralButton("Reset", null);
        dialogBuilder.setPositiveButton("Disconnect", null);

        dialog = dialogBuilder.create();
        dialog.setOnDismissListener(dismissedDialog -> {

        });

        // Handlers set directly on the buttons replace AlertDialog's click handling, which would
        // otherwise dismiss the dialog. Info, Reset and Disconnect therefore leave the dialog
        // open.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                // Reset asks for confirmation only when the last status is above 0. Otherwise the
                // tap does nothing. The same callback handles both answers and acts only on
                // positive.
                if (lastKnownLoggerStatus > 0) {
                    // We need to check with the user!
                    MessageBoxHelper.MessageBoxCallback confirmReset = positive -> {
                        if (positive) {
                            resetLogger();
                        }
                    };
                    new MessageBoxHelper(MainActivity.this)
                            .showMessageBox("Are you sure you want to reset the logger? The current job will be lost",
                                    confirmReset,
                                    confirmReset);
                }
            });
            // Disconnect only drops the link. onUiDisconnected then closes this dialog.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> bleBaseDeviceManager.disconnect());
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> getHardwareStats());
        });

        dialog.show();
    }

    /**
     * Walks the array from its end and returns the EventData of the first entry whose EntryTime is
     * at or before seconds. For example, with entries at 0, 5 and 10 s, asking for 6 s returns the
     * 5 s value.
     */
    double getExtrapolatedReading(PressureLogger.PressureLoggerEntry[] entries, double seconds) {

        for (int i = entries.length - 1; i > -1; i--) {

            PressureLogger.PressureLoggerEntry entry = entries[i];
            // Use the latest reading taken at or before the requested time
            if (seconds >= entry.EntryTime) {
                return entry.EventData;
            }
        }

        // When every entry is later than the requested time, 0 is returned.
        return 0;
    }

    /**
     * Resamples the downloaded log into one entry every 5 seconds, tracks the lowest reading, and
     * stores a PressureTestResult on the job. It returns null, with nothing stored, when there is
     * no job or no entries, or when the computed count is 0.
     */
    PressureTestService updatePressureTestService(PressureTestService testService, PressureLogger.PressureLoggerTest
            loggerTest, PressureLogger.PressureLoggerInfo info) throws Exception {

        if (testService == null)
            return null;

        PressureLogger.PressureLoggerEntry[] entries = loggerTest.getTestEntries();
        // The number of samples is the last EntryTime divided by 5, rounded up. For example, a
        // last entry at 60 s gives 12 samples.
        if (entries == null || entries.length == 0)
            return null;

        // Calculate the number of entries we expect
        int numberOfEntries = (int) Math.ceil(entries[entries.length - 1].EntryTime /
                ExtrapolationInterval);
        // A log that ends where it starts has no readings to judge
        if (numberOfEntries == 0)
            return null;

        // Would expect one reading every 5 seconds. So divide the number of test second by 5
        List<PressureTestService.LoggerEntry> loggerEntries = new ArrayList<>();
        for (int i = 0; i < numberOfEntries; i++) {
            // Samples fall 1 second past each 5-second step. With 12 samples that is 1, 6, 11 and
            // so on up to 56 s.
            int seconds = (i * ExtrapolationInterval) + 1;
            double currentPressure = getExtrapolatedReading(entries, seconds);

            // Each sample's timestamp is DateStarted plus its offset. DateStarted must therefore
            // parse with Common.DATETIME_FORMAT, or this method throws.
            DateTime addDateTime = DateTime.parse(testService.DateStarted,
                    DateTimeFormat.forPattern(Common.DATETIME_FORMAT))
                    .plusSeconds(seconds);

            PressureTestService.LoggerEntry loggerEntry = new PressureTestService.LoggerEntry();
            loggerEntry.Created = addDateTime.toString(Common.DATETIME_FORMAT);
            loggerEntry.Value = (float) currentPressure;
            // Only the stored Value is floored at zero. The minimum tracking below uses the
            // unclamped reading and treats a stored 0 as no value yet.
            if (loggerEntry.Value < 0) {
                loggerEntry.Value = 0;
            }

            addLog(String.format("Extrapolated value at %d s is %.2f", seconds, loggerEntry.Value));

            // Update the minimum tracking for this entry
            testService.ActualMinimumPressure = testService.ActualMinimumPressure == 0 ? currentPressure :
                    currentPressure < testService.ActualMinimumPressure ? currentPressure : testService.ActualMinimumPressure;

            // Add to the test service entries
            loggerEntries.add(loggerEntry);
        }

        // Pass or fail compares the first and last samples only. The readings in between affect
        // just the stored entries and the minimum.
        float startPressure = loggerEntries.get(0).Value;
        float endPressure = loggerEntries.get(loggerEntries.size() - 1).Value;
        // A rise is scored as zero loss. For example, a start of 1130.0 and an end of 1129.5 give
        // a loss of 0.5.
        float deltaPressure = endPressure >= startPressure ? 0 : startPressure - endPressure;
        // The allowed loss is 0.1 percent of the target. A target of 1133 allows 1.133 mbar, so
        // the 0.5 loss above passes.
        float maxPressureLoss0point1Percent = (float) testService.TargetPressure * 0.001f;

        addLog(String.format("Start pressure is %.2f mbar", startPressure));
        addLog(String.format("End pressure is %.2f mbar", endPressure));
        addLog(String.format("Diff pressure is %.2f mbar", deltaPressure));
        addLog(String.format("Max Diff pressure is %.2f mbar", maxPressureLoss0point1Percent));

        // Test result
        PressureTestService.PressureTestResult testResult = new PressureTestService.PressureTestResult();
        testResult.Aborted = false;
        testResult.AmbientPressure = (float) testService.AmbientPressure;
        testResult.Entries = loggerEntries.toArray(new PressureTestService.LoggerEntry[0]);
        testResult.Finished = true;
        testResult.Passed = deltaPressure <= maxPressureLoss0point1Percent;
        if (!testResult.Passed) {
            testResult.FailedReason = String.format("%.2f mbar pressure loss", deltaPressure);
        }
        testResult.TestStart = testService.DateStarted;
        // TargetMinimumPressure becomes the first sample minus the allowed loss. For example,
        // 1130.0 minus 1.133 gives 1128.867.
        testService.PressureTestResult = testResult;

        // Update the target minimum pressure. This is the starting pressure - 0.1 percent loss
        testService.TargetMinimumPressure = startPressure - maxPressureLoss0point1Percent;

        return testService;
    }

    /**
     * Release builds log the welder out and open the login screen with this activity as delegate.
     * Debug builds skip login altogether.
     */
    @Override
    public void allPermissionsAccepted() {
        if (!isDebugBuild()) {
            try {
                // Logout of previous provider
                WelderManager.getInstance().logout();

                // Show login
                LoginManager.getInstance().setDelegate(this);
                LoginManager.getInstance().showLogin(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loginComplete() {

    }

    @Override
    public void SmartFormCaptureComplete(SmartFormManager.SmartFormManagerDelegateResult result) {
        // A cancelled capture is ignored. Otherwise the answer payload is parsed as JSON, and a
        // parse error or a wrongly typed value is caught and printed.
        if (!result.Cancelled) {
            // Contains our payload
            try {
                JSONObject payload = new JSONObject(result.AnswerPayload);

                // Get our exterior section
                if (payload.has(Common.GUID_PRESSURE)) {
                    // getInt throws when the stored value cannot be read as an int. The catch
                    // below handles that.
                    int out = payload.getInt(Common.GUID_PRESSURE);
                }

                // Get our post repair value
                if (payload.has(Common.GUID_LENGTH)) {
                    double post = payload.getDouble(Common.GUID_LENGTH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Tells LoginManager which layout and activity class to use for its login screen.
     */
    @Override
    public LoginManager.ActivitySetup getLoginActivitySetup() {
        return new LoginManager.ActivitySetup(R.layout.activity_login, ActivityLogin.class);
    }

    @Override
    public LoginManager.ActivitySetup getAddNewUserActivitySetup() {
        return new LoginManager.ActivitySetup(R.layout.activity_add_new_user, ActivityAddUser.class);
    }

    @Override
    public String getAppPrefsName() {
        return Common.PREFS_NAME;
    }

    @Override
    public File getWelderRoot() {
        return Common.getWelderRoot(this);
    }

    /**
     * The fixed handler address is passed through the network tracker's appendToUrl before it is
     * returned.
     */
    @Override
    public String getDownloadAddress() {
        return Common.getNetTracker(this).appendToUrl("https://www.app-backend.example//WelderHandler.axd");
    }

    /**
     * Read from Config, so debug test values and skipped login depend on how the app was built.
     */
    @Override
    public boolean isDebugBuild() {
        return Config.DEBUG_BUILD;
    }

    @Override
    public void addLogEntry(String s) {
        Log.i(Common.TAG, s);
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable(this);
    }

    @Override
    public void showAboutScreen(Activity parent) {
        showAbout(parent);
    }

    /**
     * Points StatusManager at the login activity's status label before refreshing the welder
     * profile, so status messages appear on that screen.
     */
    @Override
    public void loginActivityCreated(Activity loginActivity) {
        StatusManager.getInstance().setContext(loginActivity, R.id.app_status_label);

        refreshCurrentWelderProfile(loginActivity);
    }

    /**
     * finishAndRemoveTask also removes this task from the recent-apps list, not just the activity.
     */
    @Override
    public void loginCancelled(Activity loginActivity) {
        // Exit the app if the user doesn't want to login
        finishAndRemoveTask();
    }
}
