/*
 * Callback that receives a built Intent together with the request code to start it with.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.content.Intent;

public interface StartIntentListener
{
    void onIntentCreated(int requestCode,
                         Intent intent);
}
