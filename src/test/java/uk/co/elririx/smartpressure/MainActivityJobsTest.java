/*
 * Drives MainActivity against a StandInLogger advertising Host.LOGGER_ADDRESS. setUp prepares the
 * phone, clears the PressureLogger, StatusManager and WelderManager singletons and JobManager's
 * context job, starts advertising and builds the activity; tearDown restores PressureLogger's
 * timeout and drops any Bluetooth link. Most tests connect with Host.connect, fill the start form
 * with fill and follow the test by waiting on dialog titles, messages, toasts or the context job,
 * then check the XML commands the logger received. setTimeout writes PressureLogger's private
 * static timeoutMs by reflection, so a value set in one test stays until tearDown resets it.
 */
package uk.co.elririx.smartpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.ui.ActivityLogin;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.smartpressure.base.BaseActivity;
import uk.co.elririx.smartpressure.objects.Common;
import uk.co.elririx.smartpressure.objects.PressureLogger;
import uk.co.elririx.smartpressure.objects.PressureTestService;
import uk.co.elririx.smartpressure.standin.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * commands() lists what the app sent; pumpSeconds and silent change how it answers.
     */
    StandInLogger logger;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.preparePhone();
        Host.resetSingletons(PressureLogger.class, StatusManager.class, WelderManager.class);
        logger = new StandInLogger(RuntimeEnvironment.getApplication(), Host.LOGGER_ADDRESS);
        // Advertising starts before the activity exists, so the first scan can find the logger.
        logger.advertise();
        // JobManager is not among the reset singletons, so its context job is cleared here to keep
        // one test's job out of the next.
        JobManager.getInstance().setContextJob(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The static timeout that the no-answer test lowers to 200 ms would otherwise carry into
        // later tests in the same class loader.
        setTimeout(5000);
        // Null when the test never connected.
        if (activity.bleBaseDeviceManager != null)
            activity.bleBaseDeviceManager.disconnect();
    }

    @Test
    public void startShowsTheStatusBarAsksForPermissionsAndOpensTheLogin() {
        assertEquals("Version 1.3 (production)", text(activity, R.id.status_version));
        assertEquals("0 pending uploads", text(activity, R.id.status_uploadstatus));
        assertEquals("Not logged in", text(activity, R.id.status_user));

        Host.allowRequestedPermissions(activity);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theStatusKeepsOneBatteryReceiverHoweverManyScreensSetIt() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // A second MainActivity sets the status again, yet exactly one battery receiver may be
        // registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)).count());
    }

    @Test
    public void aDeniedPermissionDoesNotGoOnToTheLogin() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The array starts all zero, which is PERMISSION_GRANTED, so exactly one entry is denied.
        int[] results = new int[asked.length];
        results[asked.length - 2] = PackageManager.PERMISSION_DENIED;   // the camera

        activity.onRequestPermissionsResult(BaseActivity.requestPermissionsRequestCode, asked, results);

        // Drains every started activity; none may be the login screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(ActivityLogin.class.getName()));
    }

    @Test
    public void aboutListsTheAppsStateAndTheWelder() {
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Username = "jsmith";
        WelderManager.WelderProfile profile = new WelderManager.WelderProfile();
        profile.Account = "ACME-01";
        // Set directly on WelderManager, with no login, so the about rows can show them.
        WelderManager.getInstance().setWelder(welder);
        WelderManager.getInstance().setProfile(profile);

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Host.idle(0);

        ListAdapter rows = ((ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            names.add(((uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter.AboutElement) rows.getItem(i)).Name
                    + "=" + ((uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter.AboutElement) rows.getItem(i)).Value);
        assertEquals("App Version=1.3", names.get(0));
        // The installation id takes exactly 10 characters after the label.
        assertTrue(names.get(1).startsWith("Installation Id=") && names.get(1).length() == "Installation Id=".length() + 10);
        assertTrue(names.contains("Username=jsmith"));
        assertTrue(names.contains("Account=ACME-01"));
        assertTrue(names.contains("Pending Uploads=0"));
        assertTrue(names.contains("Server=" + Config.DEFAULT_SERVER));
    }

    @Test
    public void theStatusLabelTurnsRedWithBluetoothOffAndListsWhy() {
        TextView label = activity.findViewById(R.id.app_status_label);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);

        int bluetoothOff = StatusManager.ProblemTypes.BluetoothOff.getValue();
        // StatusManager checks on its own schedule, so the test waits for the BluetoothOff bit
        // rather than checking at once.
        Host.waitFor("the status check", () -> (StatusManager.getInstance().getStatusFlags() & bluetoothOff) != 0);
        // The label change is posted to the main thread after the flag is set.
        Host.idle(0);
        assertEquals("Problems: tap for details", label.getText().toString());
        assertEquals(StatusManager.COLOR_DARK_RED, ((ColorDrawable) label.getBackground()).getColor());

        label.performClick();
        // Tapping the label lists each problem as a bullet line.
        assertTrue(Host.waitForMessage("Bluetooth is off").contains("• Bluetooth is off"));
    }

    @Test
    public void startingATestChecksTheFormThenIssuesTheLogAndSavesTheJob() throws Exception {
        Host.connect(activity);
        View form = activity.connectedDialogView;

        // Start with empty fields marks both target and length as required.
        Host.click(form, "Start");
        assertEquals("This field is required", ((EditText) form.findViewById(R.id.noTestIssuedTarget)).getError());
        assertEquals("This field is required", ((EditText) form.findViewById(R.id.noTestIssuedLength)).getError());

        // 300 is above the 250 mb maximum, so the start is refused before any IssueLog reaches the
        // logger.
        fill(form, "300", "1", "JOB-1");
        Host.click(form, "Start");
        Host.waitForMessage("Invalid test pressure. Maximum pressure is 250mb");
        assertTrue(logger.commands().stream().noneMatch(c -> c.contains("<IssueLog>")));

        // 0.5 minutes becomes TestSeconds 30 (0.5 × 60); target 120 becomes 1133, which is 120
        // plus the 1013 ambient the progress screen shows; the IssueLog carries the job's
        // InternalJobReference as LogUUID.
        fill(form, "120", "0.5", "JOB-1");
        Host.click(form, "Start");
        Host.waitFor("the job to be saved", () -> JobManager.getInstance().getContextJob() != null);

        PressureTestService job = (PressureTestService) JobManager.getInstance().getContextJob();
        assertEquals("JOB-1", job.Project);
        assertEquals(1133.0, job.TargetPressure, 0.01);
        assertEquals(30, job.TestSeconds);
        assertEquals(Host.LOGGER_ADDRESS, job.LoggerSerial);
        assertTrue(logger.commands().contains(String.format(
                "<Logger><IssueLog><LogUUID>%s</LogUUID><PumpedAbs>1133</PumpedAbs><TestTime>30</TestTime></IssueLog></Logger>", job.InternalJobReference)));
        // The new job is the only pending one.
        assertEquals(List.of(job.InternalJobReference),
                Arrays.asList(JobManager.getInstance().getPendingJobs(activity, PressureTestService.class)));
    }

    @Test
    public void aTestInProgressShowsItsReadings() {
        // The logger takes two seconds to pump, so the dialog title shows the waiting state before
        // the countdown.
        logger.pumpSeconds = 2;
        // 0.1 minutes is a 6-second test, leaving time to read the screen while it monitors.
        startTest("0.1");

        Host.waitFor("the pump", () -> "Waiting for pressure".equals(title()));
        Host.waitFor("the monitoring", () -> title().endsWith("seconds remaining"));
        View progress = activity.connectedDialogView;
        assertEquals(View.VISIBLE, progress.findViewById(R.id.testInProgress).getVisibility());
        assertEquals("120.0 mbar", text(progress, R.id.testInProgress_current));
        assertEquals("1013 mbar", text(progress, R.id.testInProgress_ambient));
        assertEquals("1133 mbar", text(progress, R.id.testInProgress_target));
        assertEquals("3.70 volts", text(progress, R.id.testInProgress_statusBattery));
        assertEquals("Off", text(progress, R.id.testInProgress_statusPump));
        assertEquals(Host.LOGGER_ADDRESS, text(progress, R.id.testInProgress_loggerId));
    }

    @Test
    public void aCompleteTestIsDownloadedZippedForUploadAndPasses() throws Exception {
        File uploads = Common.getUploadRoot(activity);
        // 0.05 minutes is a 3-second test, so it completes within the wait.
        startTest("0.05");
        String reference = JobManager.getInstance().getContextJob().InternalJobReference;

        Host.waitForMessage("TEST PASSED \u2714");

        // The upload zip is named after the job's InternalJobReference.
        File zip = new File(uploads, reference + ".zip");
        try (ZipFile file = new ZipFile(zip)) {
            assertNotNull(file.getEntry("job.dat"));
        }
        assertTrue(logger.commands().contains("<Logger><GetNextLog/></Logger>"));
        assertTrue(logger.commands().contains("<Logger><ClearLog/></Logger>"));
        // Completion clears the context job and drops the link.
        assertNull(JobManager.getInstance().getContextJob());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, activity.bleBaseDeviceManager.getConnectionState());
        // Drains started services until UploadService turns up; null here means it never started.
        Intent upload;
        while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !upload.getComponent().getClassName().equals(UploadService.class.getName()))
            ;
        assertNotNull(upload);
    }

    @Test
    public void aCompleteTestWithNoStoredJobCannotBeSaved() throws Exception {
        startTest("0.05");
        // The job is deleted and the context cleared while the test runs, so there is nothing to
        // save the log into, yet the logger's log is still cleared.
        JobManager.getInstance().deleteJob(activity, JobManager.getInstance().getContextJob());
        JobManager.getInstance().setContextJob(null);

        Host.waitForMessage("Failed to download and save the job. Did the pump successfully pressurise and complete the test?");
        assertTrue(logger.commands().contains("<Logger><ClearLog/></Logger>"));
    }

    @Test
    public void infoShowsTheLoggersHardware() {
        AlertDialog dialog = Host.connect(activity);

        // The negative button asks for hardware information, shown as CRLF-separated lines ending
        // with the logger id.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals("Test Count: 12\r\nPump Usage: 340 seconds\r\nFirmware: SP-107\r\nLogger Id: " + Host.LOGGER_ADDRESS,
                Host.waitForMessage("Test Count"));
        assertEquals("Hardware Information", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void resetAsksFirstThenClearsTheLoggerAndItsJobs() throws Exception {
        AlertDialog dialog = Host.connect(activity);
        // Jobs for this logger, for an empty serial and for another logger.
        savedJob(Host.LOGGER_ADDRESS);
        savedJob("");
        PressureTestService other = savedJob("AA:BB:CC:DD:EE:FF");
        // A folder beside the stored jobs holding a one-character job.dat that the reset has to
        // get past.
        File unreadable = new File(JobManager.getInstance().getJobFile(activity, other, "").getParentFile(), "unreadable");
        unreadable.mkdirs();
        Files.write(new File(unreadable, "job.dat").toPath(), "{".getBytes());

        // The neutral button resets, but only after a confirmation.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitForMessage("Are you sure you want to reset the logger?");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining sends nothing: after 300 ms there is still no CancelLog.
        Host.idle(300);
        assertTrue(logger.commands().stream().noneMatch(c -> c.contains("CancelLog")));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitForMessage("Are you sure you want to reset the logger?");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the reset", () -> "Logger reset OK".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(logger.commands().containsAll(List.of("<Logger><CancelLog/></Logger>", "<Logger><ClearLog/></Logger>")));
        // Only the other logger's job remains: jobs of this logger and those with an empty serial
        // are gone, and the unreadable folder is not listed.
        assertEquals(List.of(other.InternalJobReference),
                Arrays.asList(JobManager.getInstance().getPendingJobs(activity, PressureTestService.class)));
    }

    @Test
    public void reconnectingDuringATestCompletesItAgainstItsJob() throws Exception {
        startTest("0.1");
        // The link drops mid-test.
        activity.bleBaseDeviceManager.disconnect();
        Host.waitFor("the link to drop", () -> activity.bleBaseDeviceManager.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED);

        // The app starts again: nothing of the test is left but the stored job
        JobManager.getInstance().setContextJob(null);
        // Only PressureLogger is reset; the stored job is still on disk, so the new activity's
        // connection must find it and finish the test.
        Host.resetSingletons(PressureLogger.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.connect(activity);

        Host.waitForMessage("TEST PASSED \u2714");
    }

    @Test
    public void aCommandTheLoggerDoesNotAnswerIsSentAgainThenFails() throws Exception {
        AlertDialog dialog = Host.connect(activity);
        // 200 ms per try keeps the resends quick.
        setTimeout(200);
        logger.silent = true;

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Host.waitForMessage("No valid response from logger. Is the logger still connected and powered on?");
        // Four QueryHardware commands: the first and three resends.
        assertEquals(4, logger.commands().stream().filter(c -> c.contains("<QueryHardware>")).count());
        Host.waitFor("the link to drop", () -> activity.bleBaseDeviceManager.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Connects, fills 120 with the given minutes, presses Start and returns once the job is the
     * context job.
     */
    void startTest(String minutes) {
        Host.connect(activity);
        fill(activity.connectedDialogView, "120", minutes, "JOB-1");
        Host.click(activity.connectedDialogView, "Start");
        Host.waitFor("the test to start", () -> JobManager.getInstance().getContextJob() != null);
    }

    /**
     * Stores a new job tagged with the given logger serial through JobManager.
     */
    PressureTestService savedJob(String logger) throws Exception {
        PressureTestService job = JobManager.getInstance().createNewJob(PressureTestService.class, null);
        job.LoggerSerial = logger;
        JobManager.getInstance().saveJob(activity, job);
        return job;
    }

    static void fill(View form, String target, String minutes, String reference) {
        ((EditText) form.findViewById(R.id.noTestIssuedTarget)).setText(target);
        ((EditText) form.findViewById(R.id.noTestIssuedLength)).setText(minutes);
        ((EditText) form.findViewById(R.id.noTestIssuedRef)).setText(reference);
    }

    String title() {
        // String.valueOf turns a missing title into "null", so equals and endsWith never meet
        // null.
        return String.valueOf(shadowOf(activity.dialog).getTitle());
    }

    static String text(Object root, int id) {
        // Works on a View or an Activity, whichever is passed.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void setTimeout(int millis) throws Exception {
        // timeoutMs is private and static, so it is written by reflection with a null target.
        Field timeout = PressureLogger.class.getDeclaredField("timeoutMs");
        timeout.setAccessible(true);
        timeout.setInt(null, millis);
    }
}
