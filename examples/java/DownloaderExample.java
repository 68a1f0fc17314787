/*
 * A single test that runs AsyncDownloader against a server on a free port serving a temporary
 * folder. Callbacks are set before start: progress resets the watchdog, and onResult lists failed
 * URLs and releases a latch. The test thread blocks on that latch, then stops the watchdog and
 * server and prints the first line of each saved file.
 */
import com.sun.net.httpserver.HttpServer;
import com.teltanex.plugin.webutils.downloader.AsyncDownloader;
import com.teltanex.plugin.webutils.downloader.TimeoutWatchDog;
import com.teltanex.rm1.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

/** Does the game's part of a download: two files and one missing URL, with a watchdog over it. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderExample {
    @Test
    public void download() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        File served = Files.createTempDirectory("served").toFile();
        // The notice text repeated 100 times makes a file large enough for several progress
        // reports.
        Files.write(new File(served, "notice.txt").toPath(), "今日公告：服务器维护完成。\n".repeat(100).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "config.json").toPath(), "{\"event\": \"spring\", \"open\": true}\n".getBytes(StandardCharsets.UTF_8));
        HttpServer server = UpdateServer.start(0, served);
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        File saveTo = new File(game.getFilesDir(), "downloads");

        // Count 1: onResult is the single event the test waits for.
        final CountDownLatch done = new CountDownLatch(1);
        final AsyncDownloader downloader = new AsyncDownloader();
        final TimeoutWatchDog watchDog = new TimeoutWatchDog(5000, downloader);
        downloader.onProgress = new AsyncDownloader.HttpDownloadProgress() {
            @Override
            public void OnProgress(float progress) {
                // Each progress report resets the watchdog, so only a stall longer than its limit
                // reaches the timeout path.
                watchDog.reset();
                System.out.println("progress: " + progress);
            }
        };
        downloader.onDownloadTimeout = new AsyncDownloader.DoDownloadTimeoutProcess() {
            @Override
            public void OnDoTimeout() {
                System.out.println("download timed out");
            }
        };
        downloader.onResult = new AsyncDownloader.HttpDownloadFilesResult() {
            @Override
            public void OnResult(List<AsyncDownloader.DownloadFileInfo> files, String error) {
                // A null list is treated as no failed files.
                for (AsyncDownloader.DownloadFileInfo failed : files == null ? List.<AsyncDownloader.DownloadFileInfo>of() : files) {
                    System.out.println("failed: " + failed.url);
                }
                System.out.println("error: " + error);
                done.countDown();
            }
        };
        for (String name : new String[] {"notice.txt", "config.json"}) {
            // The expected size is the served file's length, cast to int.
            downloader.pushDownloadTask(base + name, new File(saveTo, name).getPath(), (int) new File(served, name).length());
        }
        // No file of this name exists in the served folder, and the expected size passed is 0.
        downloader.pushDownloadTask(base + "missing.bin", new File(saveTo, "missing.bin").getPath(), 0);
        downloader.start();
        watchDog.start();
        // Blocks until onResult counts down; nothing else releases it.
        done.await();
        watchDog.interrupt();
        server.stop(0);

        for (File f : saveTo.listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Prints up to the first newline; both served files end with one, so indexOf never
            // returns -1 for them.
            System.out.println("arrived: " + f.getName() + " (" + f.length() + " bytes): " + text.substring(0, text.indexOf('\n')));
        }
    }
}
