/*
 * Tests the torque-wrench library end to end under Robolectric against a StandInTorqueWrench,
 * which setUp builds through WrenchHost before each test. It covers scanning, connecting and
 * reconnecting, retries after a dropped link, in-order delivery of notifications, and the requests
 * the wrench answers. Most tests start with connect, which also stores the reached device in found
 * so later steps can reconnect or call the device directly. The library answers on its own
 * threads, so every wait goes through a blocking queue or latch with a ten-second limit. Timeouts
 * it schedules are driven by stepping ShadowSystemClock forward while the test sleeps briefly.
 */
package uk.co.elririx.cpbluetoothandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.ConnectionOptions;
import uk.co.elririx.cpbluetoothandroid.bluetooth.ConnectionOptionsBuilder;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothCommunicator.ReConnectionState;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothScanner;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrench;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.IdleTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.OkResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.Unit;
import uk.co.elririx.cpbluetoothandroid.standin.StandInTorqueWrench;

@RunWith(RobolectricTestRunner.class)
public class TorqueWrenchTest {

    /**
     * The Robolectric application, passed to every scan and connect call.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Short retry settings shared by most tests: 2000 ms per attempt, three retries and a fixed 50
     * ms wait between them.
     */
    final ConnectionOptions quick = new ConnectionOptionsBuilder().setTimeout(2000).setRetryLimit(3)
            .setRetryWaitMilliSeconds(50).setConstantWaitStrategy().build();
    /**
     * Rebuilt for each test; tests set its refuseConnections counter, call dropLink, and read its
     * commands log to see what the library sent.
     */
    StandInTorqueWrench standIn;
    /**
     * Set by connect and by scan callbacks to the last device reported, so a test can reconnect
     * with it or drive it below the wrench layer.
     */
    IBluetoothDevice found;

    @Before
    public void setUp() {
        // Every test starts with a newly advertised StandInTorqueWrench, so the scan and connect
        // calls below reach it.
        standIn = WrenchHost.wrench();
    }

    @Test
    public void aScanReportsOnlyDevicesWithTheWrenchServiceUntilStopped() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Adds a second scan result whose record lacks the wrench service; the filter from
        // TorqueWrench.DeviceDescription must drop it, leaving only the device named TorqueWrench.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -40, 1));
        // Capacity 4 means an unwanted or repeated report would still be queued and show in the
        // size check rather than be refused by offer.
        BlockingQueue<IBluetoothDevice> devices = new ArrayBlockingQueue<>(4);

        IBluetoothScanner scanner = BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(),
                (device, error, s) -> devices.offer(device));

        // Checked straight after Scan returns, with no waiting, so the test expects the shadowed
        // scanner's results to be delivered during Scan itself.
        assertEquals(1, devices.size());
        assertEquals("TorqueWrench", devices.poll().getName());
        scanner.stop();
        // Stopping must unregister the library's callback from the LE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aScanWithBluetoothSwitchedOffReportsAnError() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        List<Throwable> errors = new ArrayList<>();

        // The scanner is stopped at once; by then the callback must have received exactly one
        // report carrying a non-null error.
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, s) -> errors.add(error)).stop();

        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
    }

    @Test
    public void itConnectsToTheFirstWrenchFoundAndAgainToAKnownOne() throws Exception {
        ITorqueWrench wrench = connect();
        assertTrue(wrench.isConnected());
        wrench.disconnect();
        assertFalse(wrench.isConnected());
        // Disconnecting must also close the GATT opened for the connection, checked on the first
        // GATT the shadowed device recorded.
        assertTrue(shadowOf(shadowOf(standIn.device).getBluetoothGatts().get(0)).isClosed());

        BlockingQueue<ITorqueWrench> again = new ArrayBlockingQueue<>(1);
        TorqueWrench.Connect(context, found, quick, (w, error) -> again.offer(w));
        // poll gives null after ten seconds without an answer, which makes the next line fail with
        // a NullPointerException.
        ITorqueWrench reconnected = again.poll(10, TimeUnit.SECONDS);
        assertTrue(reconnected.isConnected());
        reconnected.disconnect();
    }

    @Test
    public void aDroppedLinkIsRetriedAsTheOptionsSay() throws Exception {
        ITorqueWrench wrench = connect();
        List<ReConnectionState> states = new CopyOnWriteArrayList<>();
        wrench.setConnectionStateListener(states::add);
        // Set only after connect, so the first connection succeeds and only the reconnection
        // attempts are refused.
        standIn.refuseConnections = 10;

        standIn.dropLink();

        // Each refused attempt ends when its connection timeout, on the device's handler, runs out
        long end = System.currentTimeMillis() + 20000;
        // Each 100 ms step of the shadow clock plus a 20 ms real sleep lets the library's threads
        // run; one 2000 ms attempt timeout takes 20 steps, and the loop gives up after 20 s of
        // real time.
        while (!states.contains(ReConnectionState.DISCONNECTED) && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // With quick's limit of three retries the listener hears three RECONNECTING reports and
        // then DISCONNECTED, and three refused attempts bring refuseConnections from 10 down to 7.
        assertEquals(List.of(ReConnectionState.RECONNECTING, ReConnectionState.RECONNECTING, ReConnectionState.RECONNECTING,
                ReConnectionState.DISCONNECTED), states);
        assertEquals(7, standIn.refuseConnections);
    }

    @Test
    public void aDisconnectWhileWaitingToReconnectEndsTheRetries() throws Exception {
        // A one-second wait between retries leaves a window in which the wrench is waiting to
        // reconnect; the retry limit is left at the builder's default.
        ITorqueWrench wrench = connect(new ConnectionOptionsBuilder().setTimeout(2000).setRetryWaitMilliSeconds(1000)
                .setConstantWaitStrategy().build());
        List<ReConnectionState> states = new CopyOnWriteArrayList<>();
        wrench.setConnectionStateListener(states::add);

        standIn.dropLink();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds of real time for the first state change, so the disconnect
        // below lands inside the retry wait.
        while (states.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        wrench.disconnect();
        // Gives any retry still scheduled time to run; none may report, so the list must hold only
        // the single RECONNECTING.
        Thread.sleep(2500);

        assertEquals(List.of(ReConnectionState.RECONNECTING), states);
        assertFalse(wrench.isConnected());
    }

    @Test
    public void aConnectionAttemptEndedByDisconnectDoesNotTimeOutLater() throws Exception {
        // Connecting once sets found; disconnecting leaves the device idle for the direct attempt
        // below.
        connect().disconnect();
        // The next attempt is refused, so without a disconnect it could only end through its 2000
        // ms timeout.
        standIn.refuseConnections = 1;
        List<Throwable> errors = new CopyOnWriteArrayList<>();

        found.connect(2000, errors::add);
        found.disconnect();
        // Thirty 100 ms steps move the shadow clock 3000 ms, past the 2000 ms timeout, so a
        // timeout left scheduled would add to errors.
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        assertTrue(errors.isEmpty());
    }

    @Test
    public void notificationsThatArriveBeforeTheFirstIsReadAreEachDelivered() throws Exception {
        // Only a device is needed here, not a connection, so the scan is stopped as soon as it has
        // set found.
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, s) -> found = device).stop();
        // reading tells the test the reader has been entered; carryOn holds the reader there until
        // all three notifications are in.
        CountDownLatch reading = new CountDownLatch(1), carryOn = new CountDownLatch(1);
        BlockingQueue<String> values = new ArrayBlockingQueue<>(3);
        // The reader blocks on its first call, so the second and third notifications arrive while
        // the first is still being handled and must be queued, not dropped or reordered.
        found.setReader(bytes -> {
            reading.countDown();
            try {
                carryOn.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            values.offer(new String(bytes));
        });
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                TorqueWrench.TORQUE_WRENCH_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        for (String value : new String[]{"OK:1", "OK:2", "OK:3"}) {
            characteristic.setValue(value);
            ((BluetoothGattCallback) found).onCharacteristicChanged(null, characteristic);
            // Only the first pass really waits: reading reaches zero on the first call, so later
            // awaits return at once.
            assertTrue(reading.await(10, TimeUnit.SECONDS));
        }
        // Releases the reader; values must then come out in the order they arrived.
        carryOn.countDown();

        assertEquals("OK:1", values.poll(10, TimeUnit.SECONDS));
        assertEquals("OK:2", values.poll(10, TimeUnit.SECONDS));
        assertEquals("OK:3", values.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void itSetsTheTargetAndStepsThroughTheStoredOnes() throws Exception {
        ITorqueWrench wrench = connect();

        // Each argument shows up in the command checked below, in order: NEWTON_METER as UNT0, 10f
        // as SNG10.0, 0f as ANG0, 25.5f as TRQ25.5, false as ADT0 and 3 as NUM3.
        TorqueTarget set = WrenchHost.<TorqueTarget>await(r -> wrench.setTorqueTarget(
                new TorqueTarget(Unit.NEWTON_METER, 10f, 0f, 25.5f, false, 3), r)).getResult();
        assertEquals(25.5f, set.getFinalTorqueValue(), 0);
        assertTrue(standIn.commands().contains("TR:L:UNT0,SNG10.0,ANG0,TRQ25.5,ADT0,NUM3"));

        // NEXT moves to the wrench's next stored target, with 35.0 torque and 30.0 angle, and
        // PREVIOUS returns to the 25.5 just set.
        TorqueTarget next = WrenchHost.<TorqueTarget>await(r -> wrench.changeTarget(ChangeTargetTransaction.ChangeTargetDirection.NEXT, r)).getResult();
        assertEquals(35.0f, next.getFinalTorqueValue(), 0);
        assertEquals(30.0f, next.getAngleTargetValue(), 0);
        TorqueTarget back = WrenchHost.<TorqueTarget>await(r -> wrench.changeTarget(ChangeTargetTransaction.ChangeTargetDirection.PREVIOUS, r)).getResult();
        assertEquals(25.5f, back.getFinalTorqueValue(), 0);
        wrench.disconnect();
    }

    @Test
    public void itReadsTheFactoryConfigurationAndSerialNumber() throws Exception {
        ITorqueWrench wrench = connect();

        FactoryConfig config = WrenchHost.<FactoryConfig>await(wrench::getFactoryConfig).getResult();
        assertEquals("TW-50-BLE", config.getPartNumber());
        assertEquals("2.14", config.getVersionNumber());
        assertEquals("50.0", config.getCapacity());
        assertEquals("TW-0042", WrenchHost.<String>await(wrench::getSerialNumber).getResult());
        wrench.disconnect();
    }

    @Test
    public void itReadsTheToolSettingsAndChangesOne() throws Exception {
        ITorqueWrench wrench = connect();

        ToolSettings settings = WrenchHost.<ToolSettings>await(wrench::getToolSettings).getResult();
        assertEquals(Unit.NEWTON_METER, settings.units);
        assertEquals(50.0f, settings.torqueHighLimit, 0);
        assertEquals(7, settings.nodeNumber);
        assertFalse(settings.isVibrateOn);
        assertEquals(ToolSettings.TorqueWrenchDateFormat.DDMMYY, settings.dateFormat);
        assertEquals(ToolSettings.ToolLockStatus.UNLOCKED, settings.toolLock);

        // setToolSetting answers with the value the wrench now holds; the command sent must be
        // SC:VB:ON, and a fresh read must show vibrate on.
        assertEquals("ON", WrenchHost.<String>await(r -> wrench.setToolSetting(
                new SetToolSettingTransaction.SetToolCommand(ToolSettings.Key.Vibrate, "ON"), r)).getResult());
        assertTrue(standIn.commands().contains("SC:VB:ON"));
        assertTrue(WrenchHost.<ToolSettings>await(wrench::getToolSettings).getResult().isVibrateOn);
        wrench.disconnect();
    }

    @Test
    public void itReadsTheCalibrationDateAndTheReadingNumber() throws Exception {
        ITorqueWrench wrench = connect();

        CalibrationDate date = WrenchHost.<CalibrationDate>await(wrench::getCalibrationDate).getResult();
        // Fields are read in the default time zone, so the expected day holds only if the date is
        // built in that zone too.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date.calibrationDate);
        assertEquals(2025, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(15, calendar.get(Calendar.DAY_OF_MONTH));

        GetReadingNumberResponse reading = WrenchHost.<GetReadingNumberResponse>await(wrench::getReadingNumber).getResult();
        assertEquals(1, reading.currentReadingNumber);
        assertEquals(3, reading.totalNumberOfReadingsForTarget);
        wrench.disconnect();
    }

    @Test
    public void aLiveStreamRisesToTheFinalResultAndAnotherTransactionEndsIt() throws Exception {
        ITorqueWrench wrench = connect();
        BlockingQueue<TorqueLiveStreamResponse> stream = new ArrayBlockingQueue<>(20);

        // Live-data results have no final response; only the last result of a finished stream
        // carries one.
        wrench.startLiveStream(result -> stream.offer(result.getResult()));
        List<Float> torques = new ArrayList<>();
        TorqueLiveStreamResponse response;
        // Collects live torques up to the result with a final response; a null poll after ten
        // seconds fails here with a NullPointerException.
        while ((response = stream.poll(10, TimeUnit.SECONDS)).getFinalResponse() == null)
            torques.add(response.getTorqueLiveData().getTorque());
        // Eight live readings that rise and end at 20.0, followed by a final result with torque
        // OK.
        assertEquals(8, torques.size());
        assertEquals(20.0f, torques.get(7), 0.01);
        assertTrue(torques.get(0) < torques.get(1));
        assertTrue(response.getFinalResponse().isTorqueOk());

        wrench.startLiveStream(result -> stream.offer(result.getResult()));
        assertNotNull(stream.poll(10, TimeUnit.SECONDS).getTorqueLiveData());
        BlockingQueue<OkResponse> idle = new ArrayBlockingQueue<>(1);
        // Another transaction ends the running stream; the idle reply confirms it was handled.
        wrench.performTransaction(new IdleTransaction(idle::offer, error -> { }));
        assertNotNull(idle.poll(10, TimeUnit.SECONDS));
        stream.clear();
        // Drops what arrived before the idle reply and waits 300 ms; no further live data may
        // arrive, and IDLE must be the last command sent.
        Thread.sleep(300);
        assertTrue(stream.isEmpty());
        assertEquals("IDLE", standIn.commands().get(standIn.commands().size() - 1));
        wrench.disconnect();
    }

    ITorqueWrench connect() throws InterruptedException {
        return connect(quick);
    }

    ITorqueWrench connect(ConnectionOptions options) throws InterruptedException {
        BlockingQueue<Object[]> connected = new ArrayBlockingQueue<>(1);
        // The callback stores the device in found before handing over the wrench and error, so
        // found is set by the time connect returns.
        TorqueWrench.ConnectToFirstFoundDevice(context, options, (wrench, device, error) -> {
            found = device;
            connected.offer(new Object[]{wrench, error});
        });
        Object[] result = connected.poll(10, TimeUnit.SECONDS);
        // Fails with a message if no answer comes within ten seconds or the answer carries an
        // error.
        assertNotNull("no answer to connecting", result);
        assertNull("connecting failed", result[1]);
        return (ITorqueWrench) result[0];
    }
}
