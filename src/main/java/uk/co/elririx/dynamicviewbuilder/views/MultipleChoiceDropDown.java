package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixrerix.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * A drop-down that allows several items to be chosen. Selection is kept as one boolean per adapter
 * position, and items are addressed by the ids the adapter maps to positions.
 */
public class MultipleChoiceDropDown extends DynamicView {
 
    private final static String TAG = MultipleChoiceDropDown.class.getSimpleName();
    private String getLogTAG() { return TAG; }

    private MultiSpinner spinner;
    private OnSpinnerItemSelectedListener itemSelectedListener;

    /**
     * Constructor
     *
     * @param activity              The activity
     * @param id                    Id of the dynamic input
     * @param containerView         View into which this view's layout is inflated
     * @param titleTextView         Resource Id of the TextView that will contain the dropdown's title
     * @param spinner               Resource Id of the Spinner object that will contain the value of the input
     * @param title                 Title of the dropdown
     * @param spinnerAdapter        Adapter to populate the spinner with
     * @param defaultItems          Default value
     * @param itemSelectedListener  The implementation of the OnSpinnerItemSelectedListener interface that this builder should use
     */
    public MultipleChoiceDropDown(final Activity activity, final int id, View containerView, int titleTextView, int spinner, String title,
                                  final SimpleSpinnerAdapter spinnerAdapter, final List<Integer> defaultItems, final OnSpinnerItemSelectedListener itemSelectedListener) {
        super(activity, id, containerView, titleTextView, title);

        Log.d(getLogTAG(), "Constructing dropdown dynamic view");
        if (spinnerAdapter == null) {
            throw new IllegalArgumentException("spinnerAdapter must not be null");
        }

        this.spinner = containerView.findViewById(spinner);
        if (this.spinner == null) {
            throw new IllegalArgumentException("spinner must not be null");
        }
        // When nothing is selected, the spinner shows an en dash instead of empty text.
        this.spinner.setDefaultText("\u2013");
        // When every item is selected, the spinner lists them all rather than showing a summary.
        this.spinner.setAllSelectedDisplayMode(MultiSpinner.AllSelectedDisplayMode.DisplayAllItems);

        this.itemSelectedListener = itemSelectedListener;
        // The second argument is passed as false to MultiSpinner.setAdapter. User selections are
        // passed on with this drop-down's id, and only if a listener was supplied.
        this.spinner.setAdapter(spinnerAdapter, false, new MultiSpinner.MultiSpinnerListener() {
                public void onItemsSelected(boolean[] selected) {
                    if (itemSelectedListener != null) itemSelectedListener.onItemSelected(id, selected);
                }
            });

        // Default items are applied after the listener is attached, so the listener is notified of
        // the initial selection.
        if (defaultItems != null) {
            setSelectedItems(defaultItems);
        }
    }

    /**
     * Returns the selected items
     *
     * @return Selected item positions
     */
    public List<Integer> getSelectedItems() {
        // This returns adapter positions, not the ids accepted by setSelectedItems. For example,
        // selected flags {false, true, true} give [1, 2].
        List<Integer> selected = new ArrayList<>();
        boolean[] selectedPositions = spinner.getSelected();
        for (int i=0; i < selectedPositions.length; i++) {
            if (selectedPositions[i]) {
                selected.add(i);
            }
        }
        return selected;
    }

    /**
     * Set the selected items to be those specified
     *
     * @param selected Items to select
     */
    public void setSelectedItems(final List<Integer> selected) {
        // Items are given as ids and changed into positions through the adapter's getPosition.
        Log.v(getLogTAG(), String.format("Setting selected items to %s", selected == null?"<null>":TextUtils.join(",", selected)));

        SimpleSpinnerAdapter adapter = getAdapter();
        // A fresh array is used, so any item not in the list is deselected. A null or empty list
        // clears the whole selection.
        boolean[] selectedPositions = new boolean[adapter.getCount()];
        if (selected != null) {
            for (int i = 0; i < selected.size(); i++) {
                int possibleId = selected.get(i);
                Integer position = adapter.getPosition(possibleId);
                // Ids the adapter does not know are logged and skipped rather than failing. A
                // duplicate id just sets the same position again.
                if (position != null) {
                    selectedPositions[position] = true;
                } else {
                    Log.w(getLogTAG(), String.format("Default item %d not found in adapter", possibleId));
                }
            }
        }

        spinner.setSelected(selectedPositions);

        // The listener is notified on every programmatic change, including the default selection
        // made during construction.
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(this.id, selectedPositions);
    }

    /**
     * Set an error message on the Spinner object
     *
     * @param error Error text to display
     */
    public void setError(String error) {
        spinner.setError(error);
    }

    /**
     * Perform required operations if the object is removed
     */
    @Override
    public void onRemoved() {
        Log.v(getLogTAG(),"Removing");
        // Removal clears the selection and notifies the listener with all positions set to false.
        clearSpinner();
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);
        // When the value is not retained, the selection is cleared on every visibility change.
        if (!retainValue) clearSpinner();
    }

    @Override
    public String toString() {
        boolean[] selected = spinner.getSelected();
        // The selection is boxed into a Boolean array so TextUtils.join can print it, for example
        // "true,false,true".
        Boolean[] boxedSelection = new Boolean[spinner.getAdapter().getCount()];
        for (int i=0; i<selected.length; i++) {
            boxedSelection[i] = selected[i];
        }
        return String.format("%s. Selected: %s", super.toString(), TextUtils.join(",", boxedSelection));
    }

    /**
     * Clear the spinner's selected item/items
     */
    private void clearSpinner() {
        Log.v(getLogTAG(), String.format("Clearing spinner %d value", this.id));
        // The array is sized from the adapter's current count, so every position is reset to
        // false.
        boolean[] selectedPositions = new boolean[spinner.getAdapter().getCount()];
        spinner.setSelected(selectedPositions);
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(this.id, selectedPositions);
    }

    /**
     * Get the SimpleSpinnerAdapter for this spinner
     *
     * @return SimpleSpinnerAdapter
     */
    private SimpleSpinnerAdapter getAdapter() {
        // The cast assumes the adapter set in the constructor, which is always a
        // SimpleSpinnerAdapter.
        return (SimpleSpinnerAdapter) spinner.getAdapter();
    }

    /**
     * Builds a MultipleChoiceDropDown object from the parameters previously set
     */
    public static class Builder extends ViewBuilder<MultipleChoiceDropDown> {

        private int titleTextView;
        private int spinner;
        private String title;
        private SimpleSpinnerAdapter spinnerAdapter;
        private List<Integer> defaultItems;
        private OnSpinnerItemSelectedListener itemSelectedListener;

        /**
         * Constructor
         *
         * @param activity      The activity
         * @param id            Id of the dynamic input
         * @param containerView View into which this view's layout is inflated
         */
        public Builder(Activity activity, int id, View containerView) {
            super(activity, id, containerView);
        }

        /**
         * Set the resource Id for the TextView containing the input's title
         *
         * @param titleTextView Resource Id
         * @return Self
         */
        public Builder setTitleTextView(int titleTextView) {
            this.titleTextView = titleTextView;
            return this;
        }

        /**
         * Set the resource Id for the Spinner object containing the input's value
         *
         * @param spinner Resource Id
         * @return Self
         */
        public Builder setSpinner(int spinner) {
            this.spinner = spinner;
            return this;
        }

        /**
         * Set the title of the input
         *
         * @param title Title of the input
         * @return Self
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the adapter which will be used for the Spinner object's values
         *
         * @param spinnerAdapter Adapter which will be used to populate the Spinner object
         * @return Self
         */
        public Builder setSpinnerAdapter(SimpleSpinnerAdapter spinnerAdapter) {
            this.spinnerAdapter = spinnerAdapter;
            return this;
        }

        /**
         * Set the input's default value
         *
         * @param defaultItems Default value for the input
         * @return Self
         */
        public Builder setDefaultItems(List<Integer> defaultItems) {
            this.defaultItems = defaultItems;
            return this;
        }

        /**
         * Set a listener which will be notified when the dropdown's selection alters
         *
         * @param itemSelectedListener OnSpinnerItemSelectedListener which will be notified on the events
         * @return Self
         */
        public Builder setItemSelectedListener(OnSpinnerItemSelectedListener itemSelectedListener) {
            this.itemSelectedListener = itemSelectedListener;
            return this;
        }

        /**
         * Resolve any missing properties to default values and create the dropdown
         *
         * @return The created MultipleChoiceDropDown
         */
        @Override
        public MultipleChoiceDropDown create() {
            // A resource id of 0 means "not set" and falls back to the library's default title and
            // spinner ids. The adapter has no default, and a null adapter makes the constructor
            // throw.
            if (titleTextView == 0) {
                titleTextView = R.id.title;
            }
            if (spinner == 0) {
                spinner = R.id.spinner;
            }
            return new MultipleChoiceDropDown(activity, id, containerView, titleTextView, spinner, title, spinnerAdapter, defaultItems, itemSelectedListener);
        }
    }
}
