package uk.co.elririx.smartpressure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Environment;
import android.content.Context;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: permissions, fresh singletons, and waiting while the app's threads
 * and the main looper run.
 */
public class Host {

    public static final String LOGGER_ADDRESS = "00:11:22:33:44:55";

    /** What the app asks for granted, with ACCESS_NETWORK_STATE, which a phone grants at install; the phone's Bluetooth on. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        // A crash on one of the app's threads is reported here, not by ending the host's process
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("Uncaught on " + thread.getName() + ":");
            error.printStackTrace();
        });
        // Both the manager's adapter and the default adapter are switched on, since the app may
        // reach Bluetooth through either.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Counts are in blocks: 1000000 in total, with 500000 free and 500000 available, so checks
        // for free external space pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Singletons outlive a test in Robolectric's class loader: each test starts with new ones. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> cls : classes) {
            // Both common singleton field names are tried, and a class with neither is left as it
            // is. The null target of set() works only for static fields.
            for (String name : new String[]{"instance", "_instance"}) {
                try {
                    Field field = cls.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // A 30 s deadline. On timeout the message quotes the newest alert dialog, which usually
        // tells why the app stalled.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; the newest dialog says: "
                        + (ShadowAlertDialog.getLatestDialog() instanceof AlertDialog ? shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage() : null));
            // Each poll drains the main looper, so work posted by background threads can change
            // the condition.
            idle(10);
        }
    }

    public static void idle(long millis) {
        // The first drain runs what is queued now. The sleep lets the app's threads post more, and
        // the second drain runs that.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans, taps the logger and waits for the connection dialog to show the logger's state. */
    public static AlertDialog connect(MainActivity activity) {
        activity.onConnect(null);
        idle(0);
        // The scan results are the dialog's custom view. Row 0 is taken because the tests
        // advertise a single logger.
        ListView list = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        shadowOf(list).performItemClick(0);
        // The waiting indicator goes GONE only once the logger has answered, so the dialog is
        // ready to use.
        waitFor("the connection dialog", () -> activity.connectedDialogView != null
                && activity.connectedDialogView.findViewById(R.id.waitingForLogger).getVisibility() == View.GONE);
        return activity.dialog;
    }

    /** The message of the newest dialog, once one with a message shows. */
    public static String waitForMessage(String what) {
        // The check requires a showing dialog whose message contains the text, so an older or
        // closed dialog with other text does not match.
        waitFor(what, () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage() != null
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains(what));
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** Taps the button with that text inside the view. */
    public static void click(View root, String text) {
        // The match ignores case. After a match the loop over siblings goes on, so every matching
        // button in the tree is tapped.
        if (root instanceof Button && ((Button) root).getText().toString().equalsIgnoreCase(text)) {
            root.performClick();
            idle(0);
            return;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                click(((ViewGroup) root).getChildAt(i), text);
    }

    /** The user allows what the activity asked for. */
    public static void allowRequestedPermissions(android.app.Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is answered as granted, delivered by hand with the request's
        // own code.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle(0);
    }

    /** Taps a button of the newest dialog. */
    public static void button(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the effects of the tap run before the caller looks at the result.
        idle(0);
    }
}
