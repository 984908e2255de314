/*
 * Uploads every file in a directory chosen by a static delegate, posting each file's raw bytes to
 * an address the delegate gives and deleting the file when the reply counts as success.
 * startUploadService checks the delegate, the context and INTERNET permission, then starts the
 * service. onStartCommand starts or flags a single Worker thread under workerLock. The worker
 * rescans the directory until it is missing or empty and posts a notification for each file. On
 * exit it starts a fresh worker if a start came in meanwhile, or else stops the service. The reply
 * is either the text OK or JSON read into VerboseImportResponse, which decides success and the
 * notification text.
 */
package uk.co.elririx.cpuploader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.elririx.cphelpers.StringHelper;

public class UploadService extends Service {

    public interface UploadServiceDelegate {

        void addLogEntry(final String logEntry);

        String getUploadAddress(final Context context, final File file);

        File getDirectoryToCheck();

        boolean isNetworkAvailable();

        String getChannelId();

        int getNotifyIcon();

    }

    /**
     * 64 KiB, used both as the BufferedInputStream size and as the copy array.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Base for notification ids: the first notification gets 3, the next 4, and so on.
     */
    private static final int ID_ONGOING = 2;

    /**
     * Static and shared by all instances. It must be set before startUploadService, and every log
     * call goes through it.
     */
    public static UploadServiceDelegate delegate;

    private NotificationManager notificationManager;

    /**
     * Guards worker and startedAgain, which both onStartCommand and the worker's exit step read
     * and change.
     */
    private final Object workerLock = new Object();
    private Worker worker = null;
    private boolean startedAgain = false;

    private class Worker extends Thread {

        Worker() {
        }

        @Override
        public void run() {
            Looper.prepare();
            addLogEntry("Starting service thread");
            // The loop ends only by the breaks below. Uploaded files are deleted so the directory
            // drains; files that fail stay and are tried again on the next pass.
            while (true) {
                final File dirToCheck = delegate.getDirectoryToCheck();
                if (dirToCheck == null) {
                    break;
                } else {
                    // listFiles gives null when the path is not a readable directory, and that
                    // ends the run as an empty directory does.
                    final File[] files = dirToCheck.listFiles();
                    if (files == null || files.length == 0) {
                        //no files to upload/process
                        break;
                    } else {
                        // With no network, nothing is uploaded on this pass and the directory is
                        // listed again.
                        if (delegate.isNetworkAvailable()) {
                            for (final File file : files) {
                                try {
                                    final UploadResult res = uploadFile(file);
                                    if (res.UploadOK) {
                                        //add notification
                                        addNotification(getResources().getText(R.string.uploadComplete).toString(), res.NotificationMessage);
                                        // The file is deleted only after a successful reply.
                                        // Failed or erroring files are kept for a later pass.
                                        file.delete();
                                    } else {
                                        addNotification(getResources().getText(R.string.uploadFailed).toString(), res.NotificationMessage);
                                    }
                                } catch (Exception e) {
                                    //unable to process file
                                    addNotification(getResources().getText(R.string.uploadError).toString(), e.getMessage());
                                    addLogEntry(e.getMessage());
                                    // Any exception for one file pauses the worker for 30 seconds
                                    // before the next file.
                                    UploadService.sleep(30000);
                                }
                            }
                        }
                    }
                }
            }
            addLogEntry("No more uploads remain. Closing");
            // Deciding under the lock means a start command either sets startedAgain before this
            // check or finds worker null afterwards and starts a new one. Either way the new file
            // gets a scan.
            synchronized (workerLock) {
                if (startedAgain) {
                    // A start command came while this worker ran: a file may have arrived after
                    // its last scan, so a new worker scans again.
                    startedAgain = false;
                    // A fresh Worker is needed because a Thread can be started only once.
                    worker = new Worker();
                    worker.start();
                } else {
                    worker = null;
                    stopSelf();
                }
            }
        }

    }

    public static void setDelegate(final UploadServiceDelegate upDelegate) {
        UploadService.delegate = upDelegate;
    }

    /**
     * Checks run in order: delegate, then context, then permission. Each failure throws a plain
     * Exception with a message. Every later startService call reaches onStartCommand again.
     */
    public static void startUploadService(final Context context) throws Exception {
        if (UploadService.delegate == null) {
            throw new Exception("Delegate has not been set");
        }

        if (context == null) {
            throw new Exception("Context must not be null");
        }

        final boolean internet = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if (!internet) {
            throw new Exception("INTERNET permission has not been granted");
        }
        context.startService(new Intent(context, UploadService.class));
    }

    public UploadService() {
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createStatusNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        addLogEntry("Service started");
        synchronized (workerLock) {
            // Worker is null only before the first run or after a worker has ended. Otherwise it
            // holds the running thread.
            if (worker == null) {
                worker = new Worker();
            }
            // A worker that is still alive is never started twice. A start command during an
            // upload run makes it scan once more before it ends.
            if (!worker.isAlive()) {
                worker.start();
            } else {
                startedAgain = true;
            }
            // START_STICKY asks the system to recreate the service if it is killed while running.
            return START_STICKY;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        addLogEntry("Service finished");
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createStatusNotificationChannel() {
        // The channel id comes from the delegate and must match the one addNotification uses. The
        // name is the app name followed by " Uploads".
        final NotificationChannel channel = new NotificationChannel(delegate.getChannelId(), String.format("%s Uploads", getString(R.string.app_name)), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Upload notifications");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Static so that the Worker and uploadFile can log; the delegate must already be set.
     */
    private static void addLogEntry(final String logEntry) {
        UploadService.delegate.addLogEntry(logEntry);
    }

    private static void sleep(final int millis) {
        try {
            // An interrupt is caught and printed, so an interrupted sleep just ends early.
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Grows with each notification, so each upload result gets its own id and earlier ones stay on
     * screen.
     */
    private static int id = 0;

    private void addNotification(final String title, final String text) {
        NotificationCompat.Builder builder;
        int iconToUse = delegate.getNotifyIcon();
        // Zero means the delegate gave no icon, so the library's own drawable is used.
        if (iconToUse == 0) iconToUse = R.drawable.ic_notify;
        builder = new NotificationCompat.Builder(this, delegate.getChannelId())
                .setSmallIcon(iconToUse)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            // Below API 26 there are no channels, so category and low priority are set on the
            // notification itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setCategory(Notification.CATEGORY_PROGRESS)
                        .setPriority(Notification.PRIORITY_LOW);
            }
        }
        id++;
        notificationManager.notify(ID_ONGOING + id, builder.build());
    }

    public static class VerboseImportResponse {
        public boolean Duplicate;
        public int ImportId;
        public String DownloadUrl;
        public String RecordReference;
        public String Error;
        public String ErrorType;

        /**
         * With an error type the result is "type: error", trimmed, so ErrorType "Validation" with
         * no Error gives "Validation:". Otherwise Duplicate or ImportId 42 gives the uploadOK text
         * plus " (Ref: 42)", and all else gives "OK". Error text alone, without a type, does not
         * reach the first branch.
         */
        public String getResultDescription(final Context context) {
            if (ErrorType != null && !ErrorType.isEmpty()) {
                return String.format("%s: %s",
                        ErrorType,
                        (Error == null || Error.isEmpty()) ? "" : Error)
                        .trim();
            } else if (Duplicate || ImportId > 0) {
                return String.format("%s%s",
                        context.getResources().getText(R.string.uploadOK),
                        ImportId > 0 ? String.format(" (Ref: %d)", ImportId) : "")
                        .trim();
            } else {
                return "OK";
            }
        }
    }

    public static class UploadResult {
        public boolean UploadOK;
        public String NotificationMessage;
    }

    /**
     * Uploads the provided file to the required target
     *
     * @param fileToUpload File to upload
     * @throws Exception if the upload could not be completed
     */
    private UploadResult uploadFile(final File fileToUpload) throws Exception {

        UploadService.addLogEntry(String.format("Processing: %s", fileToUpload.getName()));

        final HttpURLConnection connection;
        final DataOutputStream outputStream;
        final DataInputStream inputStream;
        final FileInputStream fileInputStream;
        // The address is asked for per file, and a malformed one throws to the worker's catch.
        final URL url = new URL(delegate.getUploadAddress(this, fileToUpload));

        connection = (HttpURLConnection) url.openConnection();

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // The body is the file's bytes as they are, with no multipart wrapping or content type
        // set.
        connection.setRequestMethod("POST");

        connection.connect();

        final String resp;
        // The connection, and with it its streams, is released also when the upload fails part
        // way.
        try {
            outputStream = new DataOutputStream(connection.getOutputStream());
            fileInputStream = new FileInputStream(fileToUpload);

            try {
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                final byte[] buf = new byte[BUFFER_SIZE];

                int read;
                // Each read returns up to BUFFER_SIZE bytes and exactly that many are written, so
                // a 150 KiB file typically goes out as 64, 64 and 22 KiB. The loop ends when read
                // returns -1.
                while ((read = bufferedInputStream.read(buf, 0, BUFFER_SIZE)) != -1) {
                    outputStream.write(buf, 0, read);
                }
            } finally {
                // The file is closed even if writing to the connection throws part way.
                fileInputStream.close();
            }
            outputStream.flush();
            outputStream.close();

            // HttpURLConnection throws here for error status codes, and that reaches the worker as
            // a failed file.
            inputStream = new DataInputStream(connection.getInputStream());
            final InputStreamReader reader = new InputStreamReader(inputStream);
            final BufferedReader buffered = new BufferedReader(reader);
            // Only the first line of the reply is read; the rest of the body is ignored.
            resp = buffered.readLine();
            inputStream.close();
        } finally {
            connection.disconnect();
        }

        UploadService.addLogEntry(resp);

        UploadResult res = new UploadResult();
        // A plain "OK" reply means success. Any JSON that Gson can parse replaces this result, and
        // is successful unless it carries an error type or error text.
        res.UploadOK = resp.equalsIgnoreCase("OK");
        res.NotificationMessage = resp;

        try {
            final Gson gson = new Gson();
            final VerboseImportResponse result = gson.fromJson(resp, VerboseImportResponse.class);
            if (result != null) {
                // A JSON error reply is a failed upload, so the worker keeps the file for the next
                // round.
                res.UploadOK = StringHelper.isNullOrEmpty(result.ErrorType) && StringHelper.isNullOrEmpty(result.Error);
                // For JSON replies the description replaces the raw reply text shown in the
                // notification.
                res.NotificationMessage = result.getResultDescription(this);
            }
        } catch (Exception ignored) {
            //not json
        }

        return res;

    }

}
