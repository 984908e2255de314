/*
 * Checks how WelderException splits a server error text: with no colon the code is 0 and the whole
 * text is the description; for "2:Invalid: user name or password" the code is 2 and everything
 * after the first colon, later colons included, is the description.
 */
package uk.co.elririx.cplogin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.co.elririx.cplogin.managers.WelderManager;

public class WelderExceptionTest {

    @Test
    public void theServersErrorTextKeepsItsDescriptionWithoutOrWithFurtherColons() {
        WelderManager.WelderException plain = new WelderManager.WelderException("Service unavailable");
        WelderManager.WelderException coded = new WelderManager.WelderException("2:Invalid: user name or password");

        assertEquals(0, plain.getErrorCode());
        assertEquals("Service unavailable", plain.getErrorDescription());
        assertEquals(2, coded.getErrorCode());
        assertEquals("Invalid: user name or password", coded.getErrorDescription());
    }
}
