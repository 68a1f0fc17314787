/*
 * Downloads files from a local HTTP server with AsyncDownloader and checks the saved bytes, the
 * progress reports, and the failed list and error text its result callback receives. Each test
 * serves a temporary folder through UpdateServer on a free port. download queues one task per
 * name, runs the downloader as a thread and waits for it. The last test checks TimeoutWatchDog on
 * its own.
 */
package com.teltanex.plugin.webutils.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    File served;
    File saveTo;
    /**
     * Filled by onProgress in the order reports arrive; the tests read the last one.
     */
    final List<Float> progress = new ArrayList<Float>();
    List<AsyncDownloader.DownloadFileInfo> failed;
    String error;
    /**
     * download copies this field into each new downloader, so a test can replace it before calling
     * download.
     */
    AsyncDownloader.HttpDownloadProgress onProgress = p -> progress.add(p);

    @Before
    public void serveTwoFiles() throws Exception {
        served = folder.newFolder("served");
        // Not created here; the tests expect the downloads to land in this nested path anyway.
        saveTo = new File(folder.getRoot(), "app/downloads");
        Files.write(new File(served, "a.bin").toPath(), new byte[2500]);
        Files.write(new File(served, "b.txt").toPath(), "second file".getBytes());
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        server = UpdateServer.start(0, served);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void download(String... names) throws InterruptedException {
        AsyncDownloader downloader = new AsyncDownloader();
        downloader.onProgress = onProgress;
        downloader.onResult = (files, err) -> { failed = files; error = err; };
        for (String name : names) {
            // The expected size is the served file's length, which is 0 for a name not in the
            // folder, such as missing.bin.
            downloader.pushDownloadTask(base + name, new File(saveTo, name).getPath(), (int) new File(served, name).length());
        }
        downloader.start();
        // join waits at most 10 s and returns even if the downloader is still running.
        downloader.join(10000);
    }

    @Test
    public void filesArriveWithProgressToOne() throws Exception {
        download("a.bin", "b.txt");
        for (String name : new String[] {"a.bin", "b.txt"}) {
            assertArrayEquals(Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(new File(saveTo, name).toPath()));
        }
        // The last progress report must be exactly 1.0.
        assertEquals(1.0f, progress.get(progress.size() - 1), 0.0f);
        assertNull(failed);
        assertEquals("", error);
    }

    @Test
    public void failedUrlReachesFailedListWithError() throws Exception {
        // The missing first file fails, yet b.txt queued after it is still saved.
        download("missing.bin", "b.txt");
        assertEquals(1, failed.size());
        assertEquals(base + "missing.bin", failed.get(0).url);
        assertTrue(error.contains("missing.bin"));
        assertTrue(new File(saveTo, "b.txt").exists());
    }

    @Test
    public void interruptionFailsThePartlyReadFileAndTheQueuedOnes() throws Exception {
        // Interrupts whichever thread makes the first progress report. The test expects a.bin,
        // partly read, and b.txt, still queued, both in the failed list in queue order.
        onProgress = p -> Thread.currentThread().interrupt();
        download("a.bin", "b.txt");
        assertEquals(2, failed.size());
        assertEquals(base + "a.bin", failed.get(0).url);
        assertEquals(base + "b.txt", failed.get(1).url);
        assertTrue(error.contains("a.bin"));
    }

    @Test
    public void watchDogFiresPastItsLimitOnlyWhenNotReset() throws Exception {
        AtomicInteger timeouts = new AtomicInteger();
        TimeoutWatchDog watchDog = new TimeoutWatchDog(1000, timeouts::incrementAndGet);
        watchDog.start();
        // Fifteen resets 100 ms apart span 1.5 s, past the 1000 ms limit. Seeing no timeout shows
        // that each reset restarts the count.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            watchDog.reset();
        }
        assertEquals(0, timeouts.get());
        // 1.5 s with no reset exceeds the limit, so at least one timeout fires; interrupt then
        // ends the thread.
        Thread.sleep(1500);
        watchDog.interrupt();
        watchDog.join();
        assertTrue(timeouts.get() > 0);
        assertFalse(watchDog.isAlive());
    }
}
