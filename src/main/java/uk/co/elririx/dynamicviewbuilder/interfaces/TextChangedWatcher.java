package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.text.Editable;

/**
 * Mirrors TextWatcher but adds the DynamicView id, so one watcher can serve many views. All
 * methods default to no-ops.
 */
public abstract class TextChangedWatcher
{
    public void beforeTextChanged(int id,
                                  CharSequence s,
                                  int start,
                                  int count,
                                  int after)
    {
        // Deliberately left blank, allowing child to implement just afterTextChanged if that's all
        // it needs
    }

    public void onTextChanged(int id,
                              CharSequence s,
                              int start,
                              int before,
                              int count)
    {
        // Deliberately left blank, allowing child to implement just afterTextChanged if that's all
        // it needs
    }

    /**
     * Left empty so that a subclass can override only the callbacks it uses.
     */
    public void afterTextChanged(int id,
                                 Editable s)
    {

    }
}
