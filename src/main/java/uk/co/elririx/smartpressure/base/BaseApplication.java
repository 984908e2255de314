/*
 * Runs once at process start, before any activity. It points JobManager at the job root folder and
 * sends JobManager and StatusManager log messages to Android's log under the app tag. It then sets
 * up HyperLog at verbose level, logs the start, and names the main thread "ui".
 */
package uk.co.elririx.smartpressure.base;

import android.app.Application;
import android.util.Log;

import com.hypertrack.hyperlog.HyperLog;

import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.smartpressure.objects.Common;

public class BaseApplication extends Application {

    @Override
    public void onCreate(){
        super.onCreate();

        // Set before any activity starts, so job storage always has a root path.
        JobManager.getInstance().setRootPath(Common.getJobRootPath(this));
        JobManager.getInstance().setLogCallback(message -> {
            Log.i(Common.TAG, message);
        });

        StatusManager.getInstance().setLogCallback(message -> Log.i(Common.TAG, message));

        // Stored logs are deleted on every start, once the log is open, so only this run's logs
        // remain.
        HyperLog.initialize(this);
        HyperLog.deleteLogs();
        HyperLog.setLogLevel(Log.VERBOSE);

        HyperLog.v(Common.TAG, "Application starting");

        // Application.onCreate runs on the main thread, so this renames that thread, as seen in
        // thread dumps and logs.
        Thread.currentThread().setName("ui");
    }
}
