/*
 * Keeps one app-wide bitmask of device problems, rebuilt every ten seconds on a timer thread, and
 * shows it as a coloured, clickable status label in whichever activity was last passed to
 * setContext. The timer does nothing until setContext supplies an activity. After that, each pass
 * checks storage, network, location, free space, Bluetooth and the battery level kept by a
 * broadcast receiver, stores the bits in statusFlags and posts a label refresh to the UI thread.
 * getStatusType folds the bits into Red, Amber or Green for the label colour, and getProblems
 * turns them into the bullet list shown in a dialog when the label is tapped.
 */
package uk.co.elririx.cpstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;

/**
 * Static instance which manages the status of the application
 * If any errors are found then the red status label is shown
 * <br><br>
 * Call {@code StatusManager.getInstance().setContext(this, statusLabelId)} to update the status bar
 **/
public class StatusManager {

    // Static instance
    static StatusManager instance = null;

    /**
     * Lazily creates the one instance. It is synchronized so two threads calling at once can't
     * each build one, which matters because the constructor starts its own monitoring timer.
     */
    public static synchronized StatusManager getInstance() {
        if (StatusManager.instance == null) {
            StatusManager.instance = new StatusManager();
        }
        return StatusManager.instance;
    }

    // Settings

    public interface StatusManagerLogCallback {
        /**
         * Invoked from addLog, which the monitor calls on the timer's background thread, so
         * implementations must not touch views directly.
         */
        void onMessageCallback(String message);
    }

    StatusManagerLogCallback logCallback = null;

    /**
     * Sets the callback which receives log messages
     **/
    public void setLogCallback(StatusManagerLogCallback logCallback) {
        this.logCallback = logCallback;
    }

    // Status

    /**
     * Types of problem that can be reported
     **/
    public enum ProblemTypes {
        /**
         * Each value is a distinct power of two, so every problem owns one bit of statusFlags and
         * several can be set together; for example NoDataConnection plus BluetoothOff gives 1 +
         * 2048 = 2049. The monitor pass in the constructor sets only the external storage, data
         * connection, location, FreeSpaceCritical, Bluetooth and BatteryCritical bits.
         */
        NoDataConnection(1),
        SlowDataConnection(2),
        LocationServicesDisabled(4),
        LocationServicesRestricted(8),
        LocationServicesNoLocation(16),
        LocationServicesPoorAccuracy(32),
        FreeSpaceCritical(64),
        FreeSpaceLow(128),
        QueueLimitMaximum(256),
        QueueLimitHigh(512),
        UpdateAvailable(1024),
        BluetoothOff(2048),
        ExternalStorageNotAvailable(4096),
        WelderNoSync(8192),
        BatteryCritical(16384),
        /**
         * The highest bit, 32768, fits well inside a positive int, which getProblems relies on
         * when it tests statusFlags > 0.
         */
        BatteryLow(32768);

        private int value;

        ProblemTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Volatile because the timer thread writes it while UI-thread code, such as
     * raiseStatusChanged's runnable and the click handler, reads it. It is replaced in one write
     * per pass rather than edited bit by bit.
     */
    volatile int statusFlags = 0;

    /**
     * Returns the current status flags
     * Check against ProblemTypes enum values using & for exact match
     * <p><br>
     * // Check a specific status flag
     * if ((statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue())
     * </p>
     **/
    public int getStatusFlags() {
        // Returns the flags from the last completed pass; a pass in progress is not visible until
        // it stores its whole set.
        return statusFlags;
    }

    /**
     * Severity groups derived from statusFlags by getStatusType; each maps to one label colour and
     * text in raiseStatusChanged.
     */
    public enum StatusTypes {
        Green, Amber, Red
    }

    /**
     * Fully opaque colours for the Amber, Red and Green label backgrounds respectively.
     */
    public final static int COLOR_DARK_ORANGE = Color.argb(255, 255, 152, 0);
    public final static int COLOR_DARK_RED = Color.argb(255, 244, 67, 54);
    public final static int COLOR_DARK_GREEN = Color.argb(255, 31, 178, 90);

    /**
     * Returns the grouped status type
     * Check against StatusTypes enum
     * <p><br>
     * // Check a group status
     * if ((getStatusType()) == StatusTypes.Red)
     * </p>
     **/
    public StatusTypes getStatusType() {

        // Errors
        if ((statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue())
            return StatusTypes.Red;
        // Order within the error group doesn't change the result; any one of these bits makes the
        // status Red.
        if ((statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.QueueLimitMaximum.getValue()) == ProblemTypes.QueueLimitMaximum.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue())
            return StatusTypes.Red;
        if ((statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue())
            return StatusTypes.Red;
        
        // Warnings
        if ((statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue())
            return StatusTypes.Amber;
        // Warnings are only reached when no error bit is set, so Red always outranks Amber. For
        // example, flags 2 + 2048 = 2050 (slow connection and Bluetooth off) return Red via
        // BluetoothOff.
        if ((statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.QueueLimitHigh.getValue()) == ProblemTypes.QueueLimitHigh.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue())
            return StatusTypes.Amber;
        if ((statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue())
            return StatusTypes.Amber;

        // Only reached when no problem bit is set, such as statusFlags 0.
        return StatusTypes.Green;
    }

    /**
     * Returns all the status issues in a string
     **/
    public String getProblems() {
        // Without an activity there are no string resources to read, so an empty list comes back,
        // which the label's click handler treats as nothing to show.
        if (context == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        // Zero means no problems. Every bit is below the sign bit, so any set flag makes the value
        // positive.
        if (statusFlags > 0) {
            // Each set bit adds one bulleted line ending in CRLF, in this fixed order rather than
            // severity order. A few lines append a live detail: network type, location provider
            // and accuracy, free megabytes or battery level.
            if ((statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusNoDataConnection)));
            if ((statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue())
                result.append(String.format("• %s (%s)\r\n", context.getResources().getText(R.string.statusSlowDataConnection), NetworkHelper.getNetworkTypeName(context)));
            if ((statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesDisabled)));
            if ((statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesRestricted)));
            if ((statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesNoLocation)));
            if ((statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue())
                result.append(String.format("• %s\r\n", String.format("%s (%s ~ %dm)", context.getResources().getText(R.string.statusLocationServicesPoorAccuracy), GpsHelper.getInstance().hasLocation() ? GpsHelper.getInstance().getCurrentLocation().getProvider() : "", GpsHelper.getInstance().hasLocation() ? GpsHelper.getInstance().getCurrentLocation().getAccuracy() : 0)));
            long freeSpace = getFreeSpace();
            // Free space is read again here rather than kept from the monitor pass. Its lines are
            // dropped entirely when the reading fails with -1, even if a free space bit is set.
            if (freeSpace > -1) {
                if ((statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue())
                    result.append(String.format("• %s (%dmb)\r\n", context.getResources().getText(R.string.statusFreeSpaceCritical), freeSpace));
                if ((statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue())
                    result.append(String.format("• %s (%dmb)\r\n", context.getResources().getText(R.string.statusFreeSpaceLow), freeSpace));
            }
            if ((statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusUpdateAvailable)));
            if ((statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusBluetoothOff)));
            if ((statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusExternalStorageNotAvailable)));
            if ((statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue())
                result.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusWelderNoSync)));
            // The battery figure is the last level the receiver stored, printed with a literal
            // percent sign from %%.
            if ((statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue())
                result.append(String.format("• %s (%d%%)\r\n", context.getResources().getText(R.string.statusBatteryCritical), lastKnownBatteryLevel));
            if ((statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue())
                result.append(String.format("• %s (%d%%)\r\n", context.getResources().getText(R.string.statusBatteryLow), lastKnownBatteryLevel));
        }

        // trim removes the trailing CRLF of the last bullet, so a single problem gives one line
        // with no line break.
        return result.toString().trim();
    }

    /**
     * Returns free space in mb
     **/
    public long getFreeSpace() {
        // Measures the volume holding the external storage directory. Any exception prints its
        // stack trace and yields -1, which callers test for before using the value.
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            // Both sizes are held in long before multiplying, so the byte count of a large volume
            // doesn't overflow int.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            // Bytes are divided by 1048576 (1024 x 1024) and truncated: 10000 free blocks of 4096
            // bytes are 40960000 bytes, which gives 39.
            return (availableBlocks * blockSize) / 1048576;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Written by the battery receiver from the ACTION_BATTERY_CHANGED level extra. It stays 0
     * until a reading arrives, and 0 is also the default when the extra is missing, so the monitor
     * treats 0 as unknown.
     */
    int lastKnownBatteryLevel = 0;

    /**
     * Returns the current battery level
     **/
    public int getLastKnownBatteryLevel() {
        return lastKnownBatteryLevel;
    }

    // Monitor

    /**
     * Private constructor, call {@code StatusManager.getInstance()}
     **/
    private StatusManager() {
        // Runs at once and then every 10000 ms on the Timer's own thread for the life of the
        // process. Passes before setContext see a null context and do nothing.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (context != null) {
                    synchronized (context) {
                        // Flags are rebuilt from zero on every tick, so a condition that clears
                        // drops out on the next pass. Each check below adds its bit at most once
                        // per pass.
                        // Built in a local and published whole, so a reader never sees a
                        // half-built set.
                        int flags = 0;

                        if (context != null) {
                            // Check external storage available
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // Any state other than mounted, including read-only mounting,
                                // counts as unavailable.
                                flags += ProblemTypes.ExternalStorageNotAvailable.getValue();
                            }

                            // Check internet / data connection available
                            try {
                                // An exception from either helper call is logged and leaves both
                                // network bits clear for this pass, so the connection shows no
                                // problem for that pass.
                                if (!NetworkHelper.isNetworkAvailable(context)) {
                                    flags += ProblemTypes.NoDataConnection.getValue();
                                } else {
                                    // Only the GPRS network type counts as slow; any other type
                                    // adds no bit.
                                    if (NetworkHelper.getNetworkType(context) == TelephonyManager.NETWORK_TYPE_GPRS) {
                                        flags += ProblemTypes.SlowDataConnection.getValue();
                                    }
                                }
                            } catch (Exception x) {
                                addLog(String.format("Error testing network status: %s", x.getMessage()));
                            }

                            // Check GPS and Location Services enabled and suitable accuracy
                            try {
                                // The else-if chain sets at most one location bit, taken from the
                                // first failing test in this order: permission, GPS enabled,
                                // having a fix at all, then accuracy.
                                if (!GpsHelper.getInstance().hasGpsPermission()) {
                                    flags += ProblemTypes.LocationServicesRestricted.getValue();
                                } else if (!GpsHelper.getInstance().isGpsEnabled()) {
                                    flags += ProblemTypes.LocationServicesDisabled.getValue();
                                } else if (!GpsHelper.getInstance().hasLocation()) {
                                    flags += ProblemTypes.LocationServicesNoLocation.getValue();
                                } else {
                                    // Location accuracy is a radius in metres, so a fix of 75 m
                                    // adds PoorAccuracy (32) while exactly 50 m does not.
                                    if (GpsHelper.getInstance().getCurrentLocation().getAccuracy() > 50) {
                                        flags += ProblemTypes.LocationServicesPoorAccuracy.getValue();
                                    }
                                }
                            } catch (Exception x) {
                                addLog(String.format("Error testing GPS: %s", x.getMessage()));
                            }

                            // Check free space
                            long freeSpace = getFreeSpace();
                            // The > -1 test excludes the failure value from getFreeSpace; anything
                            // below 32 MB, including 0, is critical. FreeSpaceLow is not set here.
                            if (freeSpace > -1 && freeSpace < 32) {
                                flags += ProblemTypes.FreeSpaceCritical.getValue();
                            }

                            // Check Bluetooth is turned on
                            try {
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                // A null adapter means the device reports no Bluetooth, so no bit
                                // is set. Only STATE_OFF adds the bit; other states, such as
                                // turning on or off, add nothing.
                                if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                    flags += ProblemTypes.BluetoothOff.getValue();
                                }
                            } catch (Exception x) {
                                addLog(String.format("Error testing Bluetooth: %s", x.getMessage()));
                            }

                            // Check battery level last known, due to receiver
                            if (lastKnownBatteryLevel > 0) {
                                // A level of 0 is skipped as unknown; 1 to 9 is critical, so 9
                                // adds 16384 and 10 adds nothing. BatteryLow is not set here.
                                if (lastKnownBatteryLevel < 10) {
                                    flags += ProblemTypes.BatteryCritical.getValue();
                                }
                            }

                            statusFlags = flags;

                            // Raise status changed event
                            raiseStatusChanged();
                        }
                    }
                }
            }
        }, 0, 10000);
    }

    // Context
    Activity context = null;
    BroadcastReceiver batteryReceiver = null;
    int statusLabelId = 0;

    /**
     * Sets the status label resource id, must be called before using this class
     **/
    public void setContext(Activity context, int statusLabelId) {
        // Replaces the activity used by the timer, getProblems, raiseStatusChanged and the dialog,
        // so whichever activity called last receives every later label update.
        this.context = context;
        this.statusLabelId = statusLabelId;

        // The monitor's location checks go through GpsHelper, which is started here with the
        // activity on each call.
        GpsHelper.getInstance().start(this.context);

        try {
            // One receiver for the process, on the application, so the activities that come and go
            // leave none behind.
            if (batteryReceiver == null)
                this.context.getApplicationContext().registerReceiver(batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Stores the raw level extra with 0 as the default; the monitor reads this
                    // field on its next pass.
                    lastKnownBatteryLevel = intent.getIntExtra("level", 0);
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception x) {
            x.printStackTrace();
        }

        // If the given id isn't in this activity's layout, no click handler is attached and
        // raiseStatusChanged finds nothing to update.
        TextView label = context.findViewById(statusLabelId);
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // An empty list, from no flags or no activity, opens no dialog.
                        final String message = getProblems().trim();
                        if (message.length() > 0) {
                            // onClick already runs on the UI thread, where runOnUiThread executes
                            // the runnable straight away. The dialog is built against the activity
                            // currently in the field, not the one that attached this handler.
                            StatusManager.this.context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(StatusManager.this.context).setTitle(StatusManager.this.context.getResources().getText(R.string.app_name).toString()).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true);
                                    // A null listener means OK just dismisses the dialog.
                                    builder.setPositiveButton("OK", null);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Refreshes the label immediately instead of waiting up to ten seconds for the next timer
        // pass, using whatever flags the last pass stored.
        raiseStatusChanged();
    }

    /**
     * Updates the status label colour and text on the UI thread
     **/
    void raiseStatusChanged() {
        // Needs a non-null context. It is called from both the timer thread and setContext, and
        // views may only be touched on the UI thread, hence the post.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView label = context.findViewById(statusLabelId);
                    if (label != null) {
                        // The status is read when the runnable runs, not when it was posted, so
                        // the label shows the newest flags.
                        switch (StatusManager.getInstance().getStatusType()) {
                            case Amber:
                                label.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_ORANGE));
                                label.setText(String.format("%s", context.getResources().getText(R.string.statusOrange)));
                                break;
                            case Red:
                                label.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_RED));
                                label.setText(String.format("%s", context.getResources().getText(R.string.statusRed)));
                                break;
                            case Green:
                                label.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_GREEN));
                                label.setText(String.format("%s", context.getResources().getText(R.string.statusGreen)));
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // Internal use

    /**
     * If the StatusManagerLogCallback is set, this can be used to add log information
     **/
    void addLog(String message) {
        // Without a callback, log messages are discarded; with one, it runs on the caller's
        // thread, which for the monitor checks is the timer thread.
        if (logCallback != null) {
            logCallback.onMessageCallback(message);
        }
    }
}
