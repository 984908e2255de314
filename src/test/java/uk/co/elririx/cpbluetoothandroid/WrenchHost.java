package uk.co.elririx.cpbluetoothandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrench;
import uk.co.elririx.cpbluetoothandroid.standin.StandInTorqueWrench;

/**
 * The host's part for a caller of the torque-wrench library: Bluetooth on and allowed, the
 * stand-in wrench advertising, and a way to wait for the library's answers, which arrive on its
 * own threads.
 */
public class WrenchHost {

    /**
     * The address the wrench built by wrench() advertises from.
     */
    public static final String WRENCH_ADDRESS = "AA:BB:CC:00:11:22";

    public static StandInTorqueWrench wrench() {
        Application app = RuntimeEnvironment.getApplication();
        // Scan and connect permissions are granted up front so the tests' scans and connections
        // are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth is switched on before the wrench starts advertising.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StandInTorqueWrench wrench = new StandInTorqueWrench(app, WRENCH_ADDRESS);
        wrench.advertise();
        return wrench;
    }

    /** Starts a call and waits for the result it hands its receiver. */
    public static <T> ITorqueWrench.Result<T> await(Consumer<ITorqueWrench.ResultReceiver<T>> call) throws InterruptedException {
        // Capacity 1: only the first result is kept, and a later one is refused by offer.
        BlockingQueue<ITorqueWrench.Result<T>> results = new ArrayBlockingQueue<>(1);
        call.accept(results::offer);
        // A missing answer fails after 10 s instead of hanging the test.
        ITorqueWrench.Result<T> result = results.poll(10, TimeUnit.SECONDS);
        if (result == null)
            throw new AssertionError("The wrench did not answer");
        return result;
    }
}
