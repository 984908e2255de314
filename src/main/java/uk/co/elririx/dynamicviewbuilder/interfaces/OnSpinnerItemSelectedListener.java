package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.view.View;
import android.widget.AdapterView;

/**
 * Every callback has an empty default, so a subclass overrides only the ones it needs.
 */
public abstract class OnSpinnerItemSelectedListener
{
    public void onItemSelected(int id,
                               AdapterView<?> parent,
                               View view,
                               int position,
                               long idInAdapter)
    {

    }

    /**
     * The changedSelection overload is never called from DropDown. It exists for multi-select
     * users.
     */
    public void onItemSelected(int id,
                               boolean[] changedSelection)
    {

    }

    public void onNothingSelected(int id,
                                  AdapterView<?> parent)
    { // Deliberately left empty, can't make it abstract as implementing class might not need to
        // implement this
    }
}
