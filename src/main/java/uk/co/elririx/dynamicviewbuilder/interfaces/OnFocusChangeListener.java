/*
 * Focus-change callback that passes an integer id along with the view and its new focus state.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.view.View;

public interface OnFocusChangeListener
{
    void onFocusChange(int id,
                       View view,
                       boolean hasFocus);
}
