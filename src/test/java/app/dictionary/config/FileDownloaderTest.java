/*
 * Serves a random 600 KiB file from a DictionaryServer on a free port and downloads it with
 * FileDownloader. The download is paused from inside the first progress callback, then resumed.
 * The listener writes into the test's fields, and waitFor polls those fields until the download
 * thread ends or a finish or error arrives. The paused file must hold exactly the first chunk's
 * bytes. After resuming, the whole file must match the served bytes, so a resume that restarted
 * from zero or skipped bytes would fail the byte comparison.
 */
package app.dictionary.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dictserver.DictionaryServer;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Test;

/** The whole dictionary file downloaded from the dictionary server stand-in, paused and resumed. */
public class FileDownloaderTest {
    File finished;
    Throwable failed;
    /**
     * Stays -1 until the first progress call with done above zero. That call records the count and
     * pauses, so later calls never pause again.
     */
    long firstChunk = -1;

    @Test
    public void downloadPausesAndResumes() throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        byte[] content = new byte[600 * 1024];
        // A fixed seed gives the same bytes on every run, so a failure can be repeated.
        new Random(1).nextBytes(content);
        Files.write(new File(folder, "big.pdb").toPath(), content);
        // Port 0 lets the server take any free port, which the URL below reads back through
        // getPort.
        DictionaryServer server = new DictionaryServer(folder, 0);
        File dest = new File(Files.createTempDirectory("downloads").toFile(), "big.pdb");
        try {
            // A one-element array lets the anonymous listener reach the downloader it is handed
            // to, since a captured local must be effectively final and is not yet assigned while
            // the listener is built.
            FileDownloader[] downloader = new FileDownloader[1];
            downloader[0] = new FileDownloader(new FileDownloader.DownloadListener() {
                public void onBusy() {
                }

                public void onFinish(File file) {
                    finished = file;
                }

                public void onError(File file, Throwable tr) {
                    failed = tr;
                }

                public void onBytesDownloaded(File file, long total, long done) {
                    if (done > 0 && firstChunk < 0) {
                        firstChunk = done;
                        downloader[0].pauseAll();
                    }
                }
            });
            downloader[0].startDownload(new URL("http://localhost:" + server.getPort() + "/big.pdb"), dest);
            FileDownloader.DownloadTask task = downloader[0].findDownload(dest);
            // A null thread is taken as the paused download having stopped writing, so the length
            // check below does not race the writer.
            waitFor(() -> task.thread == null);
            assertNull(finished);
            assertTrue(firstChunk > 0 && firstChunk < content.length);
            // The partial file length must equal the bytes reported, so the resume has a correct
            // offset to continue from.
            assertEquals(firstChunk, dest.length());

            assertTrue(downloader[0].resumeDownload(dest));
            // Waiting on either outcome lets an error end the wait early and show up in the next
            // assert rather than as a timeout.
            waitFor(() -> finished != null || failed != null);
            assertNull(failed);
            assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls every 10 ms for up to 2000 rounds, about 20 seconds. It then checks once more, so a
     * condition met during the last sleep still passes.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue("timed out", done.getAsBoolean());
    }
}
