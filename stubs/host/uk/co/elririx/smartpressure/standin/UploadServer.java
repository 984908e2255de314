/*
 * Small working replacement for the company's upload server (UploadHandler.axd), which is not here.
 * It takes the body of each POST, keeps it in its folder, and accepts it only when it is a zip that
 * holds job.dat: then it answers the verbose import result as one line of JSON. A zip without
 * job.dat gets an import error in the same JSON form; anything else it refuses with 400.
 */
package uk.co.elririx.smartpressure.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UploadServer {

    public final File folder;
    private final AtomicInteger imports = new AtomicInteger(1000);

    public UploadServer() {
        try {
            folder = Files.createTempDirectory("standin-uploads").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uploads it accepted, in order. */
    public File[] received() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        java.util.Arrays.sort(files);
        return files;
    }

    StandInServers.Answer handle(String method, byte[] body) throws IOException {
        if (!method.equals("POST"))
            return new StandInServers.Answer(405, "Only POST is taken");
        if (!holdsJob(body))
            return body.length > 1 && body[0] == 'P' && body[1] == 'K'
                    ? new StandInServers.Answer(200, "{\"ErrorType\":\"Invalid\",\"Error\":\"No job.dat in the zip\"}")
                    : new StandInServers.Answer(400, "Not a job file");
        int id = imports.incrementAndGet();
        Files.write(new File(folder, String.format("import-%d.zip", id)).toPath(), body);
        return new StandInServers.Answer(200, String.format("{\"ImportId\":%d,\"Duplicate\":false}", id));
    }

    static boolean holdsJob(byte[] body) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("job.dat"))
                    return true;
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
