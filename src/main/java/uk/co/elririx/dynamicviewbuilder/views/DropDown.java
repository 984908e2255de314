/*
 * Wraps a Spinner inside the container, filled from a SimpleSpinnerAdapter, with an optional
 * listener that receives each selection tagged with this view's id. The constructor picks the
 * starting row: the given default item if the adapter can find it, otherwise the adapter's
 * trailing hint row when it has one. Clearing through setVisibility with retainValue false moves
 * the selection back to that hint row. The nested Builder supplies default title and spinner ids.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class DropDown extends DynamicView {
    private static final String TAG = DropDown.class.getSimpleName();

    private String getLogTAG() {
        return TAG;
    }

    private Spinner spinner;

    /**
     * @param defaultItem Item to set as default value. Can pass null. If the adapter's last item is a 'hint' item
     *                    and the default item is null or that hint item, the hint item is selected
     */
    public DropDown(final Activity activity,
                    int id,
                    View containerView,
                    int titleTextViewId,
                    int spinnerId,
                    String title,
                    SimpleSpinnerAdapter spinnerAdapter,
                    Object defaultItem,
                    final OnSpinnerItemSelectedListener spinnerItemSelectedListener) {
        // The superclass constructor checks activity and container and sets the title before the
        // spinner is looked up.
        super(activity, id, containerView, titleTextViewId, title);

        Log.d(getLogTAG(), "Constructing dropdown dynamic view");

        if (spinnerAdapter == null) {
            throw new IllegalArgumentException("spinnerAdapter must not be null");
        }

        spinner = containerView.findViewById(spinnerId);

        if (spinner == null) {
            throw new IllegalArgumentException("spinner must not be null");
        }

        // With no listener, no OnItemSelectedListener is set on the spinner at all.
        if (spinnerItemSelectedListener != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Inside this method, id is the adapter's row id and hides the field, so the
                    // view's id is read through DropDown.this. The row id is passed on as
                    // idInAdapter.
                    spinnerItemSelectedListener.onItemSelected(DropDown.this.id, parent, view, position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    spinnerItemSelectedListener.onNothingSelected(DropDown.this.id, parent);
                }
            });
        }

        spinner.setAdapter(spinnerAdapter);

        // Select the default item unless it is the hint item; otherwise fall back to the hint item if there is one
        //noinspection unchecked
        // The count leaves out a hint item, so the hint sits at position getCount().
        final Object adapterLastItem = spinnerAdapter.getDataItem(Object.class,
                spinnerAdapter.lastItemIsHintItem() ? spinnerAdapter.getCount() : spinnerAdapter.getCount() - 1,
                SimpleSpinnerAdapter.mIdKeyDefault);

        // The hint check compares by reference, so only the very hint object counts, not one that
        // is merely equal. A default that is the hint item falls to the else branch and selects
        // the hint.
        if (defaultItem != null && !(spinnerAdapter.lastItemIsHintItem() && defaultItem == adapterLastItem)) {
            // getPosition returns null for an item it can't find. A missing default then only logs
            // a warning, leaving the spinner's own initial selection.
            if (spinnerAdapter.getPosition(defaultItem) == null) {
                Log.w(getLogTAG(), String.format("Default item %s not found in adapter", defaultItem));
            } else {
                spinner.setSelection(spinnerAdapter.getPosition(defaultItem));
                spinnerAdapter.notifyDataSetChanged();
            }
        } else if (spinnerAdapter.lastItemIsHintItem()) {
            // For example, with three real items plus a hint, getCount() returns 3, so position 3
            // is the hint row.
            spinner.setSelection(spinnerAdapter.getCount());
        }
    }

    /**
     * Returns the selected row's position, not its data item. With the hint selected, this equals
     * the adapter's getCount().
     */
    public int getSelectedItem() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelectedItem(int position) {
        spinner.setSelection(position);
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");

        // setSelected(false) changes only the view's selected state, not the spinner's chosen row,
        // which setSelection controls.
        spinner.setSelected(false);
    }

    @Override
    public void setVisibility(int visibility,
                              boolean retainValue) {
        super.setVisibility(visibility, retainValue);

        if (!retainValue) {
            spinner.setSelected(false);
            // The hint item, where there is one, stands for no choice.
            if (((SimpleSpinnerAdapter) spinner.getAdapter()).lastItemIsHintItem()) {
                spinner.setSelection(spinner.getAdapter().getCount());
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s. Selected: %s", super.toString(), spinner.getSelectedItem());
    }

    /**
     * Zero ids fall back to R.id.title and R.id.spinner. create inflates no layout, so
     * containerView must be non-null by then, as the DynamicView constructor rejects null.
     */
    public static class Builder extends ViewBuilder<DropDown> {
        private int titleTextView;
        private int spinner;
        private String title;
        private SimpleSpinnerAdapter spinnerAdapter;
        private Object defaultItem;
        private OnSpinnerItemSelectedListener spinnerItemSelectedListener;

        public Builder(Activity activity,
                       int position,
                       View rootView) {
            super(activity, position, rootView);
        }

        public Builder setTitleTextView(int titleTextView) {
            this.titleTextView = titleTextView;
            return this;
        }

        public Builder setSpinner(int spinner) {
            this.spinner = spinner;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSpinnerAdapter(SimpleSpinnerAdapter spinnerAdapter) {
            this.spinnerAdapter = spinnerAdapter;
            return this;
        }

        public Builder setDefaultItem(Object defaultItem) {
            this.defaultItem = defaultItem;
            return this;
        }

        public Builder setSpinnerItemSelectedListener(OnSpinnerItemSelectedListener spinnerItemSelectedListener) {
            this.spinnerItemSelectedListener = spinnerItemSelectedListener;
            return this;
        }

        @Override
        public DropDown create() {
            if (titleTextView == 0) {
                titleTextView = R.id.title;
            }

            if (spinner == 0) {
                spinner = R.id.spinner;
            }

            // spinnerAdapter is passed as it is, so leaving it unset makes the constructor throw.
            return new DropDown(this.activity, id, containerView, titleTextView, spinner, title, spinnerAdapter, defaultItem, spinnerItemSelectedListener);
        }
    }
}
