/*
 * Drives MainActivity under Robolectric against a StandInLogger that advertises at
 * Host.LOGGER_ADDRESS. The tests check the scan picker, the Bluetooth-off prompt, the connection
 * dialog, and a new link after a dropped one. setUp resets the PressureLogger singleton before the
 * activity is built. Each test then calls onConnect or Host.connect. It lets Host.idle,
 * Host.waitFor or the main looper run the queued work before it asserts on the shown dialogs and
 * on the callbacks registered with the scanner.
 */
package uk.co.elririx.smartpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import uk.co.elririx.smartpressure.objects.PressureLogger;
import uk.co.elririx.smartpressure.standin.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLinkTest {

    StandInLogger logger;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.preparePhone();
        // The reset comes before the activity is built, so no PressureLogger state from an earlier
        // test carries into this one.
        Host.resetSingletons(PressureLogger.class);
        logger = new StandInLogger(RuntimeEnvironment.getApplication(), Host.LOGGER_ADDRESS);
        // Advertising happens before the activity exists, so any scan or connect that a test
        // starts can already hear the logger.
        logger.advertise();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void scanListsEachSmartPressureLoggerOnceAndCancelStopsIt() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A second device named Headphones goes into the scan results, so the single picker row
        // shows that only the logger is listed.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Headphones");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -70, 1));
        // The logger advertises a second time, so it is heard twice; the count of one below checks
        // that it is still listed only once.
        logger.advertise();

        activity.onConnect(null);
        // Only already-queued work runs here, so the picker is checked while the scan is still
        // open, as the one registered callback shows.
        Host.idle(0);

        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(picker).getView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(StandInLogger.NAME, ((TextView) row.findViewById(R.id.picker_accessory_device_name)).getText().toString());
        assertEquals(Host.LOGGER_ADDRESS, ((TextView) row.findViewById(R.id.picker_accessory_device_description)).getText().toString());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // The negative button cancels the picker, and that must unregister the scan callback.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Left alone, a scan ends by itself and the picker lists what it found
        activity.onConnect(null);
        // Ten seconds of main-looper time let the scan end without a button press; the latest
        // dialog then carries the found-devices title and no callback is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Available devices", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableIt() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter reported off, onConnect shows a message asking for Bluetooth instead of
        // a picker.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);

        activity.onConnect(null);
        Host.idle(0);

        assertEquals("Please enable bluetooth and try again",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void connectingOpensTheConnectionDialogAndDisconnectDropsIt() {
        AlertDialog dialog = Host.connect(activity);

        // After Host.connect, the device manager reports connected, and the dialog shows the
        // no-test-issued panel with the logger id and the logger's name as title.
        assertEquals(BluetoothProfile.STATE_CONNECTED, activity.bleBaseDeviceManager.getConnectionState());
        assertEquals(View.VISIBLE, activity.connectedDialogView.findViewById(R.id.noTestIssued).getVisibility());
        assertEquals("Logger Id: " + Host.LOGGER_ADDRESS,
                ((TextView) activity.connectedDialogView.findViewById(R.id.noTestIssuedLoggerId)).getText().toString());
        assertEquals(StandInLogger.NAME, shadowOf(dialog).getTitle().toString());

        // The positive button of this dialog is the one that disconnects; Host.waitFor polls until
        // the dialog closes, after which the state must be disconnected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the link to drop", () -> !dialog.isShowing());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, activity.bleBaseDeviceManager.getConnectionState());
    }

    @Test
    public void aWriteCutOffByADroppedLinkLeavesTheNextLinkWorking() {
        AlertDialog dialog = Host.connect(activity);
        // The flag makes the logger leave its next write unanswered; the first wait watches for
        // the flag to clear, which marks that write as held.
        logger.holdNextAcknowledgement = true;
        // Pressing the negative button makes the app write to the logger, and that write is the
        // one held.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("a write left unanswered", () -> !logger.holdNextAcknowledgement);
        // The link drops while the held write is still waiting for its answer.
        logger.dropLink();
        Host.waitFor("the link to drop", () -> !dialog.isShowing());

        // The new link's dialog shows the logger's state only once the logger answers
        activity.connectedDialogView = null;
        // Host.connect must complete on the new link; no other assert follows.
        Host.connect(activity);
    }
}
