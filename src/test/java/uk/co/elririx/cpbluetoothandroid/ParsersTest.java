/*
 * Unit tests that feed torque-wrench replies to each parser, whole or split into chunks, and check
 * either the model produced or the exception thrown. The parse helper wires a list in as the
 * result receiver, so a test sees every completed reply and an unfinished reply yields an empty
 * list. Exceptions from consume reach assertThrows unchanged.
 */
package uk.co.elririx.cpbluetoothandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer.BodyParseException;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer.MessageParseException;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer.NoBodyException;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueFinalResultResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.Unit;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.CalibrationDateParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.FactoryConfigParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.GetReadingNumberResponseParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.IdleParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.SetToolSettingResponseParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TargetResponseParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.ToolSettingsParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TorqueFinalResultResponseParser;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TorqueResultResponseParser;

/** Each parser on its error paths, and on the good replies that the library's jobs do not take. */
public class ParsersTest {

    /**
     * The receiver is set before any chunk goes in, so a result completed by the very first
     * consume is still collected.
     */
    static <T> List<T> parse(ITorqueWrenchMessageConsumer<T> parser, String... chunks) throws Throwable {
        List<T> results = new ArrayList<>();
        parser.setResultReceiver(results::add);
        for (String chunk : chunks)
            parser.consume(chunk);
        return results;
    }

    @Test
    public void targetReplies() throws Throwable {
        // Keyed comma fields follow "OK:": UNT6 maps to POUND_FORCE_FOOT, TRQ40.0 to the final
        // torque, and ADT1 to audit mode on.
        TorqueTarget target = parse(new TargetResponseParser(), "OK:UNT6,SNG2.5,ANG30,TRQ40.0,ADT1,NUM3\r\n").get(0);
        assertEquals(Unit.POUND_FORCE_FOOT, target.getUnit());
        assertEquals(40.0f, target.getFinalTorqueValue(), 0);
        assertTrue(target.isInAuditMode());
        // The "RE:T:" prefix is accepted too, and an unknown unit code such as 99 gives
        // Unit.UNKNOWN instead of an error.
        assertEquals(Unit.UNKNOWN, parse(new TargetResponseParser(), "RE:T:UNT99,SNG0,ANG0,TRQ5,ADT0,NUM1").get(0).getUnit());

        assertThrows(NoBodyException.class, () -> parse(new TargetResponseParser(), "OK:"));
        // An "ER:" reply counts as having no body even when fields follow it.
        assertThrows(NoBodyException.class, () -> parse(new TargetResponseParser(), "ER:UNT0,SNG0,ANG0,TRQ5,ADT0,NUM1"));
        assertThrows(NumberFormatException.class, () -> parse(new TargetResponseParser(), "OK:UNT0,SNGx,ANG0,TRQ5,ADT0,NUM1"));
        // With the TRQ field missing, the error is matched by its simple class name rather than by
        // an imported type.
        Throwable noTarget = assertThrows(Exception.class, () -> parse(new TargetResponseParser(), "OK:UNT0,SNG1,ANG0,ADT0,NUM1"));
        assertEquals("NoValueException", noTarget.getClass().getSimpleName());
    }

    @Test
    public void factoryConfigRepliesInChunks() throws Throwable {
        // Three chunks, with the last line's "\r" and "\n" arriving apart; exactly one config
        // comes out once the Capacity line ends.
        List<FactoryConfig> configs = parse(new FactoryConfigParser(), "Serial number: TW-1\r\nPart number: P\r\n",
                "Version number: 2\r\nWireless: BLE\r\nCapacity: 50.0\r", "\n");
        assertEquals(1, configs.size());
        assertEquals("TW-1", configs.get(0).getSerialNumber());
        assertEquals("50.0", configs.get(0).getCapacity());

        // A reply cut short after its first line yields no result and no exception.
        assertTrue(parse(new FactoryConfigParser(), "Serial number: TW-1\r\n").isEmpty());
        assertThrows(NoBodyException.class, () -> parse(new FactoryConfigParser(), "\r\n"));
    }

    /**
     * Builds a 21-line reply of the form "Setting (KEY): value\r\n" in which only the tool lock
     * and node number vary; for example, settings("2", "7") ends with "Setting (TL): 2\r\n".
     */
    static String settings(String lock, String nodeNumber) {
        String[][] lines = {{"UN", "0"}, {"THL", "50.0"}, {"TLL", "2.0"}, {"AHL", "360.0"}, {"ALL", "0.0"}, {"SA", "300"},
                {"AD", "ON"}, {"AZ", "ON"}, {"AF", "1.5"}, {"VB", "OFF"}, {"WL", "ON"}, {"NN", nodeNumber}, {"AR", "ON"},
                {"HT", "3"}, {"ID", "OFF"}, {"MR", "1.0"}, {"CD", "ON"}, {"WD", "ON"}, {"TC", "1.0"}, {"DF", "2"}, {"TL", lock}};
        StringBuilder reply = new StringBuilder();
        for (String[] line : lines)
            reply.append("Setting (").append(line[0]).append("): ").append(line[1]).append("\r\n");
        return reply.toString();
    }

    @Test
    public void toolSettingsReplies() throws Throwable {
        String reply = settings("2", "7");
        // Split at character 100, in the middle of a line, so the parser must join that line
        // across two chunks.
        ToolSettings parsed = parse(new ToolSettingsParser(), reply.substring(0, 100), reply.substring(100)).get(0);
        // TL 2 gives LOCKED, DF 2 gives YYMMDD, and VB OFF leaves vibrate off.
        assertEquals(ToolSettings.ToolLockStatus.LOCKED, parsed.toolLock);
        assertEquals(ToolSettings.TorqueWrenchDateFormat.YYMMDD, parsed.dateFormat);
        assertEquals(360.0f, parsed.torqueAngleHighLimit, 0);
        assertFalse(parsed.isVibrateOn);

        // A lock value of 3 is refused as a body error, while a non-numeric node number fails
        // number parsing.
        assertThrows(BodyParseException.class, () -> parse(new ToolSettingsParser(), settings("3", "7")));
        assertThrows(NumberFormatException.class, () -> parse(new ToolSettingsParser(), settings("0", "seven")));
    }

    @Test
    public void calibrationAndReadingNumberReplies() throws Throwable {
        // The word "uncalibrated" gives a null date rather than a parse error; any other text
        // throws java.text.ParseException.
        assertNull(parse(new CalibrationDateParser(), "OK:uncalibrated\r\n").get(0).calibrationDate);
        assertThrows(ParseException.class, () -> parse(new CalibrationDateParser(), "OK:someday"));

        // Without a colon there is no body; a single field is a body error; a non-numeric first
        // field fails number parsing.
        assertThrows(NoBodyException.class, () -> parse(new GetReadingNumberResponseParser(), "OK"));
        assertThrows(BodyParseException.class, () -> parse(new GetReadingNumberResponseParser(), "OK:2"));
        assertThrows(NumberFormatException.class, () -> parse(new GetReadingNumberResponseParser(), "OK:two,3"));
    }

    @Test
    public void settingAndIdleReplies() throws Throwable {
        assertThrows(MessageParseException.class, () -> parse(new SetToolSettingResponseParser(), "ER:Invalid setting"));
        assertThrows(NoBodyException.class, () -> parse(new SetToolSettingResponseParser(), "OK:"));

        // Even an empty chunk is not a valid idle reply.
        assertThrows(MessageParseException.class, () -> parse(new IdleParser(), ""));
    }

    @Test
    public void streamReadingAndFinalResultReplies() throws Throwable {
        assertThrows(NoBodyException.class, () -> parse(new TorqueResultResponseParser(), "OK:2"));
        assertThrows(NumberFormatException.class, () -> parse(new TorqueResultResponseParser(), "RE:D: high"));

        // 25.50 reads back as a torque of 25.5 and its OK as isTorqueOk true; the test expects
        // isAngleOk false for this reply.
        TorqueFinalResultResponse result = parse(new TorqueFinalResultResponseParser(), "RE:F: 25.50,OK,30.0,TL,0,OK").get(0);
        assertEquals(25.5f, result.getTorque(), 0);
        assertTrue(result.isTorqueOk());
        assertFalse(result.isAngleOk());
        // Two fields are too few for a final result.
        assertThrows(NoBodyException.class, () -> parse(new TorqueFinalResultResponseParser(), "RE:F: 25.50,OK"));
        // The fifth field must be a number; "many" fails parsing.
        assertThrows(NumberFormatException.class, () -> parse(new TorqueFinalResultResponseParser(), "RE:F: 25.50,OK,30.0,OK,many,OK"));
    }
}
