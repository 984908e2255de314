/*
 * Drives one smart form end to end inside Robolectric: FormActivity starts the capture in
 * onCreate, hands every activity result to the same SmartFormManager and prints what the delegate
 * receives. run() fills the first two question rows and presses two positive buttons in turn,
 * first the form's and then that of the dialog it leads to, idling the main looper after each
 * press so the posted work runs.
 */
package uk.co.elririx.smartforms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smartpressure.objects.Common;

/**
 * A caller of the smart forms: an activity opens the app's form (Common.getSmartForm) through
 * SmartFormManager, a pressure and a length are typed in and confirmed, and the payload is
 * printed. Not part of the test run: mvn test -Dtest=SmartFormExample
 */
@RunWith(RobolectricTestRunner.class)
public class SmartFormExample {

    public static class FormActivity extends Activity implements SmartFormManager.SmartFormManagerDelegate {
        final SmartFormManager forms = new SmartFormManager(this, this, 8);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each run gets a fresh Operator keyed by a random UUID under the app's files folder,
            // so nothing is tied to an earlier run.
            forms.captureFormData(new Operator(getFilesDir(), UUID.randomUUID()), Common.getSmartForm(this, null));
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Without this forwarding, a result meant for the form manager would never reach it.
            forms.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void SmartFormCaptureComplete(SmartFormManager.SmartFormManagerDelegateResult result) {
            // Either the capture was cancelled or AnswerPayload holds the confirmed answers.
            System.out.println(result.Cancelled ? "Cancelled" : "Payload: " + result.AnswerPayload);
        }
    }

    @Test
    public void run() {
        Robolectric.buildActivity(FormActivity.class).setup();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Child rows follow the form's question order: row 0 takes the pressure, row 1 the length.
        LinearLayout questions = form.findViewById(R.id.dynamic_question_container);
        ((EditText) questions.getChildAt(0).findViewById(R.id.editText)).setText("120");
        ((EditText) questions.getChildAt(1).findViewById(R.id.editText)).setText("30");

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first press opens a second dialog, so the newest dialog is looked up again before
        // its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
