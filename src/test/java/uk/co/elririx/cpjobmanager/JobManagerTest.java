package uk.co.elririx.cpjobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import uk.co.elririx.smartpressure.objects.PressureTestService;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest {

    @Test
    public void aJobIsSavedReadListedZippedForUploadAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("jobs").toFile();
        File uploads = Files.createTempDirectory("uploads").toFile();
        JobManager jobs = JobManager.getInstance();
        jobs.setRootPath(root);
        new File(root, "PressureTestService/empty-folder").mkdirs();

        PressureTestService job = jobs.createNewJob(PressureTestService.class, null);
        job.Project = "JOB-7";
        job.TargetPressure = 1133;
        jobs.saveJob(context, job);

        PressureTestService read = jobs.getJob(context, PressureTestService.class, job.InternalJobReference);
        assertEquals("JOB-7", read.Project);
        assertEquals(1133, read.TargetPressure, 0);
        assertArrayEquals(new String[]{job.InternalJobReference}, jobs.getPendingJobs(context, PressureTestService.class));
        assertFalse(new File(root, "PressureTestService/empty-folder").exists());

        File zip = jobs.compressJob(context, job, uploads);
        assertEquals(new File(uploads, job.InternalJobReference + ".zip"), zip);
        try (ZipFile file = new ZipFile(zip)) {
            assertNotNull(file.getEntry("job.dat"));
        }
        assertEquals(0, jobs.getPendingJobs(context, PressureTestService.class).length);

        jobs.saveJob(context, job);
        jobs.deleteJob(context, PressureTestService.class, job.InternalJobReference);
        assertNull(jobs.getJob(context, PressureTestService.class, job.InternalJobReference));
    }
}
