package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnFocusChangeListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.TextChangedWatcher;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * A text field built inside a container view. It can show an optional button that starts a barcode
 * scan, and the scanned text becomes the field's value.
 */
public class Input extends DynamicView implements ActivityResultListener {
 
    private final static String TAG = Input.class.getSimpleName();
    private String getLogTAG() { return TAG; }

    private EditText editText;                  // The EditText object containing the input
    private ImageButton scanButton;             // Button to launch barcode reader if setScannable is called

    /**
     * Constructor
     *
     * @param activity              The activity
     * @param id                    Id of the dynamic input
     * @param containerView         View into which this view's layout is inflated
     * @param titleTextView         TextView resource Id for the input's title
     * @param editText              EditText resource Id for the input
     * @param inputType             Input type, for example, text or number
     * @param singleLine            true if input is to contain the input within a single line, false for a scrollable input space
     * @param scanButton            Resource Id of the scan button
     * @param scannable             true if the scan button should be shown
     * @param title                 Title of the input
     * @param prompt                Text for the input's edittext object to display as a prompt to the user (as the native editText.setHint())
     * @param defaultValue          Default value
     * @param textChangedWatcher    The implementation of the TextChangedWatcher interface that this builder should use
     * @param onFocusChangeListener The implementation of the OnFocusChangeListener interface that this builder should use
     */
    public Input(final Activity activity, int id, View containerView, int titleTextView, int editText, final int inputType, final boolean singleLine, int scanButton, final boolean scannable, String title,
                 String prompt, String defaultValue, final TextChangedWatcher textChangedWatcher,
                 OnFocusChangeListener onFocusChangeListener) {
        super(activity, id, containerView, titleTextView, title);

        Log.v(getLogTAG(), "Constructing input dynamic view");
        // Both views are looked up inside containerView, not in the activity. The ids must
        // therefore name children of that container.
        this.editText = containerView.findViewById(editText);
        this.scanButton = containerView.findViewById(scanButton);
        // A missing EditText or scan button fails here at construction rather than later on first
        // use. This is why every layout used with Input must contain a scan button, even when it
        // stays hidden.
        if (this.editText == null) {
            throw new IllegalArgumentException("editText must not be null");
        }
        if (this.scanButton == null) {
            throw new IllegalArgumentException("scanButton must not be null");
        }

        // The scan button is hidden with GONE when not scannable, so it takes no layout space. The
        // same view still gets its click listener below.
        setScanButtonVisibility(scannable);
        setInputType(inputType);
        setSingleLine(singleLine);
        // The default value is set before any text watcher is attached. Supplying it therefore
        // raises no text change callbacks.
        setText(defaultValue);
        setPrompt(prompt);

        // Text callbacks are passed on with this input's id added, so one watcher can serve many
        // inputs and still tell them apart.
        if (textChangedWatcher != null) {
            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    textChangedWatcher.beforeTextChanged(id, s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    textChangedWatcher.onTextChanged(id, s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    textChangedWatcher.afterTextChanged(id, s);
                }
            });
        }

        if (onFocusChangeListener != null) {
            // Setting this replaces any focus listener already on the EditText. Each platform
            // focus event is passed on with this input's id.
            this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusChangeListener.onFocusChange(id, v, hasFocus);
                }
            });
        }

        // A click only requests a scan. The result arrives later through onActivityResult, which
        // must be routed back to this object.
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBarcodeScan();
            }
        });
    }

    /**
     * Set the type of data which can be input into the EditText object
     *
     * @param inputType Input type value, for example, InputType.TYPE_CLASS_TEXT
     */
    private void setInputType(int inputType) {
        // setRawInputType changes the input type without changing the key listener that
        // setInputType would also replace.
        editText.setRawInputType(inputType);
    }

    /**
     * Set whether the EditText object is allowed to extend over a number of lines
     *
     * @param singleLine true if the EditText object should be single line, false otherwise
     */
    private void setSingleLine(boolean singleLine) {
        // This is applied after the input type, which matters because setSingleLine also changes
        // the EditText's input type flags.
        editText.setSingleLine(singleLine);
    }

    /**
     * Set the EditText's value
     *
     * @param text Value to set
     */
    public void setText(String text) {
        // This is called from the constructor, from onRemoved and from setVisibility. Every call
        // notifies any attached TextChangedWatcher.
        editText.setText(text);
    }

    /**
     * Get the EditText's value
     *
     * @return The value
     */
    public String getText() {
        // This never returns null. An empty field gives "".
        return editText.getText().toString();
    }

    /**
     * Set the EditText's prompt to the user
     *
     * @param prompt Prompt
     */
    public void setPrompt(String prompt) {
        editText.setHint(prompt);
    }

    /**
     * Set an error message on the EditText object
     *
     * @param error Error text to display
     */
    public void setError(String error) {
        editText.setError(error);
    }

    /**
     * Set the visibility of the barcode scanner button
     *
     * @param scannable Set to true if the button should be visible
     */
    public void setScanButtonVisibility(boolean scannable) {
        this.scanButton.setVisibility(scannable ? View.VISIBLE : View.GONE);
    }

    /**
     * Perform required operations if the object is removed
     */
    @Override
    public void onRemoved() {
        Log.v(getLogTAG(),"Removing");
        // Clearing the text also fires the text watcher, so listeners see the field become empty
        // when it is removed.
        setText("");
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);
        // When the value is not retained, the field is cleared on every visibility change,
        // whatever the new visibility is.
        if (!retainValue) setText("");
    }
    
    @Override
    public String toString() {
        // The current field value is included in the string, so it appears wherever this object is
        // logged.
        return String.format("%s. Value: %s", super.toString(), editText.getText().toString());
    }

    /**
     * Handle barcode scanner result
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param intentData  Callback data, containing scan result
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intentData) {
        Log.v(getLogTAG(), String.format("Handling barcode scan result %d", resultCode));
        
        if (resultCode == Activity.RESULT_OK) {
            // The fixed IntentIntegrator.REQUEST_CODE is passed in place of the requestCode
            // argument, so parsing does not depend on the code the caller received. Cancelled or
            // failed scans, meaning anything other than RESULT_OK, leave the field unchanged.
            IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intentData);
            if (result != null) {
                String contents = result.getContents();
                Log.v(getLogTAG(), String.format("Scan result %s (%s)", contents, result.getFormatName()));

                // The scanned text replaces the whole field value and fires any text watcher.
                editText.setText(contents);

                // The cursor is moved to the end of the scanned text so that further typing
                // appends to it. This step is skipped when the scan returned an empty string.
                if (contents.length() > 0) {
                    editText.setSelection(editText.length());
                }
            }
            else {
                Log.e(getLogTAG(), "Scan result null, can't handle");
            }
        }
        // This always reports the result as handled, whatever the result code and whether or not
        // parsing succeeded.
        return true;
    }

    /**
     * Start the scanner intent, handling the result via onActivityResult
     */
    private void startBarcodeScan() {
        Log.v(getLogTAG(), "Creating barcode scan intent");
        // Without a listener nothing can start the intent, so the click is only logged and has no
        // visible effect.
        if (startIntentListener == null) {
            Log.w(getLogTAG(), "startIntentListener null, unable to issue intent");
            return;
        }
        
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // The intent is built here but launched by the listener. That listener decides how the
        // result is delivered back to onActivityResult.
        Intent intent = integrator.createScanIntent();
        startIntentListener.onIntentCreated(id, intent);
    }

    /**
     * Builds an Input object from the parameters previously set
     */
    public static class Builder extends ViewBuilder<Input> {

        private int titleTextView;
        private int editText;
        private int scanButton;
        private int inputType;
        /**
         * Inputs are single line unless the builder is told otherwise.
         */
        private boolean singleLine = true;
        private String title;
        private String prompt;
        private boolean scannable;
        private String defaultValue;
        private TextChangedWatcher textChangedWatcher;
        private OnFocusChangeListener onFocusChangeListener;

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
         * Set the resource Id for the EditText object containing the input
         *
         * @param editText Resource Id
         * @return Self
         */
        public Builder setEditText(int editText) {
            this.editText = editText;
            return this;
        }

        /**
         * Set the input type this view may contain
         *
         * @param inputType Type of data this view will accept, for example, InputType.TYPE_CLASS_NUMBER
         * @return Self
         */
        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        /**
         * Set whether the input is to be single or multi line
         *
         * @param singleLine True if the input is to be a single line, false for multi line
         * @return Self
         */
        public Builder setSingleLine(Boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

        /**
         * Set the resource Id for the button that should start the barcode scan
         *
         * @param scanButton Resource Id of the button
         * @return Self
         */
        public Builder setScanButton(int scanButton) {
            this.scanButton = scanButton;
            return this;
        }

        /**
         * Set whether the input is scannable (i.e. has a readable barcode associated with it)
         *
         * @param scannable true if the scan button should be shown (allowing the field to be scanned)
         * @return Self
         */
        public Builder setScannable(boolean scannable) {
            this.scannable = scannable;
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
         * Set the EditText's prompt to display as a prompt to the user (as the native editText.setHint())
         *
         * @param prompt EditText's prompt to the user
         * @return Self
         */
        public Builder setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        /**
         * Set the input's default text
         *
         * @param defaultValue Default value for the input
         * @return Self
         */
        public Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Set a listener which will be notified when the input's value alters
         *
         * @param textChangedWatcher TextChangedWatcher which will be notified on the events
         * @return Self
         */
        public Builder setTextChangedWatcher(TextChangedWatcher textChangedWatcher) {
            this.textChangedWatcher = textChangedWatcher;
            return this;
        }

        /**
         * Set a listener which will be notified when the input's focus state changes
         *
         * @param onFocusChangeListener OnFocusChangeListener which will be notified
         * @return Self
         */
        public Builder setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
            this.onFocusChangeListener = onFocusChangeListener;
            return this;
        }

        /**
         * Resolve any missing properties to default values and create the Input
         *
         * @return The created Input
         */
        @Override
        public Input create() {
            // A resource id of 0 means "not set" and is replaced by the library's default layout
            // ids. A caller cannot pass 0 on purpose.
            if (this.titleTextView == 0) {
                this.titleTextView = R.id.title;
            }
            if (this.editText == 0) {
                this.editText = R.id.editText;
            }
            // An inputType of 0 is treated as unset and becomes plain text. The raw value 0 (no
            // class) therefore cannot be chosen.
            if (this.inputType == 0) {
                this.inputType = InputType.TYPE_CLASS_TEXT;
            }
            if (this.scanButton == 0) {
                this.scanButton = R.id.scanButton;
            }
            // The builder's own fields are updated with the defaults before the Input is built, so
            // a second create() call sees the resolved values.
            return new Input(this.activity, this.id, this.containerView, this.titleTextView, this.editText, this.inputType, this.singleLine, this.scanButton, this.scannable, this.title, this.prompt,
                    this.defaultValue, this.textChangedWatcher, this.onFocusChangeListener);
        }

    }
}
