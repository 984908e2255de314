/*
 * Feeds MainActivity.updatePressureTestService a job with a 1000 mbar target and a log built from
 * comma-separated entry strings. It checks the pass mark, the kept entries and their times, and
 * the cases that give no result. The activity is created with new and only this method is called
 * on it.
 */
package uk.co.elririx.smartpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elririx.smartpressure.objects.PressureLogger;
import uk.co.elririx.smartpressure.objects.PressureTestService;

/** The pass or fail sum of MainActivity.updatePressureTestService. */
@RunWith(RobolectricTestRunner.class)
public class TestResultTest {

    final MainActivity activity = new MainActivity();

    @Test
    public void aLossOfAtMostATenthOfAPercentOfTheTargetPasses() throws Exception {
        // The end reading of 999.0 is a 1.0 mbar loss from 1000, a tenth of a percent of the
        // target, so it still passes, and the target minimum is 999.0.
        PressureTestService atTheLine = activity.updatePressureTestService(job(), log("999.0"), null);
        assertTrue(atTheLine.PressureTestResult.Passed);
        assertEquals(2, atTheLine.PressureTestResult.Entries.length);
        // Two entries are kept; the second is stamped DateStarted plus the 6 seconds of its log
        // time.
        assertEquals("2026-12-01 10:00:06", atTheLine.PressureTestResult.Entries[1].Created);
        assertEquals(999.0, atTheLine.TargetMinimumPressure, 0.001);

        // An end reading of 998.9 loses 1.1 mbar, over the 1.0 limit, so the test fails and
        // reports that loss.
        PressureTestService overTheLine = activity.updatePressureTestService(job(), log("998.9"), null);
        assertFalse(overTheLine.PressureTestResult.Passed);
        assertEquals("1.10 mbar pressure loss", overTheLine.PressureTestResult.FailedReason);
        assertEquals(998.9, overTheLine.ActualMinimumPressure, 0.001);
    }

    @Test
    public void thereIsNoResultWithoutEntries() throws Exception {
        // A log whose only entry has type 4 has no test entries, so no service is returned.
        PressureLogger.PressureLoggerTest empty = new PressureLogger.PressureLoggerTest();
        empty.addEntry(new PressureLogger.PressureLoggerEntry("4,1,1000.0"));

        assertNull(activity.updatePressureTestService(job(), empty, null));

        // Entries of types 53 and 69 at time 0 with nothing between them also give null.
        PressureLogger.PressureLoggerTest noTime = new PressureLogger.PressureLoggerTest();
        for (String entry : new String[]{"0,53,1000.0", "0,69,1000.0"})
            noTime.addEntry(new PressureLogger.PressureLoggerEntry(entry));
        assertNull(activity.updatePressureTestService(job(), noTime, null));
    }

    static PressureTestService job() {
        PressureTestService job = new PressureTestService();
        job.DateStarted = "2026-12-01 10:00:00";
        job.TargetPressure = 1000;
        job.AmbientPressure = 980;
        return job;
    }

    /** Ten seconds at 1000 mbar, then the end reading: slots at 1 s and 6 s. */
    static PressureLogger.PressureLoggerTest log(String end) {
        PressureLogger.PressureLoggerTest test = new PressureLogger.PressureLoggerTest();
        // Each string holds time, event type and pressure; the 53 and 69 entries bound the test
        // entries, as the rules test shows.
        for (String entry : new String[]{"0,53,1000.0", "3,1,1000.0", "6,1," + end, "10,69," + end})
            test.addEntry(new PressureLogger.PressureLoggerEntry(entry));
        return test;
    }
}
