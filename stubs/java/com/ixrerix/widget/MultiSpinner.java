/*
 * Replacement for the MultiSpinner widget (com.ixrerix.widget), which no registry serves here: the
 * members that MultipleChoiceDropDown calls. A text view showing the chosen items; a tap opens a
 * multiple-choice list of the adapter's items, and OK reports the choice to the listener.
 */
package com.ixrerix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends TextView {

    public enum AllSelectedDisplayMode {
        UseDefaultText,
        DisplayAllItems
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private SpinnerAdapter adapter;
    private boolean[] selected = new boolean[0];
    private MultiSpinnerListener listener;
    private String defaultText = "";
    private AllSelectedDisplayMode allSelectedDisplayMode = AllSelectedDisplayMode.UseDefaultText;

    public MultiSpinner(Context context) {
        this(context, null);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> showChoices());
    }

    public void setDefaultText(String text) {
        defaultText = text;
        refreshText();
    }

    public void setAllSelectedDisplayMode(AllSelectedDisplayMode mode) {
        allSelectedDisplayMode = mode;
        refreshText();
    }

    public void setAdapter(SpinnerAdapter adapter, boolean selectAll, MultiSpinnerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        selected = new boolean[adapter.getCount()];
        java.util.Arrays.fill(selected, selectAll);
        refreshText();
    }

    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    public boolean[] getSelected() {
        return selected;
    }

    public void setSelected(boolean[] selected) {
        this.selected = selected.clone();
        refreshText();
    }

    private void showChoices() {
        if (adapter == null)
            return;
        final boolean[] choice = selected.clone();
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(adapter.getItem(i));
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, choice, (dialog, which, isChecked) -> choice[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    setSelected(choice);
                    if (listener != null)
                        listener.onItemsSelected(selected);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void refreshText() {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                chosen.add(String.valueOf(adapter.getItem(i)));
        boolean all = selected.length > 0 && chosen.size() == selected.length;
        if (chosen.isEmpty() || (all && allSelectedDisplayMode == AllSelectedDisplayMode.UseDefaultText))
            setText(defaultText);
        else
            setText(android.text.TextUtils.join(", ", chosen));
    }
}
