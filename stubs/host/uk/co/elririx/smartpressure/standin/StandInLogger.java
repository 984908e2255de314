/*
 * Stand-in for the SmartPressure pressure logger, a Bluetooth LE device that is not here. It lives
 * in the Robolectric host beside the app (see BlePeripheralStandIn): it advertises under the name
 * SmartPressure through Robolectric's ShadowBluetoothLeScanner, takes the GATT connection, picks up
 * what the app writes to its serial (VSP) service and answers each <Logger>...</Logger> command
 * through the app's own onCharacteristicChanged. Its readings come from its own state: the ambient
 * pressure, the test it was issued and a leak rate that a test or run sets.
 */
package uk.co.elririx.smartpressure.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.elririx.smartpressure.bluetooth.SerialManager;
import uk.co.elririx.standin.BlePeripheralStandIn;

public class StandInLogger extends BlePeripheralStandIn {

    public static final String NAME = "SmartPressure";
    static final int ENTRIES_PER_REPLY = 4;

    /** Absolute pressure around the logger, mbar */
    public volatile double ambient = 1013.0;
    /** How fast a test loses pressure once pumped, mbar a second */
    public volatile double leakPerSecond = 0;
    /** How long the pump takes to reach the target, seconds */
    public volatile int pumpSeconds = 1;
    /** While set, commands are taken and never answered */
    public volatile boolean silent = false;
    public int testCount = 12;
    public int pumpUseTime = 340;
    public String firmware = "SP-107";
    public int batteryMilliVolts = 3700;

    private String logUuid = "";
    private double target;
    private int testTime;
    private long issuedAt;
    private List<String> log = new ArrayList<>();
    private int logRead;

    public StandInLogger(Context context, String address) {
        super(context, address, NAME, "\r");
    }

    /** Puts its advertisement where a scan hears it. */
    public void advertise() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 5];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;   // flags: LE general discoverable
        record[3] = (byte) (name.length + 1); record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        advertise(record, -55);
    }

    @Override
    protected void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SerialManager.VSP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(SerialManager.VSP_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(SerialManager.VSP_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(SerialManager.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        accept(gatt, service, tx, () -> { });
    }

    @Override
    protected void command(String command) {
        if (!silent)
            radio.execute(() -> answer(command));
    }

    private void answer(String command) {
        String reply;
        synchronized (this) {
            reply = "<Logger>" + reply(command) + "</Logger>\r";
        }
        notifyPhone(reply, 0);
    }

    private String reply(String command) {
        if (command.contains("<Query>LogInfo</Query>")) {
            String status = status();
            int remaining = status.equals("BS001") ? (int) Math.max(0, pumpSeconds + testTime - elapsed()) : 0;
            return String.format(Locale.ROOT,
                    "<Status>%s</Status><TestStatus>%s</TestStatus><LogUUID>%s</LogUUID><TestNo>%d</TestNo><TimeRemaining>%d</TimeRemaining>",
                    status, elapsed() < pumpSeconds ? "TS01" : "TS02", logUuid, testCount, remaining);
        }
        if (command.contains("<Query>QueryAll</Query>")) {
            boolean pumping = status().equals("BS001") && elapsed() < pumpSeconds;
            return String.format(Locale.ROOT,
                    "<Pressure>%.1f</Pressure><BattmV>%d</BattmV><Battery>Good</Battery><PumpPower>%s</PumpPower>",
                    pressureAt(elapsed()), batteryMilliVolts, pumping ? "On" : "Off");
        }
        if (command.contains("<QueryHardware>AllHardware</QueryHardware>")) {
            return String.format(Locale.ROOT, "<TestCount>%d</TestCount><PumpUseTime>%d</PumpUseTime><FWVersion>%s</FWVersion>",
                    testCount, pumpUseTime, firmware);
        }
        if (command.contains("<IssueLog>")) {
            logUuid = element(command, "LogUUID");
            target = Double.parseDouble(element(command, "PumpedAbs"));
            testTime = Integer.parseInt(element(command, "TestTime"));
            issuedAt = System.currentTimeMillis();
            testCount++;
            pumpUseTime += pumpSeconds;
            return "<TestIssued>OK</TestIssued>";
        }
        if (command.contains("<GetFirstLog/>")) {
            log = testLog();
            logRead = 0;
            return String.format(Locale.ROOT, "<TestHeader><PumpedAbs>%d</PumpedAbs><TestTime>%d</TestTime><LogSize>%d</LogSize></TestHeader>",
                    (int) target, testTime, log.size());
        }
        if (command.contains("<GetNextLog/>")) {
            StringBuilder entries = new StringBuilder("<TestLog>");
            for (int i = 0; i < ENTRIES_PER_REPLY && logRead < log.size(); i++)
                entries.append("<LogEntry>").append(log.get(logRead++)).append("</LogEntry>");
            if (logRead >= log.size())
                entries.append("<LogComplete>1</LogComplete>");
            return entries.append("</TestLog>").toString();
        }
        if (command.contains("<CancelLog/>") || command.contains("<ClearLog/>")) {
            logUuid = "";
            issuedAt = 0;
            log = new ArrayList<>();
            String name = command.contains("<CancelLog/>") ? "CancelLog" : "ClearLog";
            return String.format("<%s>OK</%s>", name, name);
        }
        return "<Error>ER002</Error>";
    }

    private String status() {
        if (issuedAt == 0)
            return "BS000";
        return elapsed() < pumpSeconds + testTime ? "BS001" : "BS003";
    }

    private double elapsed() {
        return issuedAt == 0 ? 0 : (System.currentTimeMillis() - issuedAt) / 1000.0;
    }

    /** The pump raises the pressure to the target; from then on the leak lowers it. */
    private double pressureAt(double seconds) {
        if (issuedAt == 0)
            return ambient;
        if (seconds < pumpSeconds)
            return ambient + (target - ambient) * seconds / pumpSeconds;
        return target - leakPerSecond * (Math.min(seconds, pumpSeconds + testTime) - pumpSeconds);
    }

    /** Start, a reading a second while monitoring, end: "time,type,data" */
    private List<String> testLog() {
        List<String> entries = new ArrayList<>();
        if (issuedAt == 0)
            return entries;
        entries.add(String.format(Locale.ROOT, "%d,53,%.1f", pumpSeconds, pressureAt(pumpSeconds)));
        for (int t = pumpSeconds + 1; t < pumpSeconds + testTime; t++)
            entries.add(String.format(Locale.ROOT, "%d,1,%.1f", t, pressureAt(t)));
        entries.add(String.format(Locale.ROOT, "%d,69,%.1f", pumpSeconds + testTime, pressureAt(pumpSeconds + testTime)));
        return entries;
    }

    private static String element(String command, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(command);
        return m.find() ? m.group(1) : "";
    }
}
