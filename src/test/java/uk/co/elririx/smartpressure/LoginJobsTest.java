/*
 * Exercises the login, welder and upload screens against StandInServers. setUp starts the servers,
 * prepares the phone, clears the PressureLogger, StatusManager and WelderManager singletons,
 * builds MainActivity, grants its permission request and keeps the login Intent it then starts.
 * Tests seed welders with store, open ActivityLogin from that Intent through openLogin and drive
 * its dialogs with enterPassword, pick, contextItem and the Host helpers. Because downloads,
 * refreshes and uploads finish off the main thread, each step waits on a dialog message, a toast
 * or a notification rather than checking at once.
 */
package uk.co.elririx.smartpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.ui.ActivityAddUser;
import uk.co.elririx.cplogin.ui.ActivityLogin;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.smartpressure.objects.Common;
import uk.co.elririx.smartpressure.objects.PressureLogger;
import uk.co.elririx.smartpressure.objects.PressureTestService;
import uk.co.elririx.smartpressure.standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * received() on its uploads gives the files taken in so far, which the upload test counts
     * before and after.
     */
    StandInServers servers;
    /**
     * Kept so a test can pause and resume MainActivity, making it reread the current profile.
     */
    ActivityController<MainActivity> mainController;
    MainActivity main;
    /**
     * Every login screen is built from this Intent; it is only started once the permission request
     * is answered.
     */
    Intent loginIntent;
    /**
     * Set by openLogin; pausing and resuming it makes the list reread the stored welders.
     */
    ActivityController<ActivityLogin> loginController;

    @Before
    public void setUp() throws Exception {
        // The servers must run before MainActivity exists, since store and the login screen's
        // refresh reach them.
        servers = StandInServers.start();
        Host.preparePhone();
        Host.resetSingletons(PressureLogger.class, StatusManager.class, WelderManager.class);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Without an answer to the permission request no login Intent is started, and
        // getNextStartedActivity would give null.
        Host.allowRequestedPermissions(main);
        loginIntent = shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aStoredWelderLogsInWithTheLocalPasswordAndAProfile() throws Exception {
        store("jsmith", "weld123", "1234");
        ActivityLogin login = openLogin();
        ListView users = login.findViewById(R.id.user_list);
        assertEquals(1, users.getAdapter().getCount());

        // A wrong local password is refused with a message and the welder stays logged out; the
        // right one opens the group list.
        enterPassword(login, users, "9999");
        Host.waitForMessage("invalid password");
        enterPassword(login, users, "1234");

        pick("North");                       // group
        // Held so the test can check that picking a supervisor closes this dialog.
        AlertDialog supervisors = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pick("Ann Lee");                     // supervisor: the only subgroup, Leeds, is taken as it is
        // With only one subgroup there is no subgroup list: the supervisor pick goes straight to
        // the confirmation.
        assertFalse(supervisors.isShowing());
        // The confirmation spells out the chosen path, each step joined by ▸ after two CRLFs.
        assertEquals("Are you sure you want to select this installer profile?\r\n\r\nJane Smith \u25B8 North \u25B8 Leeds \u25B8 Ann Lee \u25B8 Acme Gas",
                Host.waitForMessage("installer profile"));
        Host.button(AlertDialog.BUTTON_POSITIVE);

        // Confirming ends the login screen and makes the profile referenced P-2 current in
        // WelderManager.
        assertTrue(login.isFinishing());
        assertEquals("P-2", WelderManager.getInstance().getProfile().Reference);
        // Pause and resume make MainActivity refill its profile label and status bar from
        // WelderManager.
        mainController.pause().resume();
        assertEquals("Jane Smith", ((TextView) main.findViewById(R.id.current_profile)).getText().toString());
        assertEquals("Jane Smith", ((TextView) main.findViewById(R.id.status_user)).getText().toString());
    }

    @Test
    public void aProfileWithoutAGroupOrSubgroupIsPickedAsBlank() throws Exception {
        store("jsmith", "weld123", "1234");
        ActivityLogin login = openLogin();
        // The third profile loses its group and subgroup and is saved back, so the login flow
        // reads the altered copy.
        WelderManager.Welder jane = WelderManager.getInstance().getWelders()[0];
        jane.Profiles[2].Group = null;
        jane.Profiles[2].SubGroup = null;
        WelderManager.getInstance().SaveWelder(jane);

        enterPassword(login, login.findViewById(R.id.user_list), "1234");
        // A profile without a group is offered under [blank], and picking it leads to the
        // confirmation with no further pick.
        pick("[blank]");
        Host.waitForMessage("installer profile");
        Host.button(AlertDialog.BUTTON_POSITIVE);

        assertEquals("P-3", WelderManager.getInstance().getProfile().Reference);
    }

    @Test
    public void aWelderWithoutANameIsNotListedAndTheListedOnesKeepTheirOwnRows() throws Exception {
        store("jsmith", "weld123", "1234");
        store("rpatel", "fuse456", "5678");
        ActivityLogin login = openLogin();
        // Whichever welder the manager lists first loses its name, so the other one is the only
        // row left.
        WelderManager.Welder unnamed = WelderManager.getInstance().getWelders()[0];
        unnamed.Name = null;
        WelderManager.getInstance().SaveWelder(unnamed);
        // Pause and resume rebuild the list, which now leaves the nameless welder out.
        loginController.pause().resume();
        assertEquals(1, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());

        // Row 0 is the one named welder; after deleting it the nameless one is still first in the
        // manager, so list rows map to listed welders and not to positions in getWelders().
        login.onContextItemSelected(contextItem(0));
        Host.waitForMessage("Are you sure you want to delete this welder?");
        Host.button(AlertDialog.BUTTON_POSITIVE);

        assertEquals(unnamed.Username, WelderManager.getInstance().getWelders()[0].Username);
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() throws Exception {
        // Back on the login screen also finishes MainActivity, which launched it.
        openLogin().onBackPressed();

        assertTrue(main.isFinishing());
    }

    @Test
    public void addingAWelderChecksTheFormAndDownloadsItFromTheService() throws Exception {
        ActivityLogin login = openLogin();
        login.onAddWelder(null);
        // The add screen is built from the Intent the login screen started.
        ActivityAddUser add = Robolectric.buildActivity(ActivityAddUser.class, shadowOf(login).getNextStartedActivity()).setup().get();

        add.onDownload(null);
        // An empty form is stopped locally with a field error before any request.
        assertEquals("This field is required", ((EditText) add.findViewById(R.id.username)).getError().toString());

        fillNewWelder(add, "jsmith", "wrong", "1234", "1234");
        add.onDownload(null);
        // A wrong service password comes back as the service's own message in a dialog.
        Host.waitForMessage("Invalid user name or password");

        fillNewWelder(add, "jsmith", "weld123", "1234", "4321");
        add.onDownload(null);
        // Mismatched local passwords are caught on the confirm field.
        assertEquals("The passwords do not match", ((EditText) add.findViewById(R.id.localpasswordconfirm)).getError().toString());

        fillNewWelder(add, "jsmith", "weld123", "1234", "1234");
        // A directory with the welder file's name blocks the save, and the error names the file;
        // once it is removed the same form succeeds.
        File inTheWay = new File(Common.getWelderRoot(main), "jsmith.dat");
        inTheWay.mkdirs();
        add.onDownload(null);
        Host.waitForMessage("jsmith.dat");
        inTheWay.delete();
        add.onDownload(null);
        Host.waitForMessage("The welder has been downloaded");
        Host.button(AlertDialog.BUTTON_POSITIVE);

        assertTrue(add.isFinishing());
        assertTrue(new File(Common.getWelderRoot(main), "jsmith.dat").exists());
        loginController.pause().resume();
        // The new welder shows after the list is reread.
        assertEquals(1, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
    }

    @Test
    public void refreshingUpdatesTheWeldersAndDropsOnesTheServiceNoLongerKnows() throws Exception {
        // Opened before any welder is stored, so openLogin waits for no refresh and the menu
        // refresh below is the only one.
        ActivityLogin login = openLogin();
        WelderManager.Welder jane = store("jsmith", "weld123", "1234");
        // A local name change that the refresh must overwrite with the service's name.
        jane.Name = "J. Smith";
        WelderManager.getInstance().SaveWelder(jane);
        WelderManager.Welder gone = store("rpatel", "fuse456", "5678");
        // A reference the service does not know, so the refresh drops this welder.
        gone.Reference = "W-9999";
        WelderManager.getInstance().SaveWelder(gone);

        shadowOf(login).clickMenuItem(R.id.action_refresh);
        Host.waitFor("the refresh", () -> "Synchronisation complete".equals(ShadowToast.getTextOfLatestToast()));

        WelderManager.Welder[] welders = WelderManager.getInstance().getWelders();
        assertEquals(1, welders.length);
        assertEquals("Jane Smith", welders[0].Name);
        // The local password is kept across the refresh.
        assertEquals("1234", welders[0].Password);
    }

    @Test
    public void aWelderIsDeletedOrGetsANewPasswordButAResetNeedsTheUnlockCode() throws Exception {
        store("jsmith", "weld123", "1234");
        ActivityLogin login = openLogin();

        // Context item 1 opens the password change; a wrong current password is refused with a
        // message.
        login.onContextItemSelected(contextItem(1));
        AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.password)).setText("0000");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitForMessage("invalid password");

        // With the right current password and a matching new pair, the stored password becomes
        // 2468.
        login.onContextItemSelected(contextItem(1));
        change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.password)).setText("1234");
        ((EditText) change.findViewById(R.id.localpassword)).setText("2468");
        ((EditText) change.findViewById(R.id.localpasswordconfirm)).setText("2468");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitForMessage("The password has been changed");
        assertEquals("2468", WelderManager.getInstance().getWelders()[0].Password);

        // Context item 2 asks for an unlock code; a wrong code sets an error on the field, keeps
        // the dialog open and leaves the password as it was.
        login.onContextItemSelected(contextItem(2));
        Host.idle(0);
        AlertDialog unlock = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText code = (EditText) shadowOf(unlock).getView();
        code.setText("000000");
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid unlock code", code.getError().toString());
        assertTrue(unlock.isShowing());
        assertEquals("2468", WelderManager.getInstance().getWelders()[0].Password);

        // Context item 0 deletes after a confirmation, emptying both the manager and the list.
        login.onContextItemSelected(contextItem(0));
        Host.waitForMessage("Are you sure you want to delete this welder?");
        Host.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, WelderManager.getInstance().getWelders().length);
        assertEquals(0, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
    }

    @Test
    public void pendingJobsAreUploadedAndARefusedOneIsKeptForTheNextRound() throws Exception {
        // Looked up once: two lookups at the same moment can disagree (Common.getFolder's probe file)
        File uploads = Common.getUploadRoot(main);
        // createNewJob and compressJob put one zip for a new job into the upload folder.
        PressureTestService job = JobManager.getInstance().createNewJob(PressureTestService.class, null);
        JobManager.getInstance().compressJob(main, job, uploads);
        // Counted first so the checks below look only at the one new upload.
        int before = servers.uploads.received().length;
        main.uploadNow();

        // UploadService is created and started here directly, each round with its own startId.
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        // The folder empties once the zip is accepted.
        Host.waitFor("the upload", () -> uploads.listFiles().length == 0);

        File[] received = servers.uploads.received();
        assertEquals(before + 1, received.length);
        try (ZipFile zip = new ZipFile(received[received.length - 1])) {
            assertNotNull(zip.getEntry("job.dat"));
        }
        // The reference expected is 1001 plus the uploads received before: 1001 when before is 0,
        // 1003 when it is 2.
        assertTrue(notifications().contains("upload complete: Upload OK (Ref: " + (1001 + before) + ")"));

        File broken = new File(uploads, "broken.zip");
        // Bytes that are not a zip: the service reports an error notification and leaves the file
        // in place.
        Files.write(broken.toPath(), "not a zip".getBytes());
        Robolectric.buildService(UploadService.class).create().startCommand(0, 2);
        Host.waitFor("the refusal", () -> notifications().stream().anyMatch(n -> n.startsWith("upload error")));
        assertTrue(broken.exists());
        broken.delete(); // so the service's next round finds nothing and stops

        // A valid zip with no job.dat is refused at import and also kept.
        File noJob = new File(uploads, "nojob.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noJob))) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
        }
        Robolectric.buildService(UploadService.class).create().startCommand(0, 3);
        Host.waitFor("the import error", () -> notifications().contains("upload failed: Invalid: No job.dat in the zip"));
        assertTrue(noJob.exists());
        noJob.delete();
    }

    @Test
    public void theLoginMenuOpensTheAppsAboutDialog() throws Exception {
        ActivityLogin login = openLogin();

        shadowOf(login).clickMenuItem(R.id.action_about);
        Host.idle(0);

        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The login screen's menu opens the same about dialog as the app, with App Version as its
        // first row.
        assertEquals("About SmartPressure", shadowOf(about).getTitle().toString());
        assertEquals("App Version", ((TextView) ((ListView) shadowOf(about).getView()).getAdapter()
                .getView(0, null, null).findViewById(R.id.about_element_name)).getText().toString());
    }

    /** Opens the login screen; with welders stored, it refreshes them quietly first. */
    ActivityLogin openLogin() throws Exception {
        // Read before the screen is built, because the screen starts its own refresh during setup
        // when welders exist; only then is there a toast to wait for.
        boolean refreshes = WelderManager.getInstance().getWelders().length > 0;
        loginController = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup();
        if (refreshes)
            Host.waitFor("the refresh", () -> "Synchronisation complete".equals(ShadowToast.getTextOfLatestToast()));
        // Lets any work posted during setup run before the screen is returned.
        Host.idle(0);
        return loginController.get();
    }

    /** A welder as the add screen stores it: downloaded from the service, with a local password. */
    WelderManager.Welder store(String user, String password, String localPassword) throws Exception {
        // Downloaded from StandInServers through MainActivity, then given the local password and
        // saved, as the add screen would.
        WelderManager.Welder welder = WelderManager.getInstance().DownloadWelder(main, user, password);
        welder.Password = localPassword;
        WelderManager.getInstance().SaveWelder(welder);
        return welder;
    }

    static void enterPassword(Activity login, ListView users, String password) {
        // Always taps row 0, so callers work with the first listed welder.
        shadowOf(users).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // The typed password is submitted by the positive button; the idle lets the resulting
        // dialog appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }

    /**
     * Clicks each row whose item equals the text; with no match nothing is clicked and only the
     * idle runs, leaving a later wait to fail.
     */
    static void pick(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i)))
                shadowOf(list).performItemClick(i);
        Host.idle(0);
    }

    static void fillNewWelder(Activity add, String user, String password, String local, String confirm) {
        ((EditText) add.findViewById(R.id.username)).setText(user);
        ((EditText) add.findViewById(R.id.password)).setText(password);
        ((EditText) add.findViewById(R.id.localpassword)).setText(local);
        ((EditText) add.findViewById(R.id.localpasswordconfirm)).setText(confirm);
    }

    /**
     * The id chooses the action as these tests use it: 0 deletes, 1 changes the password, 2 asks
     * for the unlock code.
     */
    static RoboMenuItem contextItem(int id) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 0 every time, so each context action applies to the first list row.
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
    }

    /**
     * Gives every notification posted so far as "title: text", the form the upload test matches
     * against.
     */
    List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return shown;
    }
}
