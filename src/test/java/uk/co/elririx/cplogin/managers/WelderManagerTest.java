package uk.co.elririx.cplogin.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.smartpressure.MainActivity;
import uk.co.elririx.smartpressure.standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WelderManagerTest {

    @Test
    public void anErrorAnswerGivesItsCodeAndText() throws Exception {
        StandInServers.start();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().get();
        LoginManager.getInstance().setDelegate(app);

        try {
            WelderManager.getInstance().DownloadWelder(app, "jsmith", "wrong");
            fail("a wrong password downloads no welder");
        } catch (WelderManager.WelderException e) {
            assertEquals(2, e.getErrorCode());
            assertEquals("Invalid user name or password", e.getErrorDescription());
        }

        WelderManager.WelderException noCode = new WelderManager.WelderException("x:Server busy");
        assertEquals(0, noCode.getErrorCode());
        assertEquals("x:Server busy", noCode.getErrorDescription());
        WelderManager.WelderException noParts = new WelderManager.WelderException("Server busy");
        assertEquals(0, noParts.getErrorCode());
        assertNull(noParts.getErrorDescription());
    }
}
