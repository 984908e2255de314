/*
 * Gathers app-wide constants and static helpers shared by the app. getFolder resolves the upload,
 * pending-job and welder folders, preferring external storage and falling back to internal
 * storage. getInstallID creates and keeps a per-install identifier in shared preferences, which
 * getNetTracker combines with the authenticated welder's reference. startUploadService installs
 * the upload delegate before it starts the service, so the service can ask where to send files and
 * which folder to scan. getSmartForm builds a form with two fixed numeric questions and any
 * questions the caller supplies.
 */
package uk.co.elririx.smartpressure.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.elririx.cphelpers.objects.NetTracker;
import uk.co.elririx.cphelpers.objects.RandomString;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.objects.SmartForm;
import uk.co.elririx.smartforms.objects.SmartFormQuestion;
import uk.co.elririx.smartpressure.R;

public class Common {


    /**
     * APPNAME is not final, but TAG, DIR_ROOT and PREFS_NAME are computed from it once at class
     * initialisation, so reassigning it later changes none of them.
     */
    public static String APPNAME = "SmartPressure";
    public static final String TAG = APPNAME + "_main";
    public static final String TAG_UPLOAD_SERVICE = APPNAME + "_upload";
    public static final String DIR_ROOT = APPNAME;
    public static final String DIR_WELDER = "Welders";
    public static final String DIR_UPLOAD = "Uploads";
    public static final String DIR_PENDING = "Pending";
    public static final String PREFS_NAME = APPNAME + "_Prefs";
    public static final int REQUEST_SMARTFORMS = 8;
    /**
     * Used as the Reference of the test-length question in getSmartForm.
     */
    public static final String GUID_LENGTH = "2829204a-89ff-4572-b401-80a0c75596f2";
    /**
     * Used as the Reference of the test-pressure question in getSmartForm.
     */
    public static final String GUID_PRESSURE = "7d126123-1d4f-4245-a327-8a9e9166cd93";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * The upload delegate reports this folder as the one the upload service scans.
     */
    public static File getUploadRoot(Context context) {

        return getFolder(context, DIR_UPLOAD);
    }

    public static File getJobRootPath(Context context) {
        return getFolder(context, DIR_PENDING);
    }

    public static File getWelderRoot(Context context) {
        return getFolder(context, DIR_WELDER);
    }

    /**
     * A new tracker is built on each call, so it carries the welder reference current at that
     * moment, or an empty string when no welder is authenticated.
     */
    public static NetTracker getNetTracker(Context context) {
        return new NetTracker(getInstallID(context), Common.DIR_ROOT,
                WelderManager.getInstance().isAuthenticated() ? WelderManager.getInstance().getWelder().Reference:"",
                "1.3");
    }

    /**
     * Returns the stored InstallID when it is non-empty. Otherwise it stores a new 10-character
     * random string and calls itself once more to read the value back.
     */
    public static String getInstallID(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installID = prefs.getString("InstallID", "");

        if (installID.length() > 0) {
            return installID;
        }
        else {
            SharedPreferences.Editor editor = prefs.edit();
            RandomString rs = new RandomString(10);
            editor.putString("InstallID", rs.nextString());
            // commit writes synchronously, so the recursive call on the next line reads the value
            // just stored.
            editor.commit();

            return getInstallID(context);
        }
    }

    /**
     * The delegate is set statically and captures the context argument for its network and folder
     * checks, while getUploadAddress uses the context the service passes in.
     */
    public static void startUploadService(Context context) {

        if (context == null)
            throw new IllegalArgumentException("Context must not be null");

        UploadService.setDelegate(new UploadService.UploadServiceDelegate() {
            @Override
            public String getUploadAddress(Context context, File fileName) {
                // The NetTracker is obtained per call, so every upload address reflects the
                // current install ID and welder.
                return Common.getNetTracker(context).appendToUrl("https://www.uploads.example//UploadHandler.axd?operation=import_job_file&verboseimport=True");
            }

            @Override
            public boolean isNetworkAvailable() {
                return NetworkHelper.isNetworkAvailable(context);
            }

            @Override
            public File getDirectoryToCheck() {
                return Common.getUploadRoot(context);
            }

            @Override
            public void addLogEntry(String s) {
                Log.i(TAG_UPLOAD_SERVICE, s);
            }

            @Override
            public String getChannelId() {
                return "uk.co.elririx.smartpressure.uploadservice.channelid";
            }

            @Override
            public int getNotifyIcon() {
                return R.drawable.ic_pressurebw;
            }
        });

        Intent intent = new Intent(context, UploadService.class);
        context.startService(intent);
    }

    /**
     * The two fixed numeric questions always come first, followed by the caller's questions in
     * their given order. A null or empty array adds nothing.
     */
    public static SmartForm getSmartForm(Context context, SmartFormQuestion[] smartFormQuestions) {

        SmartForm form = new SmartForm();
        form.Name = "Name of the form";
        form.Description = "Please complete the following form";
        form.Cancellable = true; // Whether the cancel button should exist
        form.Reference = "65d178fe-7459-4c98-af99-6dce64ffd245"; // A GUID Reference for this form

        List<SmartFormQuestion> questions = new ArrayList<SmartFormQuestion>();

        SmartFormQuestion question = new SmartFormQuestion();
        question.DaysRetention = 1;
        question.Type = SmartFormManager.TYPE_INPUT;
        // Asks Android for a numeric keyboard when the answer is entered.
        question.InputType = InputType.TYPE_CLASS_NUMBER;
        question.Name = "Test Pressure (mb)";
        question.Scannable = false;
        // The pattern needs one or more non-newline characters, so an empty answer cannot match
        // it.
        question.Validation = "[^\n]+";
        question.Reference = GUID_PRESSURE;

        questions.add(question);

        question = new SmartFormQuestion();
        question.DaysRetention = 1;
        question.Type = SmartFormManager.TYPE_INPUT;
        question.InputType = InputType.TYPE_CLASS_NUMBER;
        question.Name = "Test Length (minutes)";
        question.Scannable = false;
        question.Validation = "[^\n]+";
        question.Reference = GUID_LENGTH;

        questions.add(question);

        if (smartFormQuestions != null && smartFormQuestions.length > 0)
            for (SmartFormQuestion q : smartFormQuestions)
                questions.add(q);

        // A zero-length array argument makes toArray allocate an array of the exact list size.
        form.Questions = questions.toArray(new SmartFormQuestion[0]);

        return form;
    }

    /**
     * The external path is returned only when three checks pass: the folder exists after mkdirs,
     * WRITE_EXTERNAL_STORAGE is granted, and a probe file can be created in it. In every other
     * case the method returns filesDir/APPNAME/dir instead.
     */
    private static File getFolder(Context context, String dir) {

        //first try to get a directory on the removable sdcard
        //get path to root folder first
        File root = new File(Environment.getExternalStorageDirectory(), DIR_ROOT);

        //now try to create required dir
        File ret = new File(root, dir);

        //create dirs
        ret.mkdirs();

        //check it worked
        if (ret.exists()) {

            //we are in business...but make sure we have permission to write to this location
            boolean checkPerm = PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The permission check alone is not enough, so the folder is also probed with a real
            // file write.
            if (checkPerm) {

                //ok - we have permission...but...before we say all is well, lets double-check
                //that we can really write to this path via a dummy text file

                File dummy = new File(ret, "test.dummy");

                try {
                    // createNewFile returns false when test.dummy already exists, and that case
                    // also falls through to the internal folder.
                    if (dummy.createNewFile()) {
                        dummy.delete();
                        return ret;
                    }
                } catch (IOException ex) {
                    // nothing to do here
                }
            }
        }

        //if we get this far we couldnt create a writable dir on the sd card...so use internal one
        root = new File(context.getFilesDir(), DIR_ROOT);
        ret = new File(root, dir);
        // The result of mkdirs is not checked, so the internal path is returned whether or not it
        // could be created.
        ret.mkdirs();

        return ret;
    }
}
