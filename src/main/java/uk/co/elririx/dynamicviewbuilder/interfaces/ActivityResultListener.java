/*
 * Callback that hands an activity result to a receiver, which returns true when it has handled it.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.content.Intent;

public interface ActivityResultListener
{
    boolean onActivityResult(int requestCode,
                             int resultCode,
                             Intent data);
}
