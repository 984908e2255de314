/*
 * Builds a SmartFormManager with no activity and an empty delegate, so only the constructor runs.
 */
package uk.co.elririx.smartforms;

public class SmartFormManagerTest {

    public SmartFormManagerTest()
    {
        new SmartFormManager(null, new SmartFormManager.SmartFormManagerDelegate() {
            @Override
            public void SmartFormCaptureComplete(SmartFormManager.SmartFormManagerDelegateResult result) {

            }
        }, 100);
    }
}
