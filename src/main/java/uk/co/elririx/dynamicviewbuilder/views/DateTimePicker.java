/*
 * Shows a date or a time in a text view and opens a picker dialog when the trigger button is
 * clicked. The constructor finds both views inside the container, shows the starting value and
 * wires the button to startDateTimePicker. That method builds a DatePickerFragment, which shows a
 * DatePickerDialog or a TimePickerDialog according to the mode. The dialog callback stores the
 * picked moment through setValue, which refreshes the text, then reports it with the view's id to
 * the optional listener. The nested Builder fills in the default layout, view ids and Date mode
 * before constructing.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.DateTimePickerValueSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * Provides a date/time display and click trigger for the date/time picker dialogs.  Consists of a display view and a
 * trigger button.
 */
public class DateTimePicker
        extends DynamicView
        implements ActivityResultListener
{
    private static final String TAG = DateTimePicker.class.getSimpleName();

    private String getLogTAG()
    {
        return TAG;
    }

    /**
     * Chooses both the display format and which dialog is shown.
     */
    private DateTimePickerMode dateTimePickerMode;
    /** TextView where date/time is displayed. */
    private TextView dateTimeDisplayTextView;
    /** Button that triggers the show of the date/time picker dialog. */
    private ImageButton dateTimeTriggerButton;
    private DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener;
    /**
     * The last set or picked moment. Null means nothing is chosen and shows as "-".
     */
    private Date value;

    /**
     * Sets the value of this view.
     * @param value Date value to assign to this view.
     */
    public void setValue(Date value)
    {
        this.value = value;

        updateTextView();
    }

    public Date getValue()
    {
        return value;
    }

    /**
     * Formats value with the activity's locale-aware date or time format, and any mode other than
     * Time uses the date format.
     */
    public void updateTextView()
    {
        String text;

        if (value != null)
        {
            switch (dateTimePickerMode)
            {
                case Time:
                    text = DateFormat.getTimeFormat(activity).format(value);
                    break;
                case Date:
                default:
                    text = DateFormat.getDateFormat(activity).format(value);
                    break;
            }
        }
        else
        {
            text = "-";
        }

        dateTimeDisplayTextView.setText(text);
    }

    /**
     * Creates a new DateTimePicker bound to the display and trigger views inside the given containerView.
     */
    public DateTimePicker(final Activity activity,
                          int id,
                          View containerView,
                          int titleTextViewId,
                          int dateTimeDisplayTextViewId,
                          int dateTimeTriggerButtonId,
                          DateTimePickerMode dateTimePickerMode,
                          String title,
                          Date defaultValue,
                          DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener)
    {
        // The superclass constructor checks activity and container and sets the title before the
        // views below are looked up.
        super(activity, id, containerView, titleTextViewId, title);

        Log.v(getLogTAG(), "Constructing date/time picker dynamic view");

        this.dateTimePickerMode = dateTimePickerMode;

        dateTimeDisplayTextView = containerView.findViewById(dateTimeDisplayTextViewId);
        dateTimeTriggerButton = containerView.findViewById(dateTimeTriggerButtonId);
        this.dateTimePickerValueSelectedListener = dateTimePickerValueSelectedListener;

        // Both views are required, so a wrong id fails construction here rather than on first use.
        if (dateTimeDisplayTextView == null)
        {
            throw new IllegalArgumentException("dateTimeDisplayTextView must not be null");
        }
        if (dateTimeTriggerButton == null)
        {
            throw new IllegalArgumentException("dateTimeTriggerButton must not be null");
        }

        // This must come after the display view check, because setValue writes into that view at
        // once.
        setValue(defaultValue);

        dateTimeTriggerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDateTimePicker();
            }
        });
    }

    @Override
    public void onRemoved()
    {
        Log.v(getLogTAG(), "Removing");

        // Clears only the displayed text. value keeps its Date, so getValue still returns it and a
        // later updateTextView shows it again.
        dateTimeDisplayTextView.setText("");
    }

    @Override
    public void setVisibility(int visibility,
                              boolean retainValue)
    {
        super.setVisibility(visibility, retainValue);

        // When the value is not retained, only the text is blanked. value itself is kept, as in
        // onRemoved.
        if (!retainValue)
        {
            dateTimeDisplayTextView.setText("");
        }
    }

    @Override
    public String toString()
    {
        // Reports the displayed text, so after a clear it shows nothing even when value is still
        // set.
        return String.format("%s. Value: %s", super.toString(), dateTimeDisplayTextView.getText().toString());
    }

    /**
     * Both listeners are passed, and the fragment hands its dialog only the one that matches the
     * mode.
     */
    private void startDateTimePicker()
    {
        final String DIALOG_TAG = "DateTimePicker";

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(dateTimePickerMode, value,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year,
                                          int monthOfYear,
                                          int dayOfMonth)
                    {
                        // The dialog can fire after the activity has started finishing. The pick
                        // is then dropped rather than touching views and the listener.
                        if (activity.isFinishing())
                        {
                            return;
                        }

                        // The result is midnight of the picked day in the default time zone.
                        // monthOfYear is zero-based, as GregorianCalendar expects, so month 0 is
                        // January.
                        setValue(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());

                        if (dateTimePickerValueSelectedListener != null)
                        {
                            dateTimePickerValueSelectedListener.onValueSelected(id, value);
                        }
                        Log.v(getLogTAG(), String.format("Date picked: %s ", value));
                    }
                }, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay,
                                          int minute)
                    {
                        if (activity.isFinishing())
                        {
                            return;
                        }

                        // Only hour and minute matter. The date part is a fixed placeholder, so
                        // code that reads this Date should ignore its day.
                        setValue(new GregorianCalendar(1900, Calendar.FEBRUARY, 1, hourOfDay, minute).getTime());

                        if (dateTimePickerValueSelectedListener != null)
                        {
                            dateTimePickerValueSelectedListener.onValueSelected(id, value);
                        }
                        Log.v(getLogTAG(), String.format("Time picked: %s ", value));
                    }
                });

        // If the activity is finishing, the dialog is not shown and the fragment built above is
        // discarded.
        if (activity.isFinishing())
        {
            return;
        }

        // The framework FragmentManager is used, to match the android.app.DialogFragment base
        // class.
        datePickerFragment.show(activity.getFragmentManager(), DIALOG_TAG);
    }

    /**
     * Collects settings and fills in defaults in create: zero ids and a null mode fall back to the
     * library's view ids and Date mode. activity, id and containerView come from the ViewBuilder
     * base.
     */
    public static class Builder
            extends ViewBuilder<DateTimePicker>
    {
        /**
         * Resource ids, where 0 means unset and is replaced in create.
         */
        private int titleTextView;
        private int dateTimeDisplayTextView;
        private DateTimePickerMode dateTimePickerMode;
        private int dateTimeTriggerButton;
        private String title;
        private Date defaultValue;
        private DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener;

        public Builder(Activity activity,
                       int position,
                       View containerView)
        {
            super(activity, position, containerView);
        }

        public Builder setTitleTextView(int titleTextView)
        {
            this.titleTextView = titleTextView;
            return this;
        }

        public Builder setDateTimeDisplayTextView(int dateTimeDisplayTextView)
        {
            this.dateTimeDisplayTextView = dateTimeDisplayTextView;
            return this;
        }

        public Builder setDateTimePickerMode(DateTimePickerMode dateTimePickerMode)
        {
            this.dateTimePickerMode = dateTimePickerMode;
            return this;
        }

        public Builder setDateTimeTriggerButton(int dateTimeTriggerButton)
        {
            this.dateTimeTriggerButton = dateTimeTriggerButton;
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setDefaultValue(Date defaultValue)
        {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder setDateTimePickerValueSelectedListener(DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener)
        {
            this.dateTimePickerValueSelectedListener = dateTimePickerValueSelectedListener;
            return this;
        }

        @Override
        public DateTimePicker create()
        {
            if (containerView == null)
            {
                // Without a supplied container, the default datetime layout is inflated with no
                // parent, so it is not yet attached to any view hierarchy.
                containerView = LayoutInflater.from(activity).inflate(R.layout.datetime, null);
            }

            if (titleTextView == 0)
            {
                titleTextView = R.id.title;
            }

            if (dateTimeDisplayTextView == 0)
            {
                dateTimeDisplayTextView = R.id.dateTime;
            }

            if (dateTimePickerMode == null)
            {
                dateTimePickerMode = DateTimePickerMode.Date;
            }

            if (dateTimeTriggerButton == 0)
            {
                dateTimeTriggerButton = R.id.dateTimeTriggerButton;
            }

            // title, defaultValue and the listener may still be null here. A null defaultValue
            // shows as "-", and a null listener means picks are only stored.
            return new DateTimePicker(this.activity, id, containerView, titleTextView,
                    dateTimeDisplayTextView, dateTimeTriggerButton,
                    dateTimePickerMode, title, defaultValue, dateTimePickerValueSelectedListener);
        }
    }

    /**
     * Selects the date or the time formatting, and the matching dialog.
     */
    public enum DateTimePickerMode
    {
        Date,
        Time
    }

    /**
     * The mode and date are kept in the arguments, so a recreated fragment shows the same picker;
     * the listeners are plain fields and are not restored.
     */
    public static class DatePickerFragment
            extends DialogFragment
    {
        /**
         * Argument keys for the mode and the current date.
         */
        private static final String MODE = "mode", DATE = "date";
        private DateTimePickerMode dateTimePickerMode;
        private DatePickerDialog.OnDateSetListener onDateSetListener;
        private TimePickerDialog.OnTimeSetListener onTimeSetListener;
        private Date date;

        /**
         * A static factory puts the mode and date into the arguments Bundle, which the framework
         * keeps across recreation. Both Date and the enum are Serializable.
         */
        public static DatePickerFragment newInstance(DateTimePickerMode dateTimePickerMode,
                                                     Date date,
                                                     DatePickerDialog.OnDateSetListener onDateSetListener,
                                                     TimePickerDialog.OnTimeSetListener onTimeSetListener)
        {
            DatePickerFragment datePickerFragment = new DatePickerFragment();

            datePickerFragment.onDateSetListener = onDateSetListener;
            datePickerFragment.onTimeSetListener = onTimeSetListener;
            Bundle arguments = new Bundle();
            arguments.putSerializable(MODE, dateTimePickerMode);
            arguments.putSerializable(DATE, date);
            datePickerFragment.setArguments(arguments);

            return datePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Read from the arguments rather than from fields set in newInstance, so a recreated
            // fragment still has them.
            dateTimePickerMode = (DateTimePickerMode) getArguments().getSerializable(MODE);
            date = (Date) getArguments().getSerializable(DATE);
            Calendar calendar = Calendar.getInstance();

            // With no current value, the dialog opens at the present moment.
            calendar.setTime(date == null ? new Date() : date);

            switch (dateTimePickerMode)
            {
                case Time:
                    // The final true forces a 24-hour clock whatever the locale.
                    return new TimePickerDialog(getActivity(), onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE), true);
                case Date:
                default:
                    // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes
                    // straight through.
                    return new DatePickerDialog(getActivity(), onDateSetListener, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

}
