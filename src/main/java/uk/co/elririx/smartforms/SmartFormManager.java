/*
 * Shows a smart form in a dialog, collects the answers and hands them to a delegate as a JSON
 * payload keyed by question Reference. captureFormData builds one widget per question through
 * DynamicViewBuilder and uses the question's array index as that widget's request code. The three
 * listener fields use that index to find the question and record its answer in m_answers. Answers
 * to questions with DaysRetention above zero are saved per operator to a JSON file and prefill
 * later captures until they expire. On confirmation the delegate receives a
 * SmartFormManagerDelegateResult, which mapResultToObject can turn into an annotated object
 * through reflection.
 */
package uk.co.elririx.smartforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elririx.dynamicviewbuilder.DynamicViewBuilder;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.DateTimePickerValueSelectedListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.TextChangedWatcher;
import uk.co.elririx.dynamicviewbuilder.views.DateTimePicker;
import uk.co.elririx.dynamicviewbuilder.views.DropDown;
import uk.co.elririx.dynamicviewbuilder.views.Input;
import uk.co.elririx.smartforms.annotations.SmartFormClass;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smartforms.objects.Convert;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smartforms.objects.ReflectionManager;
import uk.co.elririx.smartforms.objects.SmartForm;
import uk.co.elririx.smartforms.objects.SmartFormQuestion;
import uk.co.elririx.smartforms.objects.SmartFormQuestionOption;

public class SmartFormManager
{
    private String TAG = "SmartForms.SmartFormManager";

    /**
     * Format of date answers in m_answers and the payload; the retention prefill and
     * mapResultToObject parse dates back with it.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Date format the gson field uses for Date fields, such as ValidTo in the retention file.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Compared with SmartFormQuestion.Type; in captureFormData a question of any other type gets
     * no widget.
     */
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_DROPDOWN = 2;
    public static final int TYPE_DATEPICKER = 3;

    private Activity activity;
    /**
     * Form being captured; the listeners, validateAnswers and saveRetentionContainer read its
     * Questions by index or by Reference.
     */
    private SmartForm m_currentForm;

    /**
     * Recreated on every captureFormData call; onActivityResult forwards to whichever builder is
     * current.
     */
    private DynamicViewBuilder m_dynamicViewBuilder;
    private LinearLayout m_dynamicQuestionContainer;
    private SmartFormManagerDelegate m_delegate;
    private int m_requestcode = 0;
    /**
     * Non-null while a capture dialog exists; dismiss and captureFormData reset it.
     */
    private AlertDialog m_alertDialog = null;
    /**
     * Answers of the current capture, keyed by question Reference; inputs and dates store Strings
     * and drop-downs the selected option's Id.
     */
    private Map<String,Object> m_answers = new HashMap<String,Object>();

    /**
     * Passes activity results on to the dynamic view builder
     *
     * @param requestCode request code of the intent
     * @param resultCode result of the intent
     * @param data Intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only valid after captureFormData has created the builder; the activity must forward its
        // results here for widgets that start other activities.
        m_dynamicViewBuilder.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Told once a capture ends: confirmed, cancelled, or started with a null form.
     */
    public interface SmartFormManagerDelegate
    {
        public void SmartFormCaptureComplete(SmartFormManagerDelegateResult result);
    }

    public void dismiss()
    {
        // Can be called more than once: a null dialog is skipped and the field ends null either
        // way.
        if(m_alertDialog != null)
        {
            m_alertDialog.dismiss();
        }
        m_alertDialog = null;
    }
    /**
     * True only while the dialog from the latest capture is on screen.
     */
    public boolean isCapturing()
    {
        return m_alertDialog != null && m_alertDialog.isShowing();
    }

    private SmartFormManager()
    {}
    /**
     * requestcode is handed to each DynamicViewBuilder; activity supplies the layouts, resources
     * and dialogs.
     */
    public SmartFormManager(Activity activity, SmartFormManagerDelegate delegate, int requestcode)
    {
        this();
        this.activity = activity;
        m_delegate = delegate;
        m_requestcode = requestcode;
    }

    /**
     * On confirm AnswerPayload holds the JSON answers; on cancel Cancelled is true and
     * AnswerPayload stays null.
     */
    public static class SmartFormManagerDelegateResult
    {
        public SmartFormManagerDelegateResult(SmartForm smartForm)
        {
            SmartForm = smartForm;
        }
        public SmartForm SmartForm;
        public boolean Cancelled = false;
        public String AnswerPayload;
    }

    private void raiseSmartFormCaptureComplete(SmartFormManagerDelegateResult result)
    {
        // With no delegate the result is dropped.
        if(m_delegate != null)
        {
            m_delegate.SmartFormCaptureComplete(result);
        }
    }

    /**
     * Starts a new capture and replaces any open one: it loads and prunes the operator's retained
     * values, builds widgets prefilled from them or from defaults, shows the dialog and then
     * rewires its buttons. The container loaded here is the one saved on confirm.
     */
    public void captureFormData(final Operator operator, final SmartForm smartForm)
    {
        if(m_alertDialog != null)
        {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }

        // Cleared so the payload holds only answers recorded since this capture began.
        m_answers.clear();

        if(smartForm == null)
        {
            // A null form ends the capture at once with a null result, not a cancelled one.
            raiseSmartFormCaptureComplete(null);
            return;
        }

        final SmartFormRetentionContainer container = getRetentionContainer(operator);
        // Expired values are dropped before prefill; they leave the file only when a later confirm
        // saves the container.
        container.removeExpiredValues();

        m_currentForm = smartForm;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_smartform, null);
        ((TextView)layout.findViewById(R.id.smartform_description)).setText(smartForm.Description);

        m_dynamicQuestionContainer = layout.findViewById(R.id.dynamic_question_container);
        // The index i below becomes each widget's request code, and the listeners use it to index
        // smartForm.Questions, so widget ids and question order must stay aligned.
        m_dynamicViewBuilder = new DynamicViewBuilder(activity, m_requestcode, false);

        for (int i = 0; i < smartForm.Questions.length; i++)
        {
            try
            {
                SmartFormQuestion question = smartForm.Questions[i];
                SmartFormRetention retention = null;
                // Retained values are looked up only for questions that keep their answers.
                if(question.DaysRetention > 0)
                {
                    retention = container.getRetainedValueForQuestion(question);
                }

                if (question.Type == TYPE_INPUT)
                {
                    Input input = new Input.Builder(activity, i, inflater.inflate(R.layout.layout_smartform_input, null))
                            .setTitle(question.getDisplayName())
                            .setScannable(question.Scannable)
                            .setPrompt(question.Description)
                            .setTextChangedWatcher(textChangedWatcher)
                            .setInputType(question.InputType)
                            .create();

                    if (retention != null && retention.Value != null)
                    {
                        input.setText(retention.Value.toString());
                    }
                    m_dynamicViewBuilder.addItem(input);
                }
                else if (question.Type == TYPE_DROPDOWN && question.Options != null && question.Options.length > 0)
                {
                    List<HashMap<String, Object>> spinnerItems = new ArrayList<HashMap<String, Object>>();
                    for (SmartFormQuestionOption option : question.Options)
                    {
                        // Each spinner item carries the option's Id and Name.
                        HashMap<String, Object> map = SimpleSpinnerAdapter.createMap(option.Id, option.Name);
                        spinnerItems.add(map);
                    }

                    // The retained dropdown value is an option Id, parsed here as a number; the
                    // drop-down selects the option with that Id. Unparsable values fall back to
                    // Id 0.
                    int defaultSelection = 0;
                    try
                    {
                        if (retention != null && retention.Value != null)
                        {
                            defaultSelection = (int) Double.parseDouble(retention.Value.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    DropDown dropDown = new DropDown.Builder(activity, i, inflater.inflate(R.layout.layout_smartform_dropdown, null))
                            .setTitle(question.getDisplayName())
                            .setSpinnerAdapter(new SimpleSpinnerAdapter.Builder(activity, spinnerItems).create())
                            .setSpinnerItemSelectedListener(onSpinnerItemSelectedListener)
                            .setDefaultItem(defaultSelection)
                            .create();

                    m_dynamicViewBuilder.addItem(dropDown);
                }
                else if(question.Type == TYPE_DATEPICKER)
                {
                    // Defaults to today unless a retained date is available
                    Date date = new Date();

                    if(retention != null && retention.Value != null)
                    {
                        try
                        {
                            // DATE_FORMAT is how the date listener stores answers. On a parse
                            // failure the date stays today.
                            date = new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(retention.Value.toString());
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }

                    // Seeding the answer through the listener means an untouched picker still puts
                    // its shown date, today or the retained one, into the payload.
                    dateTimePickerValueSelectedListener.onValueSelected(i, date);
                    m_dynamicViewBuilder.addItem(new DateTimePicker.Builder(activity, i, inflater.inflate(R.layout.layout_smartform_datetime, null))
                            .setTitle(question.getDisplayName())
                            .setDateTimeTriggerButton(R.id.dateTimeTriggerButton)
                            .setDateTimePickerValueSelectedListener(dateTimePickerValueSelectedListener)
                            .setDefaultValue(date)
                            .create()
                    );
                }
            }
            catch (Exception e)
            {
                // A failing question is logged and skipped, so the rest of the form still renders.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        m_dynamicViewBuilder.renderView(m_dynamicQuestionContainer);

        // The empty listeners only make the buttons appear. The real handlers are attached after
        // show(), because a listener given to the builder would dismiss the dialog on every click,
        // and validation and confirmation must be able to keep it open.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setView(layout)
                .setTitle(smartForm.Name)
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(R.string.action_OK).toString(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                })
                .setNeutralButton(activity.getResources().getText(R.string.action_clear).toString(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        // The Cancel button exists only for forms marked Cancellable.
        if (smartForm.Cancellable)
        {
            dialogBuilder.setNegativeButton(activity.getResources().getText(R.string.action_cancel).toString(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                { }
            });
        }

        m_alertDialog = dialogBuilder.create();
        m_alertDialog.show();

        // Clear: after a confirmation, deletes the operator's retention file and restarts the
        // capture, which rebuilds the dialog with no prefilled values. The restart sits in
        // finally, so it runs even if the delete fails.
        m_alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MessageBoxCallback callback = new MessageBoxCallback()
                {
                    public void execute(boolean value)
                    {
                        if(value)
                        {
                            try
                            {
                                File jsonFile = getRetentionValuesPath(operator);
                                if(jsonFile.exists())
                                {
                                    jsonFile.delete();
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            finally
                            {
                                captureFormData(operator, smartForm);
                            }
                        }
                    }
                };

                showMessageBox(activity.getResources().getString(R.string.smartFormClearConfirm), callback, callback);
            }
        });

        // OK: validation errors keep the dialog open with messages on the failing inputs.
        // Otherwise, after a confirmation, the payload is built and the retained values are saved
        // before the delegate is told, and then the dialog closes.
        m_alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(validateAnswers()) {
                    MessageBoxCallback callback = new MessageBoxCallback()
                    {
                        public void execute(boolean value)
                        {
                            if(value)
                            {
                                SmartFormManagerDelegateResult result = new SmartFormManagerDelegateResult(smartForm);

                                Gson gson = new GsonBuilder()
                                        .serializeNulls()
                                        .create();

                                // serializeNulls writes an answer whose value is null as JSON null
                                // instead of dropping its key.
                                result.AnswerPayload = gson.toJson(m_answers);
                                saveRetentionContainer(container, operator);
                                raiseSmartFormCaptureComplete(result);
                                dismiss();
                            }
                        }
                    };

                    showMessageBox(activity.getResources().getString(R.string.completeSmartFormConfirm), callback, callback);
                }
            }
        });

        if (smartForm.Cancellable)
        {
            // Cancel tells the delegate without saving retained values or building a payload.
            m_alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    SmartFormManagerDelegateResult result = new SmartFormManagerDelegateResult(smartForm);
                    result.Cancelled = true;
                    raiseSmartFormCaptureComplete(result);
                    dismiss();
                }
            });
        }
    }

    /**
     * Returns false when no form is loaded and true when validation is off. Otherwise each input
     * question with validation must match its pattern against the whole answer, and a missing
     * answer is tested as an empty string. For example, the pattern \d{3} passes "123" but fails
     * "1234" and an unanswered field. Every failing input gets its own message, so all errors show
     * at once.
     */
    private boolean validateAnswers()
    {
        if(m_currentForm == null)
        {
            return false;
        }
        if(!m_currentForm.EnableValidation)
        {
            return true;
        }

        int errorCounter = 0;
        for(int i = 0; i < m_currentForm.Questions.length; i++)
        {
            SmartFormQuestion question = m_currentForm.Questions[i];

            if(question.Type == TYPE_INPUT && question.hasValidation())
            {
                String value = m_answers.containsKey(question.Reference) ? m_answers.get(question.Reference).toString() : "";

                if(!Pattern.matches(question.Validation, value))
                {
                    errorCounter += 1;
                    Input view = (Input) m_dynamicViewBuilder.getItem(i);
                    view.setError(String.format("%s\r\n%s", activity.getResources().getText(R.string.error).toString(), question.Description));
                }
            }
        }

        return errorCounter == 0;
    }

    private File getRetentionValuesPath(Operator operator)
    {
        // One retention file per operator, named from its Reference inside its saveRootPath and
        // shared by every form that operator fills.
        return new File(operator.saveRootPath, String.format("%s-smartform.json", operator.Reference));
    }

    /**
     * Returns an empty container when the file is missing, unreadable or does not parse, so
     * callers never get null.
     */
    private SmartFormRetentionContainer getRetentionContainer(Operator operator)
    {
        SmartFormRetentionContainer container = null;
        try
        {
            File jsonFile = getRetentionValuesPath(operator);
            if(jsonFile.exists())
            {
                StringBuilder text = new StringBuilder();
                BufferedReader br = null;

                try
                {
                    br = new BufferedReader(new FileReader(jsonFile));

                    String line;
                    // Lines are joined without separators; whitespace between JSON tokens does not
                    // affect parsing.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                }
                finally
                {
                    if (br != null)
                    {
                        br.close();
                    }
                }

                // Uses the gson field, whose date format matches how ValidTo was written.
                container = gson.fromJson(text.toString(), SmartFormRetentionContainer.class);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

        return container == null ? new SmartFormRetentionContainer() : container;
    }

    /**
     * Merges this capture's retained answers into the container and rewrites the whole file.
     * Without a form or with no answers it returns early and leaves the file untouched. Write
     * failures are only logged.
     */
    private void saveRetentionContainer(SmartFormRetentionContainer container, Operator operator)
    {
        if(m_currentForm == null)
        {
            return;
        }
        if(m_answers.isEmpty())
        {
            return;
        }

        for(SmartFormQuestion question : m_currentForm.Questions)
        {
            // Only questions with DaysRetention above zero that have an answer are merged.
            if(question.DaysRetention > 0 && m_answers.containsKey(question.Reference))
            {
                container.setRetainedValueForQuestion(question, m_answers.get(question.Reference));
            }
        }

        try
        {
            File jsonFile = getRetentionValuesPath(operator);
            FileOutputStream stream = new FileOutputStream(jsonFile);
            try
            {
                stream.write(gson.toJson(container).getBytes());
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Serialized as the retention file; Values is null until something is set, and each method
     * here handles that.
     */
    public static class SmartFormRetentionContainer
    {
        public SmartFormRetention[] Values;
        /**
         * Matches Reference case-insensitively and returns the first hit, or null.
         */
        public SmartFormRetention getRetainedValueForQuestion(SmartFormQuestion question)
        {
            if(Values != null)
            {
                for(SmartFormRetention retention : Values)
                {
                    if(retention.Reference.equalsIgnoreCase(question.Reference))
                    {
                        return retention;
                    }
                }
            }
            return null;
        }
        /**
         * Adds or updates an entry, and in both cases sets ValidTo to the start of today plus
         * DaysRetention days. For example, DaysRetention 2 saved on day D at 15:00 gives ValidTo
         * 00:00 on day D+2. DaysRetention 0 stores nothing.
         */
        public void setRetainedValueForQuestion(SmartFormQuestion question, Object value)
        {
            if(question.DaysRetention == 0)
            {
                return;
            }

            SmartFormRetention retention = getRetainedValueForQuestion(question);
            if(retention == null)
            {
                SmartFormRetention newretention = new SmartFormRetention();
                newretention.Reference = question.Reference;
                newretention.Value = value;
                newretention.ValidTo = new DateTime().withTimeAtStartOfDay().plusDays(question.DaysRetention).toDate();

                // Values is an array, so adding copies it into a list and back.
                List<SmartFormRetention> list = new ArrayList<SmartFormRetention>();
                if(Values != null)
                {
                    for(SmartFormRetention r : Values)
                    {
                        list.add(r);
                    }
                }
                list.add(newretention);
                Values = list.toArray(new SmartFormRetention[0]);
            }
            else
            {
                retention.Value = value;
                retention.ValidTo = new DateTime().withTimeAtStartOfDay().plusDays(question.DaysRetention).toDate();
            }
        }

        /**
         * Keeps only the entries whose ValidTo is not yet past; if all have expired, Values
         * becomes an empty array, not null.
         */
        public void removeExpiredValues()
        {
            if(Values == null)
            {
                return;
            }

            List<SmartFormRetention> list = new ArrayList<SmartFormRetention>();
            for(SmartFormRetention r : Values)
            {
                if(!r.hasExpired())
                {
                    list.add(r);
                }
            }

            Values = list.toArray(new SmartFormRetention[0]);
        }

        public void removeAll()
        {
            // Leaves an empty array rather than null.
            Values = new SmartFormRetention[0];
        }
    }

    public static class SmartFormRetention
    {
        public String Reference;
        public Date ValidTo;
        public Object Value;

        /**
         * Expired once ValidTo is strictly before the current instant, so in the example above the
         * value still prefills for all of day D+1.
         */
        public boolean hasExpired()
        {
            return (new DateTime(ValidTo).isBeforeNow());
        }
    }

    /**
     * Records every text change, so the stored answer is the input's current text.
     */
    private final TextChangedWatcher textChangedWatcher= new TextChangedWatcher()
    {
        public void afterTextChanged(int requestcode, Editable s)
        {
            addAnswerToHash(requestcode, s.toString());
        }
    };

    private final OnSpinnerItemSelectedListener onSpinnerItemSelectedListener = new OnSpinnerItemSelectedListener()
    {
        @Override
        public void onItemSelected(int requestcode, AdapterView<?> parent, View view, int position, long id)
        {
            // Stores the option's Id, not its position; mapResultToObject finds the option by it.
            addAnswerToHash(requestcode, m_currentForm.Questions[requestcode].Options[position].Id);
        }
    };

    private final DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener = new DateTimePickerValueSelectedListener()
    {
        @Override
        public void onValueSelected(int requestcode, Date value)
        {
            // The time of day is dropped: a value at 14:30 on some day is stored as that day's
            // yyyy-MM-dd string.
            String result = new DateTime(value).toString(SmartFormManager.DATE_FORMAT);
            addAnswerToHash(requestcode, result);
        }
    };

    /**
     * requestcode is the question's index in the current form. An earlier answer with the same
     * Reference is replaced, so each question has at most one answer.
     */
    private void addAnswerToHash(int requestcode, Object value)
    {
        SmartFormQuestion question = m_currentForm.Questions[requestcode];

        if(question != null)
        {
            if(m_answers.containsKey(question.Reference))
            {
                m_answers.remove(question.Reference);
            }
            m_answers.put(question.Reference, value);

            Log.v(TAG, String.format("%s = %s", question.Name, value));
        }
    }

    public interface MessageBoxCallback
    {
        void execute(boolean value);
    }
    /**
     * Shows a prompt that only its buttons can close. With a noCallback the buttons read yes and
     * no, and yesCallback gets true or noCallback gets false; with neither callback a single OK
     * just closes. Callers here pass one callback for both and branch on the flag.
     */
    public AlertDialog showMessageBox(String messageText, final MessageBoxCallback yesCallback, final MessageBoxCallback noCallback)
    {
        AlertDialog.Builder dialogue = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getText(R.string.app_name).toString())
                .setMessage(messageText)
                .setCancelable(false);

        if(yesCallback != null || noCallback != null)
        {
            int okTextId = R.string.action_yes;
            if (noCallback == null)
            {
                okTextId = R.string.action_OK;
            }

            dialogue.setPositiveButton(activity.getResources().getText(okTextId).toString(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    yesCallback.execute(true);
                }
            });
            if (noCallback != null)
            {
                dialogue.setNegativeButton(activity.getResources().getText(R.string.action_no).toString(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        noCallback.execute(false);
                    }
                });
            }
        }
        else
        {
            dialogue.setPositiveButton(activity.getResources().getText(R.string.action_OK).toString(), null);
        }

        AlertDialog dialog = dialogue.create();
        dialog.show();

        return dialog;
    }

    // Configures GSON for Date fields
    private Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().setDateFormat(SmartFormManager.DATE_TIME_FORMAT).create();

    /**
     * Fills an object from a confirmed result. instanceClazz is used as the target object itself.
     * When it is null, the annotated classes are scanned for one whose SmartFormClass value, as a
     * UUID, equals the form's Reference, and a new instance of it is made. Returns null when
     * nothing matches.
     */
    public Object mapResultToObject(Context context, Object instanceClazz, SmartFormManagerDelegateResult result) throws Exception
    {
        ReflectionManager reflectionManager = new ReflectionManager();
        JSONObject payload = new JSONObject(result.AnswerPayload);

        Object objectInstance = instanceClazz;
        if(objectInstance == null)
        {
            for(Class clazz : reflectionManager.getClasses(context, SmartFormClass.class))
            {
                SmartFormClass annotation = (SmartFormClass)clazz.getAnnotation(SmartFormClass.class);
                UUID packagedUuid = UUID.fromString(annotation.value());
                UUID resultUuid = UUID.fromString(result.SmartForm.Reference);

                if(packagedUuid.equals(resultUuid))
                {
                    objectInstance = clazz.newInstance();
                }
            }
        }

        if(objectInstance == null)
        {
            return null;
        }

        // Each SmartFormField value serves both as the question's UUID and as the payload key, so
        // it must equal the stored Reference string exactly for the payload lookup.
        for(Field field : reflectionManager.getFields(objectInstance.getClass(), SmartFormField.class))
        {
            SmartFormField annotation = field.getAnnotation(SmartFormField.class);
            String reference = annotation.value();
            try
            {
                SmartFormQuestion question = result.SmartForm.getSmartFormQuestion(UUID.fromString(reference));
                if(question != null)
                {
                    // Inputs are converted from the raw stored value, drop-downs map the stored Id
                    // to the option's Name, and any other type is parsed as a DATE_FORMAT date.
                    if (question.Type == TYPE_INPUT)
                    {
                        Object value = payload.get(reference);
                        field.set(objectInstance, Convert.changeType(value, field.getType()));
                    }
                    else if (question.Type == TYPE_DROPDOWN)
                    {
                        int id = payload.getInt(reference);
                        // The stored value is the chosen option's Id, not its position.
                        for (SmartFormQuestionOption option : question.Options)
                        {
                            if (option.Id == id)
                            {
                                field.set(objectInstance, Convert.changeType(option.Name, field.getType()));
                            }
                        }
                    }
                    else
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat(SmartFormManager.DATE_FORMAT, Locale.UK);
                        String svalue = payload.getString(reference);
                        Date dvalue = formatter.parse(svalue);
                        field.set(objectInstance, Convert.changeType(dvalue, field.getType()));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return objectInstance;
    }

}
