/*
 * Exercises SmartFormManager inside Robolectric activities. A form opens with captureFormData for
 * an Operator, answers are typed into the editText of each row in dynamic_question_container, and
 * the dialog buttons drive checking, confirming, clearing and cancelling. Each finished or
 * cancelled capture reaches the tests through the results list, which the manager's delegate
 * fills. Further tests cover answers kept on disk per operator, a scan result filling a field, and
 * mapResultToObject copying a JSON payload onto fields marked with SmartFormField.
 */
package uk.co.elririx.smartpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smartforms.objects.SmartForm;
import uk.co.elririx.smartforms.objects.SmartFormQuestion;
import uk.co.elririx.smartforms.objects.SmartFormQuestionOption;
import uk.co.elririx.smartpressure.objects.Common;
import uk.co.elririx.smartpressure.objects.PressureLogger;

@RunWith(RobolectricTestRunner.class)
public class SmartFormsTest {

    /**
     * Question references for the extra questions built below; the tests use them only as keys in
     * payloads and annotations.
     */
    static final String SITE = "3f1c7a52-6a0e-4b8e-9c55-2d1b8e0f4a11";
    static final String DAY = "9b7e2d10-4c3a-4f6e-8a21-5e0d3c2b1a99";
    static final String SERIAL = "c41a8e7d-2b5f-4d3c-9e10-7f6a5b4c3d22";

    /**
     * The delegate passed to the manager adds to this list, one entry for each finished or
     * cancelled capture.
     */
    final List<SmartFormManager.SmartFormManagerDelegateResult> results = new ArrayList<>();
    Activity activity;
    Operator operator;
    SmartFormManager forms;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // Each test gets a new temporary directory and a random reference, so answers saved by one
        // test stay out of another's files.
        operator = new Operator(Files.createTempDirectory("operator").toFile(), UUID.randomUUID());
        forms = new SmartFormManager(activity, results::add, 8);
    }

    @Test
    public void aCapturedFormIsCheckedConfirmedAndHandedBackAsJson() {
        // With null, getSmartForm gives the app's own form; the payload check below shows that row
        // 0 answers the pressure question and row 1 the length question.
        forms.captureFormData(operator, Common.getSmartForm(activity, null));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        input(form, 1).setText("30");

        // Submitting with row 0 blank is refused: the field gets an error and no result is
        // delivered.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull("an empty answer fails its pattern", input(form, 0).getError());
        assertTrue(results.isEmpty());

        input(form, 0).setText("120");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid form is not finished at once; a confirmation message appears, and only its
        // positive button delivers the result.
        assertEquals("Are you sure you want to complete this form?", Host.waitForMessage("complete this form"));
        Host.button(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, results.size());
        assertFalse(results.get(0).Cancelled);
        // Payload keys are question references and values are the typed strings, with length
        // before pressure, because the whole string is compared.
        assertEquals("{\"" + Common.GUID_LENGTH + "\":\"30\",\"" + Common.GUID_PRESSURE + "\":\"120\"}", results.get(0).AnswerPayload);
    }

    @Test
    public void clearEmptiesTheAnswersAfterAskingAndCancelHandsBackACancelledResult() {
        forms.captureFormData(operator, Common.getSmartForm(activity, null));
        input(ShadowAlertDialog.getLatestAlertDialog(), 0).setText("120");

        // The neutral button clears the answers, but only after a confirmation; the latest dialog
        // is then fetched again to read the emptied field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitForMessage("Are you sure you want to clear the answers?");
        Host.button(AlertDialog.BUTTON_POSITIVE);
        AlertDialog cleared = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", input(cleared, 0).getText().toString());

        // Cancelling still delivers exactly one result, flagged Cancelled, and the manager stops
        // capturing.
        cleared.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(results.get(0).Cancelled);
        assertFalse(forms.isCapturing());
    }

    @Test
    public void answersAreRememberedForTheOperatorUntilTheirDaysHavePassed() throws Exception {
        // capture submits and confirms, which saves the answers for this operator.
        capture(Common.getSmartForm(activity, null), "120", "30");

        // Opening the same form again fills both rows with the saved answers.
        forms.captureFormData(operator, Common.getSmartForm(activity, null));
        assertEquals("120", input(ShadowAlertDialog.getLatestAlertDialog(), 0).getText().toString());
        assertEquals("30", input(ShadowAlertDialog.getLatestAlertDialog(), 1).getText().toString());

        // The saved answers sit in a file named after the operator's reference, inside its save
        // root.
        File kept = new File(operator.saveRootPath, operator.Reference + "-smartform.json");
        String text = new String(Files.readAllBytes(kept.toPath()));
        // Rewriting every ValidTo in that file to a past instant makes the saved answers out of
        // date, so the next form opens with row 0 empty.
        Files.write(kept.toPath(), text.replaceAll("\"ValidTo\": \"[^\"]*\"", "\"ValidTo\": \"2020-01-01T00:00:00\"").getBytes());
        forms.captureFormData(operator, Common.getSmartForm(activity, null));
        assertEquals("", input(ShadowAlertDialog.getLatestAlertDialog(), 0).getText().toString());
    }

    @Test
    public void aScanFillsTheFieldItWasStartedFrom() throws Exception {
        // This test uses the manager owned by MainActivity, so that activity results reach it; the
        // phone and the PressureLogger singleton are prepared as in the link tests.
        Host.preparePhone();
        Host.resetSingletons(PressureLogger.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmartFormQuestion serial = question(SERIAL, SmartFormManager.TYPE_INPUT);
        serial.Scannable = true;
        // The one extra question lands as row index 2, after the form's own two rows.
        main.smartFormManager.captureFormData(operator, Common.getSmartForm(main, new SmartFormQuestion[]{serial}));

        ((LinearLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dynamic_question_container))
                .getChildAt(2).findViewById(R.id.scanButton).performClick();
        // The scan button starts an activity for result; returning its intent with a SCAN_RESULT
        // extra completes the scan.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PIPE-0042"));

        // The scanned text lands in the same row whose button started the scan.
        assertEquals("PIPE-0042", input(ShadowAlertDialog.getLatestAlertDialog(), 2).getText().toString());
    }

    /**
     * Each annotated field names the question reference its value comes from; NotOnTheForm has no
     * annotation and must keep its initial value.
     */
    public static class TestRecord {
        @SmartFormField(Common.GUID_PRESSURE) public double Pressure;
        @SmartFormField(Common.GUID_LENGTH) public int Minutes;
        @SmartFormField(SITE) public String Site;
        @SmartFormField(DAY) public Date Day;
        public String NotOnTheForm = "kept";
    }

    @Test
    public void aPayloadIsMappedOntoTheMarkedFieldsOfAnObject() throws Exception {
        SmartForm form = Common.getSmartForm(activity, new SmartFormQuestion[]{
                question(SITE, SmartFormManager.TYPE_DROPDOWN), question(DAY, SmartFormManager.TYPE_DATEPICKER)});
        // The result is built by hand around the form and given a payload, so no dialog takes
        // part.
        SmartFormManager.SmartFormManagerDelegateResult result = new SmartFormManager.SmartFormManagerDelegateResult(form);
        // The site answer is the option Id 7 rather than text; mapping turns it into that option's
        // Name, Depot. The number strings become a double and an int, and the date string becomes
        // a Date.
        result.AnswerPayload = "{\"" + Common.GUID_PRESSURE + "\":\"120.5\",\"" + Common.GUID_LENGTH + "\":\"30\",\""
                + SITE + "\":7,\"" + DAY + "\":\"2026-12-01\"}";

        // mapResultToObject fills the object it is given and returns it typed as Object, hence the
        // cast.
        TestRecord record = (TestRecord) forms.mapResultToObject(activity, new TestRecord(), result);

        assertEquals(120.5, record.Pressure, 0);
        assertEquals(30, record.Minutes);
        assertEquals("Depot", record.Site);
        Calendar day = Calendar.getInstance();
        day.setTime(record.Day);
        assertEquals(2026, day.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, day.get(Calendar.MONTH));
        assertEquals("kept", record.NotOnTheForm);
    }

    /**
     * Opens the form, types the answers into rows 0, 1 and so on in order, and submits. Queued
     * work then runs so that the confirmation shows, and Host.button confirms it.
     */
    void capture(SmartForm form, String... answers) {
        forms.captureFormData(operator, form);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < answers.length; i++)
            input(dialog, i).setText(answers[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Host.button(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The Name is the first four characters of the reference, so a reference must be at least four
     * long; a dropdown gets two options with ids 5 and 7.
     */
    static SmartFormQuestion question(String reference, int type) {
        SmartFormQuestion question = new SmartFormQuestion();
        question.Reference = reference;
        question.Name = reference.substring(0, 4);
        question.Type = type;
        question.Scannable = false;
        if (type == SmartFormManager.TYPE_DROPDOWN) {
            question.Options = new SmartFormQuestionOption[]{option(5, "Yard"), option(7, "Depot")};
        }
        return question;
    }

    static SmartFormQuestionOption option(int id, String name) {
        SmartFormQuestionOption option = new SmartFormQuestionOption();
        option.Id = id;
        option.Name = name;
        return option;
    }

    /**
     * Each child of dynamic_question_container is one question row holding an editText; index
     * counts rows from the top.
     */
    static EditText input(AlertDialog form, int index) {
        LinearLayout questions = form.findViewById(R.id.dynamic_question_container);
        return questions.getChildAt(index).findViewById(R.id.editText);
    }
}
