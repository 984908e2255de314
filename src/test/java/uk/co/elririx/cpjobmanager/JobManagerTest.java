/*
 * Tests JobManager's file handling on a temporary root: listing, saving, deleting, reading a
 * damaged job and compressing. jobs comes from getInstance, so setUp points it at a new temporary
 * directory before every test and no test sees another's folders.
 */
package uk.co.elririx.cpjobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import uk.co.elririx.smartpressure.objects.PressureTestService;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest {

    final Context context = RuntimeEnvironment.getApplication();
    final JobManager jobs = JobManager.getInstance();
    File root;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("jobs").toFile();
        jobs.setRootPath(root);
    }

    @Test
    public void listingPrunesFoldersWithoutAJobAndADeletedJobIsNotFound() throws Exception {
        // A folder under the job type's directory with no job in it.
        new File(root, "PressureTestService/empty-folder").mkdirs();

        PressureTestService job = jobs.createNewJob(PressureTestService.class, null);
        jobs.saveJob(context, job);
        // Listing must return only the saved job and, as it lists, remove the empty folder.
        assertArrayEquals(new String[]{job.InternalJobReference}, jobs.getPendingJobs(context, PressureTestService.class));
        assertFalse(new File(root, "PressureTestService/empty-folder").exists());

        jobs.deleteJob(context, PressureTestService.class, job.InternalJobReference);
        assertNull(jobs.getJob(context, PressureTestService.class, job.InternalJobReference));
    }

    @Test
    public void aJobThatCannotBeWrittenReadOrZippedFailsAndLeavesNothingBehind() throws Exception {
        PressureTestService job = jobs.createNewJob(PressureTestService.class, null);

        // Writing to /dev/full fails for lack of space, so saveJob to that file must throw
        // IOException.
        assertThrows(IOException.class, () -> jobs.saveJob(context, job, new File("/dev/full")));

        File broken = new File(root, "PressureTestService/broken");
        broken.mkdirs();
        // A job.dat holding cut-off JSON that cannot be read as a job; deleting it by its folder
        // name must still remove the folder.
        Files.write(new File(broken, "job.dat").toPath(), "{\"InternalJobReference\":".getBytes());
        jobs.deleteJob(context, PressureTestService.class, "broken");
        assertFalse(broken.exists());

        jobs.saveJob(context, job);
        jobs.getJobFile(context, job, "photos").mkdirs();
        File uploads = Files.createTempDirectory("uploads").toFile();
        // Compressing the saved job with an empty photos folder must throw IOException and leave
        // nothing in uploads.
        assertThrows(IOException.class, () -> jobs.compressJob(context, job, uploads));
        assertArrayEquals(new String[0], uploads.list());
    }
}
