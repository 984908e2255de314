package uk.co.elririx.dynamicviewbuilder.interfaces;

import java.util.Date;

/**
 * Listener implemented by the Activity, Fragment or Helper class that creates/manages the
 * DynamicViews.
 */
public interface DateTimePickerValueSelectedListener
{
    /**
     * Called when the user has selected a value from the dialog of a DateTimePicker.
     */
    void onValueSelected(int id,
                         Date date);

}
