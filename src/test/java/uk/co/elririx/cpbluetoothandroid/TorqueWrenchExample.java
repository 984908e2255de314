/*
 * Walks a caller's session with the torque-wrench library under Robolectric. It connects to the
 * first device found, sets a target, and reads the serial number, settings and calibration date.
 * It then changes one setting, streams readings until a final result arrives, and disconnects.
 * Callback results reach the test thread through one-slot blocking queues or through
 * WrenchHost.await.
 */
package uk.co.elririx.cpbluetoothandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpbluetoothandroid.bluetooth.ConnectionOptionsBuilder;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrench;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.Unit;

/**
 * The torque-wrench library as a caller uses it, against the stand-in wrench in Robolectric.
 * Not part of the test run: mvn test -Dtest=TorqueWrenchExample
 */
@RunWith(RobolectricTestRunner.class)
public class TorqueWrenchExample {

    @Test
    public void run() throws Exception {
        WrenchHost.wrench();

        // Capacity one: the callback offers the wrench and the test thread takes it; a failed
        // connection offers nothing.
        BlockingQueue<ITorqueWrench> connected = new ArrayBlockingQueue<>(1);
        TorqueWrench.ConnectToFirstFoundDevice(RuntimeEnvironment.getApplication(), new ConnectionOptionsBuilder().build(),
                (found, device, error) -> {
                    System.out.println(error == null ? "Connected to " + device.getName() : "Could not connect: " + error);
                    if (found != null)
                        connected.offer(found);
                });
        // Waits up to 30 seconds; poll returns null if no wrench was offered by then.
        ITorqueWrench wrench = connected.poll(30, TimeUnit.SECONDS);

        TorqueTarget target = new TorqueTarget(Unit.NEWTON_METER, 10f, 0f, 25.5f, false, 3);
        // Each request takes a receiver; the lambda passes it on with the request's arguments, and
        // getResult reads the outcome.
        System.out.println("Target set:\n" + WrenchHost.<TorqueTarget>await(r -> wrench.setTorqueTarget(target, r)).getResult());
        System.out.println("Serial number: " + WrenchHost.<String>await(wrench::getSerialNumber).getResult());
        ToolSettings settings = WrenchHost.<ToolSettings>await(wrench::getToolSettings).getResult();
        System.out.println("Torque high limit: " + settings.torqueHighLimit + ", units: " + settings.units);
        System.out.println("Calibrated: " + WrenchHost.await(wrench::getCalibrationDate).getResult());
        // Changes the TorqueHighLimit setting to "45.0" and prints the String result.
        System.out.println("Torque high limit changed to " + WrenchHost.<String>await(r -> wrench.setToolSetting(
                new SetToolSettingTransaction.SetToolCommand(ToolSettings.Key.TorqueHighLimit, "45.0"), r)).getResult());

        BlockingQueue<TorqueLiveStreamResponse> finalResult = new ArrayBlockingQueue<>(1);
        // Stream results come in three kinds: an error, a live reading without a final response,
        // or the final result, which is handed to the test thread.
        wrench.startLiveStream(result -> {
            if (result.isErrored()) {
                System.out.println("Stream error: " + result.getError());
            } else if (result.getResult().getFinalResponse() == null) {
                System.out.println("Reading: " + result.getResult().getTorqueLiveData());
            } else {
                finalResult.offer(result.getResult());
            }
        });
        // Waits up to 10 seconds for the final result; poll gives null if none arrives.
        System.out.println("Final result: " + finalResult.poll(10, TimeUnit.SECONDS).getFinalResponse());

        // Disconnects only once the final result is in.
        wrench.disconnect();
        System.out.println("Disconnected");
    }
}
