/*
 * Stand-in for a Bluetooth LE torque wrench, a device that is not here. It lives in the Robolectric
 * host beside the library (see BlePeripheralStandIn): it advertises the service of
 * TorqueWrench.DeviceDescription() through Robolectric's ShadowBluetoothLeScanner, takes the GATT
 * connection, picks up what the library writes and answers through the library's own
 * onCharacteristicChanged, 20 bytes a notification, in the reply forms that the library's parsers
 * read. Its answers come from its own state: its stored targets, its settings,
 * its reading count, and a stream of readings that rises to the current target.
 */
package uk.co.elririx.cpbluetoothandroid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.standin.BlePeripheralStandIn;

public class StandInTorqueWrench extends BlePeripheralStandIn {

    static final int NOTIFICATION_GAP_MS = 15;
    static final String CRLF = "\r\n";

    /** How many connection attempts it lets time out before it takes one again */
    public volatile int refuseConnections = 0;
    public String calibrationDate = "15/03/25";
    public String[] factory = {"Serial number: TW-0042", "Part number: TW-50-BLE", "Version number: 2.14",
            "Wireless: BLE", "Capacity: 50.0"};
    /** Its stored targets, in the wrench's own target fields, and which one is current */
    public final List<String> targets = new ArrayList<>(Arrays.asList(
            "UNT0,SNG5.0,ANG0,TRQ20.0,ADT0,NUM3", "UNT0,SNG10.0,ANG30,TRQ35.0,ADT0,NUM2", "UNT6,SNG4.0,ANG0,TRQ18.0,ADT1,NUM1"));
    public int currentTarget = 0;
    /** Setting key to its name on the wrench and its value */
    public final Map<String, String[]> settings = new LinkedHashMap<>();
    public int readings = 0;

    private volatile boolean streaming;

    public StandInTorqueWrench(Context context, String address) {
        super(context, address, "TorqueWrench", CRLF);
        String[][] initial = {{"UN", "Units", "0"}, {"THL", "Torque high limit", "50.0"}, {"TLL", "Torque low limit", "2.0"},
                {"AHL", "Angle high limit", "360.0"}, {"ALL", "Angle low limit", "0.0"}, {"SA", "Sleep after", "300"},
                {"AD", "Angle display", "ON"}, {"AZ", "Auto zero", "ON"}, {"AF", "Active from", "1.5"}, {"VB", "Vibrate", "OFF"},
                {"WL", "Wireless", "ON"}, {"NN", "Node number", "7"}, {"AR", "Auto reset", "ON"}, {"HT", "Hold time", "3"},
                {"ID", "Inverse display", "OFF"}, {"MR", "Multiplier ratio", "1.0"}, {"CD", "Complete display", "ON"},
                {"WD", "Warnings display", "ON"}, {"TC", "Torque correction", "1.0"}, {"DF", "Date format", "0"},
                {"TL", "Torque lock", "0"}};
        for (String[] setting : initial)
            settings.put(setting[0], new String[]{setting[1], setting[2]});
    }

    /** Puts its advertisement, its name and its service, where a scan hears it. */
    public void advertise() {
        UUID service = TorqueWrench.TORQUE_WRENCH_SERVICE;
        byte[] name = "TorqueWrench".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});                                       // flags
        record.put((byte) 17).put((byte) 0x07)                                        // 128-bit service
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);              // complete name
        advertise(record.array(), -60);
    }

    @Override
    protected void onConnect(BluetoothGatt gatt) {
        if (refuseConnections > 0) {
            refuseConnections--;
            return;
        }
        BluetoothGattService service = new BluetoothGattService(TorqueWrench.TORQUE_WRENCH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The wrench reads and writes through the one characteristic
        BluetoothGattCharacteristic both = new BluetoothGattCharacteristic(TorqueWrench.TORQUE_WRENCH_READ_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        both.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(both);
        // The library asks the phone's Bluetooth manager whether the wrench is connected
        accept(gatt, service, both,
                () -> shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device));
    }

    @Override
    protected void linkDown() {
        streaming = false;
        ShadowBluetoothManager.reset();
    }

    @Override
    protected void command(String command) {
        streaming = false;   // any command ends a live stream
        radio.execute(() -> answer(command));
    }

    private void answer(String command) {
        if (command.equals("RE:2")) {
            stream();
            return;
        }
        String reply;
        synchronized (this) {
            reply = reply(command);
        }
        send(reply);
    }

    private String reply(String command) {
        if (command.startsWith("TR:L:")) {
            String fields = command.substring(5);
            if (!fields.matches("UNT\\d+,SNG[\\d.]+,ANG[\\d.]+,TRQ[\\d.]+,ADT[01],NUM\\d+"))
                return "ER:Invalid target" + CRLF;
            targets.set(currentTarget, fields);
            return "OK:" + fields + CRLF;
        }
        if (command.equals("TR:N") || command.equals("TR:P")) {
            currentTarget = Math.floorMod(currentTarget + (command.equals("TR:N") ? 1 : -1), targets.size());
            return "OK:" + targets.get(currentTarget) + CRLF;
        }
        if (command.equals("TR:#"))
            return String.format(Locale.ROOT, "OK:%d,%d", readings % readingsPerTarget() + 1, readingsPerTarget()) + CRLF;
        if (command.equals("RS"))
            return String.join(CRLF, factory) + CRLF;
        if (command.equals("RC")) {
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String[]> setting : settings.entrySet())
                lines.append(String.format("%s (%s): %s", setting.getValue()[0], setting.getKey(), setting.getValue()[1])).append(CRLF);
            return lines.toString();
        }
        if (command.startsWith("SC:")) {
            String[] parts = command.split(":");
            if (parts.length != 3 || !settings.containsKey(parts[1]) || !validSetting(settings.get(parts[1])[1], parts[2]))
                return "ER:Invalid setting" + CRLF;
            settings.get(parts[1])[1] = parts[2];
            return "OK:" + parts[2] + CRLF;
        }
        if (command.equals("CD"))
            return "OK:" + calibrationDate + CRLF;
        if (command.equals("IDLE"))
            return "OK:IDLE" + CRLF;
        return "ER:Unknown command" + CRLF;
    }

    /** A new value must be of the same kind as the old one: ON or OFF, a whole number, a decimal. */
    private static boolean validSetting(String old, String value) {
        if (old.equals("ON") || old.equals("OFF"))
            return value.equals("ON") || value.equals("OFF");
        return value.matches(old.contains(".") ? "\\d+(\\.\\d+)?" : "\\d+");
    }

    private int readingsPerTarget() {
        return Integer.parseInt(field(targets.get(currentTarget), "NUM"));
    }

    /** The live stream: the acknowledgement, the target, readings rising to it, then the final result. */
    private void stream() {
        String target;
        synchronized (this) {
            target = targets.get(currentTarget);
        }
        streaming = true;
        send("OK:2" + CRLF + "RE:T:" + target + CRLF);
        float finalTorque = Float.parseFloat(field(target, "TRQ"));
        for (int step = 1; step <= 8 && streaming; step++)
            send(String.format(Locale.ROOT, "RE:D: %.2f, %.1f", finalTorque * step / 8, 0.1f) + CRLF);
        if (!streaming)
            return;
        synchronized (this) {
            readings++;
        }
        send(String.format(Locale.ROOT, "RE:F: %.2f,OK,%.2f,OK,0,OK", finalTorque, Float.parseFloat(field(target, "ANG"))) + CRLF);
        streaming = false;
    }

    private static String field(String target, String key) {
        Matcher m = Pattern.compile(key + "([\\d.]+)").matcher(target);
        return m.find() ? m.group(1) : "0";
    }

    /** Notifies the reply 20 bytes at a time, with a pause between, as the radio does. */
    private void send(String reply) {
        notifyPhone(reply, NOTIFICATION_GAP_MS);
    }
}
