package uk.co.elririx.cpjobmanager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.elririx.cphelpers.StringHelper;

/**
 * Files live under rootPath/<job class simple name>/: each pending job in
 * <InternalJobReference>/job.dat, archived copies in archive/<reference>.json.
 */
public class JobManager {

    /**
     * The Constant GSON = Gson parser
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Created on first getInstance; setRootPath must be called before any file operation.
     */
    private static JobManager instance = null;
    private final String FILE_JOB = "job.dat";
    private final String FILE_ARCH = "archive";
    private final int BUFFER_SIZE = 65536;
    /**
     * Callback for log messages
     */
    private JobManagerLogCallback logCallback = null;

    /**
     * The folder holding the pending jobs
     */
    private File rootPath;

    /**
     * The log helper interface
     */
    public interface JobManagerLogCallback {
        void onMessageCallback(String message);
    }

    /**
     * Internally remembered job
     */
    private BaseJob contextJob = null;

    /**
     * The constructor
     */
    private JobManager() {
    }

    /**
     * Gets the single instance, or creates one
     *
     * @return the instance
     */
    public static JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Sets the callback for logging
     */
    public void setLogCallback(JobManagerLogCallback callback) {
        logCallback = callback;
    }

    /**
     * Sets the folder to store the pending jobs
     */
    public void setRootPath(File rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Gets the internally remembered application context job. This must be set by the caller
     *
     * @return The internally remembered application context job.
     */
    public BaseJob getContextJob() {
        return contextJob;
    }

    /**
     * Sets the internally remembered application context job.
     *
     * @param contextJob The internally remembered application context job.
     */
    public void setContextJob(BaseJob contextJob) {
        this.contextJob = contextJob;
    }

    /**
     * jobType needs an accessible no-arg constructor. A null config leaves BaseJob defaults, so
     * OperatorName stays null; null or empty config strings become "".
     */
    public <T extends BaseJob> T createNewJob(Class<T> jobType, NewJobConfig config) throws Exception {
        T job = jobType.newInstance();

        job.InternalJobReference = UUID.randomUUID().toString();

        Date now = new Date();
        // Local time with no zone; TimeZoneOffset records the offset beside it.
        job.DateStarted = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(now);
        job.TimeZoneOffset = getCurrentTimezoneOffset();

        if (config != null) {
            job.AppVersion = !StringHelper.isNullOrEmpty(config.AppVersion) ? config.AppVersion : "";
            job.AppStatusFlags = config.AppStatusFlags;
            job.Welder = !StringHelper.isNullOrEmpty(config.Welder) ? config.Welder : "";
            job.WelderProfile = !StringHelper.isNullOrEmpty(config.WelderProfile) ? config.WelderProfile : "";
            job.OperatorName = !StringHelper.isNullOrEmpty(config.OperatorName) ? config.OperatorName : "";
        }

        return job;
    }

    /**
     * Saves the current job status
     *
     * @throws Exception the exception
     */
    public void saveJob(Context context, BaseJob job) throws Exception {
        saveJob(context, job, job.InternalJobReference);
    }

    /**
     * Save job.
     *
     * @throws Exception the exception
     */
    public void saveJob(Context context, BaseJob job, String jobSerial) throws Exception {
        File target = new File(getPendingRoot(context, job.getClass().getSimpleName()), jobSerial);
        // The result of mkdirs is ignored; a failure shows when the file is written.
        target.mkdirs();

        saveJob(context, job, new File(target, FILE_JOB));
    }

    /**
     * Save job
     *
     * @throws Exception the exception
     */
    public void saveJob(Context context, BaseJob job, File filePath) throws Exception {
        String json = getJsonFromJob(job);

        // Creates or truncates the file; the JSON ends with a newline.
        PrintWriter out = new PrintWriter(filePath);
        out.println(json);
        out.close();
        // PrintWriter keeps its write errors to itself until asked
        if (out.checkError()) {
            throw new IOException(String.format("Job %s could not be written to %s", job.InternalJobReference, filePath));
        }
        addLog(String.format("Job %s saved OK", job.InternalJobReference));
    }

    public <T extends BaseJob> T getJob(Context context, Class jobType, String jobSerial) throws Exception {
        // An empty serial returns null without touching disk; a null one throws.
        if (!jobSerial.isEmpty()) {
            File file = new File(getPendingRoot(context, jobType.getSimpleName()), jobSerial);
            return getJob(context, jobType, new File(file, FILE_JOB));
        }
        return null;
    }

    /**
     * Gets the job.
     *
     * @param fileReference the file reference
     * @return the job
     * @throws Exception the exception
     */
    public <T extends BaseJob> T getJob(Context context, Class jobType, File fileReference) throws Exception {
        // A missing file, or JSON that Gson cannot parse, gives null rather than an exception.
        if (fileReference != null && fileReference.exists()) {
            FileInputStream in = new FileInputStream(fileReference);

            String json = convertStreamToString(in);
            in.close();

            // Unchecked: the caller's T must match jobType, or the cast fails where the result is
            // used.
            return (T) getJobFromJson(json, jobType);
        }
        return null;
    }

    /**
     * Deletes the current job
     *
     * @param context
     * @param jobType
     * @param jobSerial
     * @throws Exception the exception
     */
    public void deleteJob(Context context, Class jobType, String jobSerial) throws Exception {
        // By its folder, so a job whose file can't be read goes too
        if (!jobSerial.isEmpty()) {
            deleteRecursive(new File(getPendingRoot(context, jobType.getSimpleName()), jobSerial));
        }
    }

    /**
     * Deletes the current job
     *
     * @param context
     * @param job
     * @throws Exception the exception
     */
    public void deleteJob(final Context context, BaseJob job) throws Exception {
        if (job == null) {
            return;
        }
        // Removes the whole job folder, including any files added beside job.dat.
        File jobFolder = new File(getPendingRoot(context, job.getClass().getSimpleName()), job.InternalJobReference);
        deleteRecursive(jobFolder);
    }

    /**
     * Lists the pending jobs, deleting folders without a job file. DOES NOT clear the archive
     *
     * @param context
     * @param jobType
     * @return
     * @throws Exception the exception
     */
    public String[] getPendingJobs(Context context, Class jobType) throws Exception {
        List<String> _r = new ArrayList<String>();

        File root = getPendingRoot(context, jobType.getSimpleName());
        if (root.exists()) {
            // Side effect: any job folder without job.dat is deleted here. The archive folder is
            // skipped whatever its case. Names returned are job serials.
            for (File _file : root.listFiles()) {
                if (_file.isDirectory() && !_file.getName().equalsIgnoreCase(FILE_ARCH)) {
                    // get the job file
                    File jobFile = new File(_file, FILE_JOB);
                    if (!jobFile.exists()) {
                        addLog(String.format("Deleting unused package %s", _file.getName()));
                        deleteRecursive(_file);
                    } else {
                        addLog(String.format("Found pending package %s", _file.getName()));
                        _r.add(_file.getName());
                    }
                }
            }
        }
        return _r.toArray(new String[_r.size()]);
    }

    /**
     * Lists the archived jobs of the given types
     *
     * @param context
     * @param jobTypes
     * @return
     * @throws Exception the exception
     */
    public ArchiveJob[] getArchiveJobs(Context context, Class[] jobTypes) throws Exception {
        List<ArchiveJob> _r = new ArrayList<>();
        for (Class _job : jobTypes) {
            // Every file in the archive folder is listed, whatever its name.
            File archPath = new File(getPendingRoot(context, _job.getSimpleName()), FILE_ARCH);
            if (archPath.exists()) {
                for (File _arch : archPath.listFiles()) {
                    _r.add(new ArchiveJob(_job, _arch));
                }
            }
        }
        return _r.toArray(new ArchiveJob[_r.size()]);
    }

    /**
     * Zips the job's files
     *
     * @throws Exception the exception
     */
    public File compressJob(Context context, BaseJob job, File destinationPath) throws Exception {
        return compressJob(context, job, destinationPath, false);
    }

    /**
     * Zips the job's files, optionally archiving the job's json
     *
     * @throws Exception the exception
     */
    public File compressJob(Context context, BaseJob job, File destinationPath, boolean archiveJson) throws Exception {
        // Saved first so the zip holds the current job.dat.
        saveJob(context, job);

        // Create zip file destination
        File f = new File(destinationPath, String.format("%s.zip", job.InternalJobReference));

        // get the assets path
        File assetPath = new File(getPendingRoot(context, job.getClass().getSimpleName()), job.InternalJobReference);

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        byte data[] = new byte[BUFFER_SIZE];
        try {
            // Entries are flat, named by file name only.
            for (File _f : assetPath.listFiles()) {

                addLog(String.format("Adding file to zip: %s", _f.getAbsolutePath()));

                // add to the zip file
                out.putNextEntry(new ZipEntry(_f.getName()));
                FileInputStream fi = new FileInputStream(_f);
                try {
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                } finally {
                    fi.close();
                }
            }
        } catch (Exception e) {
            // No half-written zip is left for the upload
            out.close();
            f.delete();
            throw e;
        }
        out.close();

        // destinationPath must be outside the job folder: that folder is deleted after zipping,
        // taking a zip inside it too, and listFiles would also pick up the zip being written.
        if (f.exists()) {
            // Archived before the job folder is deleted; the archive folder sits outside it.
            if (archiveJson) {
                File archPath = new File(getPendingRoot(context, job.getClass().getSimpleName()), FILE_ARCH);
                archPath.mkdirs();
                saveJob(context, cloneJob(job), new File(archPath, String.format("%s.json", job.InternalJobReference)));
            }
            // job done, delete
            deleteJob(context, job);

            return f;
        } else {
            throw new Exception("Destination file did not exist");
        }
    }

    /**
     * Is there supposed to only be one job? get it! This will restore the
     * previous job, or delete them all if there's more than one.
     *
     * @param context
     * @param type
     * @param <T>
     * @return
     * @throws Exception the exception
     */
    public <T extends BaseJob> T restoreSingleInstance(Context context, Class<T> type) throws Exception {
        // Starts with a fresh unsaved job, so the result is never null.
        BaseJob job = JobManager.getInstance().createNewJob(type, null);
        String[] pendingJobs = JobManager.getInstance().getPendingJobs(context, type);

        // With more than one pending job none is kept: all are deleted and the fresh job is
        // returned.
        if (pendingJobs.length > 1) {
            for (String serial : pendingJobs) {
                JobManager.getInstance().deleteJob(context, type, serial);
            }
        } else if (pendingJobs.length == 1) {
            BaseJob restored = JobManager.getInstance().getJob(context, type, pendingJobs[0]);
            // A job that can't be read is dropped, and the new one stands
            if (restored != null) {
                job = restored;
            } else {
                JobManager.getInstance().deleteJob(context, type, pendingJobs[0]);
            }
        }

        return (T) job;
    }

    /**
     * Returns a deserialized clone of the job
     *
     * @param job
     * @return
     */
    public BaseJob cloneJob(BaseJob job) {
        // Copies through JSON, so only @Expose fields carry over; gives null if the JSON cannot be
        // parsed back.
        if (job == null) {
            return null;
        }
        String json = getJsonFromJob(job);
        if (json != null && json.length() != 0) {
            return getJobFromJson(json, job.getClass());
        }
        return null;
    }

    /**
     * Gets job file.
     *
     * @param job      the job
     * @param fileName the file name
     * @return the job file
     */
    public File getJobFile(Context context, BaseJob job, String fileName) throws Exception {
        File rootPath = new File(getPendingRoot(context, job.getClass().getSimpleName()), job.InternalJobReference);
        return new File(rootPath, fileName);
    }

    private BaseJob getJobFromJson(String json, Class jobType) {
        if (json != null && json.length() != 0) {
            try {
                // Parse errors are printed and swallowed; callers see null.
                return (BaseJob) GSON.fromJson(json, jobType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private String getJsonFromJob(BaseJob job) {
        JsonElement obj = GSON.toJsonTree(job);
        // _Type records the simple class name in the file; reading uses the jobType passed in
        // instead.
        obj.getAsJsonObject().addProperty("_Type", job.getClass().getSimpleName());
        return GSON.toJson(obj);
    }

    private File getPendingRoot(Context context, String suffix) throws Exception {
        // Throws until setRootPath is called.
        checkSetup(context);

        // Pending files in the pending folder
        File assetPath = new File(rootPath, suffix);
        // Created on every lookup, so even reads and deletes leave the type folder in place.
        assetPath.mkdirs();

        return assetPath;
    }

    /**
     * Children go first because File.delete cannot remove a non-empty directory. Failed deletes
     * are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists())
            return;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    private int getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // Offset at this moment, daylight saving included: one hour ahead of UTC gives 3600000.
        return tz.getOffset(cal.getTimeInMillis());
    }

    /**
     * Uses the platform default charset; every line, the last too, gets "\n".
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private void checkSetup(Context context) throws Exception {
        if (rootPath == null) {
            throw new Exception("Root path has not been set. This must be set before use");
        }
    }

    /**
     * Adds the log.
     *
     * @param message the message
     */
    private void addLog(String message) {
        if (logCallback != null) {
            logCallback.onMessageCallback(message);
        }
    }

    /**
     * path is one archived JSON file; delete removes only that file.
     */
    public static class ArchiveJob {
        public Class type;
        public File path;

        public ArchiveJob(Class type, File path) {
            this.type = type;
            this.path = path;
        }

        public boolean delete() {
            return path.delete();
        }
    }

    /**
     * Null or empty strings are stored as "" by createNewJob.
     */
    public static class NewJobConfig {
        public String AppVersion;
        public int AppStatusFlags;
        public String Welder;
        public String WelderProfile;
        public String OperatorName;
    }
}
