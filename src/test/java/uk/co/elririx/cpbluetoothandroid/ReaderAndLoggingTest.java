/*
 * Robolectric tests for the logger and the buffered reader. Log output is read back from
 * ShadowLog. Bytes go into the reader in chunks, and each message the interpreter passes on is
 * turned back into text and recorded in messages, with errors recorded as "error: ...".
 */
package uk.co.elririx.cpbluetoothandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothBufferedReader;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.ConsoleLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderAndLoggingTest {

    final List<String> messages = new ArrayList<>();
    final BluetoothBufferedReader reader = new BluetoothBufferedReader(new DefaultBluetoothInterpreter(true,
            new DefaultBluetoothInterpreter.IMessageListener() {
                public void receivedMessage(List<Byte> message) {
                    // Each byte becomes one char, which round-trips ASCII replies but would split
                    // multibyte UTF-8 characters.
                    messages.add(message.stream().map(b -> String.valueOf((char) (byte) b)).collect(Collectors.joining()));
                }

                public void receivedError(Throwable error) {
                    messages.add("error: " + error);
                }
            }));

    @After
    public void tearDown() {
        // The logger is a global instance, so it is reset after each test.
        BluetoothLogger.SetInstance(null);
    }

    void receive(String chunk) {
        reader.onReceivedBytes(chunk.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theConsoleLogLeavesOutVerboseShortensLongTagsAndDetailsErrors() {
        BluetoothLogger.SetInstance(new ConsoleLog(false));

        BluetoothLogger.GetInstance().verbose("Reader", "not shown");
        BluetoothLogger.GetInstance().debug("AVeryLongTagNameThatAndroidWouldRefuse", "got OK:UNT0");
        BluetoothLogger.GetInstance().error("Reader", new IllegalStateException("boom"), "while reading");

        // Only this test's tags are kept, since other code may log during the run.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs().stream()
                .filter(l -> l.tag.startsWith("Reader") || l.tag.startsWith("AVery")).collect(Collectors.toList());
        // Two entries, not three: the verbose line is left out.
        assertEquals(2, logs.size());
        // Tags are cut to their first 23 characters.
        assertEquals("AVeryLongTagNameThatAnd", logs.get(0).tag);
        assertEquals("got OK:UNT0", logs.get(0).msg);
        // An error entry names its cause as "Throwable: boom", not by the exception's own class,
        // before the further details.
        assertTrue(logs.get(1).msg.startsWith("Cause: Throwable: boom\nFurther details: while reading\n"));
    }

    @Test
    public void aMessageSplitAcrossChunksWaitsForItsEndAndTwoInOneChunkArriveTogether() {
        receive("RE:D: 1");
        receive("2.5, 0.1");
        // Nothing is delivered until a "\r\n" ends the message.
        assertTrue(messages.isEmpty());
        receive("\r\n");
        receive("RE:D: 13.0, 0.1\r\nRE:D: 14.0, 0.1\r\n");

        // Two messages that arrive in one chunk come out as a single message.
        assertEquals(List.of("RE:D: 12.5, 0.1\r\n", "RE:D: 13.0, 0.1\r\nRE:D: 14.0, 0.1\r\n"), messages);
        receive("\nOK");
        assertEquals("\nOK", messages.get(2));
    }
}
