/*
 * Calls PressureLogger's package-level members directly, without a Bluetooth link, to check how it
 * parses and handles requests. The cases are: trimming a log to its test entries, mapping status
 * codes to flags, leaving an ER001 reply for a resend, freeing the logger when a callback throws,
 * and ending a log download on an empty last page. setUp resets the singleton, gives it an
 * activity as context, and installs a pending logInfo request whose responses collect in the
 * responses list.
 */
package uk.co.elririx.smartpressure.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.json.XML;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.elririx.smartpressure.Host;

@RunWith(RobolectricTestRunner.class)
public class PressureLoggerRulesTest {

    PressureLogger logger;
    final List<PressureLogger.PressureLoggerResponse> responses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons(PressureLogger.class);
        logger = PressureLogger.getInstance();
        logger.context = Robolectric.setupActivity(Activity.class);
        // The parser reads the Status value of a reply, and the callback records each response it
        // gets.
        logger.currentRequest = new PressureLogger.PressureLoggerRequest("logInfo", "<Query>LogInfo</Query>",
                object -> object.getString("Status"), responses::add);
    }

    @Test
    public void testEntriesKeepStartReadingsAndEndWithTimesFromTheStart() {
        PressureLogger.PressureLoggerTest test = new PressureLogger.PressureLoggerTest();
        // The 95 entry before the type 53 entry, the type 7 entry, and the 111 entry after the
        // type 69 entry are all dropped. Times become relative to the 53 entry at 100, so 101, 105
        // and 110 turn into 1, 5 and 10.
        for (String entry : new String[]{"95,1,990", "100,53,1000", "101,1,1000", "103,7,5", "105,1,999.5", "110,69,999", "111,1,998"})
            test.addEntry(new PressureLogger.PressureLoggerEntry(entry));

        PressureLogger.PressureLoggerEntry[] entries = test.getTestEntries();

        double[] times = new double[entries.length];
        int[] types = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            times[i] = entries[i].EntryTime;
            types[i] = entries[i].EventType;
        }
        assertArrayEquals(new double[]{0, 1, 5, 10}, times, 0);
        assertArrayEquals(new int[]{53, 1, 1, 69}, types);
    }

    @Test
    public void statusCodesResolveToTheFirstFlagThatMatches() {
        // Each known code maps to its own flag, and an unknown code maps to 0.
        assertEquals(PressureLogger.BS000NoTestIssued, logger.resolveStatusFlags("BS000"));
        assertEquals(PressureLogger.BS003TestComplete, logger.resolveStatusFlags("BS003"));
        assertEquals(PressureLogger.TS02MonitoringPressure, logger.resolveStatusFlags("TS02"));
        // BS001 wins although TS01 comes first in the text, so the flags are tried in their own
        // order, not in the order of the string.
        assertEquals(PressureLogger.BS001TestInProgress, logger.resolveStatusFlags("TS01 BS001"));
        assertEquals(0, logger.resolveStatusFlags("XX999"));
    }

    @Test
    public void anER001ReplyIsLeftForTheTimeoutToSendAgain() {
        PressureLogger.PressureLoggerRequest request = logger.currentRequest;

        // An ER001 reply delivers no response and leaves the same request current, so it can be
        // sent again.
        logger.processReceivedData("<Logger>ER001</Logger>\r");
        Host.idle(0);

        assertEquals(0, responses.size());
        assertSame(request, logger.currentRequest);
    }

    @Test
    public void aCallbackThatThrowsStillFreesTheLoggerForTheNextCommand() {
        // The parser is null because the response is raised directly, with no reply to parse.
        logger.currentRequest = new PressureLogger.PressureLoggerRequest("logInfo", "<Query>LogInfo</Query>", null,
                response -> { throw new IllegalStateException("callback failed"); });

        // The callback throws while handling an error response, and the logger must still clear
        // currentRequest so that the next command can go out.
        logger.raiseResponse(new PressureLogger.PressureLoggerResponse(new Exception("no reply")));
        Host.idle(0);

        assertNull(logger.currentRequest);
    }

    @Test
    public void aLastLogPageWithNoEntriesCompletesTheDownload() throws Exception {
        // tempResult collects the log being downloaded; getNextLog queues a request on
        // commandQueue, and its callback is run here by hand with a reply.
        logger.tempResult = new PressureLogger.PressureLoggerTest();
        logger.getNextLog(responses::add);
        PressureLogger.PressureLoggerResponse lastPage = new PressureLogger.PressureLoggerResponse();
        // A reply with LogComplete set and no entries stands for the final page.
        lastPage.response = XML.toJSONObject("<TestLog><LogComplete>1</LogComplete></TestLog>");

        // take returns the request that getNextLog just queued; it would block if nothing had been
        // queued.
        logger.commandQueue.take().callback.execute(lastPage);

        // One response with no error means the download finished on that page.
        assertEquals(1, responses.size());
        assertFalse(responses.get(0).didError());
    }
}
