package uk.co.elririx.smartpressure.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import uk.co.elririx.smartpressure.Host;
import uk.co.elririx.smartpressure.standin.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class SerialManagerTest {

    final List<String> received = new CopyOnWriteArrayList<>();
    volatile boolean ready, uploaded;

    @Test
    public void aLongCommandIsSentWholeAndTheSplitReplyComesBackWhole() {
        Host.preparePhone();
        Activity activity = Robolectric.setupActivity(Activity.class);
        StandInLogger logger = new StandInLogger(activity, Host.LOGGER_ADDRESS);
        SerialManager serial = new SerialManager(activity, new Recorder());

        serial.connect(logger.device, false);
        Host.waitFor("the serial service", () -> ready);
        String command = "<Logger><QueryHardware>AllHardware</QueryHardware></Logger>";
        serial.startDataTransfer(command + "\r", true);
        Host.waitFor("the reply", () -> String.join("", received).endsWith("\r"));

        assertTrue(command.length() > SerialManager.MAX_WRITE);
        assertEquals(List.of(command), logger.commands());
        assertTrue(uploaded);
        assertTrue(received.size() > 1);
        assertEquals("<Logger><TestCount>12</TestCount><PumpUseTime>340</PumpUseTime><FWVersion>SP-107</FWVersion></Logger>\r",
                String.join("", received));
    }

    class Recorder implements SerialManagerUiCallback {
        public void onUiVspServiceFound(boolean hasVspService) { }
        public void onUiVspReady() { ready = true; }
        public void onUiReceiveData(String data) { received.add(data); }
        public void onUiSendDataSuccess(String data) { }
        public void onUiUploaded() { uploaded = true; }
        public void onUiConnecting() { }
        public void onUiConnected() { }
        public void onUiDisconnecting() { }
        public void onUiDisconnected(int failReason) { }
        public void onUiReadRemoteRssi(int rssi) { }
        public void onUiBatteryRead(String value) { }
    }
}
