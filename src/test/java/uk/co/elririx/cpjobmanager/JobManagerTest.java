package uk.co.elririx.cpjobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import uk.co.elririx.smartpressure.objects.PressureTestService;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest {

    @Test
    public void listingPrunesFoldersWithoutAJobAndADeletedJobIsNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("jobs").toFile();
        JobManager jobs = JobManager.getInstance();
        jobs.setRootPath(root);
        new File(root, "PressureTestService/empty-folder").mkdirs();

        PressureTestService job = jobs.createNewJob(PressureTestService.class, null);
        jobs.saveJob(context, job);
        assertArrayEquals(new String[]{job.InternalJobReference}, jobs.getPendingJobs(context, PressureTestService.class));
        assertFalse(new File(root, "PressureTestService/empty-folder").exists());

        jobs.deleteJob(context, PressureTestService.class, job.InternalJobReference);
        assertNull(jobs.getJob(context, PressureTestService.class, job.InternalJobReference));
    }
}
