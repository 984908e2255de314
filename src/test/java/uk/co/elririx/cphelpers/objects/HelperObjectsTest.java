/*
 * Checks that NetTracker.appendToUrl keeps the URL's path and adds each known value exactly once
 * to its query, keeping a version already in the URL over the one passed in.
 */
package uk.co.elririx.cphelpers.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HelperObjectsTest {

    @Test
    public void netTrackerAddsEachKnownValueOnceToTheQuery() {
        String url = new NetTracker("AB12CD34EF", "SmartPressure", "", "1.3")
                .appendToUrl("https://www.app-backend.example//WelderHandler.axd?version=0.9");

        assertEquals("https://www.app-backend.example//WelderHandler.axd", url.substring(0, url.indexOf('?')));
        // Wrapping the query in & lets every parameter, first and last included, be matched as
        // &name=value&.
        String query = "&" + url.substring(url.indexOf('?') + 1) + "&";
        for (String expected : new String[]{"&version=0.9&", "&platform=ANDROID&", "&installid=AB12CD34EF&", "&app=SmartPressure&"})
            assertEquals(expected, 1, query.split(expected, -1).length - 1);
        assertFalse(query.contains("welder="));
        assertFalse(query.contains("version=1.3"));
    }
}
