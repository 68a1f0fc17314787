/*
 * Runs AppMainActivity, the launcher, from splash to game start against a local update server, and
 * checks its dialogs, progress text, downloaded assemblies and the files it leaves behind.
 * Launcher tests wait out the 4 s splash with launchPastSplash. They then use Waits to idle the
 * main looper while background threads fetch the config, the logic catalog and the assemblies.
 * Failure cases serve a copy of the stubs/update-server tree with one file altered, or no server
 * at all, and expect a quit/retry alert whose negative button retries. Other tests cover the HTTP
 * timeout, version comparison, channel line parsing, splash timing, an unlisted package and the
 * quit dialog.
 */
package com.teltanex.rm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;
import com.sy37.sdk.res.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * A fixed port rather than a free one, because the config written in
     * upToDateStartsGameWithoutDownload points its logicUrl at this port; the other tests serve or
     * withhold a server on it too.
     */
    static final int SERVER_PORT = 18631;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    @After
    public void stopServer() {
        // server stays null in tests that start none.
        if (server != null) server.stop(0);
    }

    AppMainActivity launchPastSplash() {
        AppMainActivity launcher = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // 4 s covers two splash images of 2 s each, as
        // splashShowsEachImageTwoSecondsThenMainLayout checks, leaving the main layout up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return launcher;
    }

    File serverCopy() throws Exception {
        // Copies the four served files into a temporary tree, so a test can alter one without
        // touching stubs/update-server; mkdirs creates logic/2 first.
        File root = folder.newFolder("server");
        for (String path : new String[] {"gameconfig.json", "logic/2.xml", "logic/2/Assembly-CSharp.dll", "logic/2/Assembly-CSharp-firstpass.dll"}) {
            File to = new File(root, path);
            to.getParentFile().mkdirs();
            Files.copy(new File("stubs/update-server", path).toPath(), to.toPath());
        }
        return root;
    }

    String text(AppMainActivity launcher) {
        return ((TextView) launcher.findViewById(com.molin.hdqcdck.sq.R.id.lblProgress)).getText().toString();
    }

    @Test
    public void updatesAssembliesFromServerAndStartsGame() throws Exception {
        server = UpdateServer.start(SERVER_PORT, new File("stubs/update-server"));
        AppMainActivity launcher = launchPastSplash();
        // The first dialog asks about Wi-Fi. Its negative button lets the update go ahead, after
        // which the launcher finishes.
        AlertDialog question = Waits.dialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("Wi-Fi"));
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Waits.until(() -> launcher.isFinishing());

        // Once the update is done, the launcher's next started activity is MainActivity.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(100, ((ProgressBar) launcher.findViewById(com.molin.hdqcdck.sq.R.id.my_progress)).getProgress());
        AppHelper helper = AppHelper.getInstance();
        for (String name : new String[] {"Assembly-CSharp.dll", "Assembly-CSharp-firstpass.dll"}) {
            // Each saved assembly must have the same MD5 as the served one.
            assertEquals(AppHelper.getFileMD5(new File("stubs/update-server/logic/2", name)), AppHelper.getFileMD5(helper.getLocalAssemblyFile(name)));
        }
        // Only the two served assemblies are expected locally; UnityEngine.UI.dll is not.
        assertFalse(helper.getLocalAssemblyFile("UnityEngine.UI.dll").exists());
        assertTrue(helper.loadLocalLogicCatalog().contains("Version=\"2\""));
        assertTrue(helper.getAssemblyVersionDoneFile().exists());
    }

    @Test
    public void upToDateStartsGameWithoutDownload() throws Exception {
        // Serves only a config with version and logicVersion 1. The test expects no Wi-Fi
        // question, no assembly directory and the up-to-date text.
        File root = folder.newFolder("server");
        Files.write(new File(root, "gameconfig.json").toPath(),
                "{\"appVersion\":{\"Android\":{\"version\":\"1\",\"logicVersion\":\"1\",\"logicUrl\":\"http://localhost:18631/logic\"}}}".getBytes());
        server = UpdateServer.start(SERVER_PORT, root);
        AppMainActivity launcher = launchPastSplash();
        Waits.until(() -> launcher.isFinishing());

        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(launcher.getString(R.string.assemblies_up_to_date), text(launcher));
        assertFalse(AppHelper.getInstance().getAssemblyDir().exists());
    }

    @Test
    public void configDownloadFailureOffersQuitAndRetry() throws Exception {
        // No server listens yet, so the config fetch fails. The alert offers quit on the positive
        // button and retry on the negative one.
        AppMainActivity launcher = launchPastSplash();
        AlertDialog alert = Waits.dialog();
        assertEquals(launcher.getString(R.string.config_download_failed), shadowOf(alert).getMessage().toString());
        assertEquals(launcher.getString(R.string.quit), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(launcher.getString(R.string.retry), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Starting the server before pressing retry lets the second attempt reach the Wi-Fi
        // question, shown as a new dialog.
        server = UpdateServer.start(SERVER_PORT, new File("stubs/update-server"));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog question = Waits.dialog();
        assertTrue(question != alert && shadowOf(question).getMessage().toString().contains("Wi-Fi"));
    }

    @Test
    public void configFetchGivesUpOnAServerThatNeverAnswers() throws Exception {
        // The socket accepts connections at the system level but never answers, so only the 500 ms
        // timeout passed to httpGet can end the request; the callback must report -1 within 5 s.
        try (ServerSocket silent = new ServerSocket(0)) {
            CountDownLatch answered = new CountDownLatch(1);
            // A one-element array lets the lambda hand the error code back to the test.
            int[] code = {0};
            AppHelper.httpGet("http://localhost:" + silent.getLocalPort() + "/gameconfig.json", (err, input) -> {
                code[0] = err;
                answered.countDown();
            }, 500);
            assertTrue(answered.await(5, TimeUnit.SECONDS));
            assertEquals(-1, code[0]);
        }
    }

    @Test
    public void serverLogicTenIsNewerThanInstalledNine() throws Exception {
        AppMainActivity launcher = launchPastSplash();
        // No server runs here, so this waits for the config failure alert before the version
        // fields below are overwritten.
        Waits.dialog();
        AppHelper helper = AppHelper.getInstance();
        // Version codes are strings. Compared as text, "10" sorts before "9", but the test expects
        // 10 to count as newer: checkGameAssemblies returns false and the downloaded file is kept.
        helper.INSTALLED_LOGIC_VERSION_CODE = "9";
        helper.WEB_LOGIC_VERSION_CODE = "10";
        File downloaded = helper.getLocalAssemblyFile("Assembly-CSharp.dll");
        assertTrue(AppHelper.saveDataToFile(downloaded, new byte[1]));
        assertFalse(launcher.checkGameAssemblies());
        assertTrue(downloaded.exists());
    }

    @Test
    public void emptyCatalogOffersQuitAndRetry() throws Exception {
        File root = serverCopy();
        File catalog = new File(root, "logic/2.xml");
        byte[] served = Files.readAllBytes(catalog.toPath());
        // An empty catalog file makes the catalog fetch fail. The served bytes are written back
        // before retry, so the second try reaches the Wi-Fi question.
        Files.write(catalog.toPath(), new byte[0]);
        server = UpdateServer.start(SERVER_PORT, root);
        AppMainActivity launcher = launchPastSplash();
        AlertDialog alert = Waits.dialog();
        assertEquals(launcher.getString(R.string.catalog_download_failed), shadowOf(alert).getMessage().toString());

        Files.write(catalog.toPath(), served);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog question = Waits.dialog();
        assertTrue(question != alert && shadowOf(question).getMessage().toString().contains("Wi-Fi"));
    }

    @Test
    public void channelLineWithEmptyPushFieldsLoads() {
        AppHelper.ChannelInfo channel = AppHelper.getInstance().new ChannelInfo();
        // Split on '|', the line has eleven fields with the last three empty; the test expects it
        // to load with PushAppSecret empty.
        assertTrue(channel.loadWithALine("2|OPPO|Oppo|com.example.game|2001|key|pay|1|||"));
        assertEquals("", channel.PushAppSecret);
    }

    @Test
    public void md5MismatchReachesRetryAlert() throws Exception {
        File root = serverCopy();
        File dll = new File(root, "logic/2/Assembly-CSharp.dll");
        byte[] changed = Files.readAllBytes(dll.toPath());
        // Flipping the lowest bit of the first byte changes the file's MD5, so the downloaded
        // assembly fails its check.
        changed[0] ^= 1;
        Files.write(dll.toPath(), changed);
        server = UpdateServer.start(SERVER_PORT, root);
        AppMainActivity launcher = launchPastSplash();
        AlertDialog question = Waits.dialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Waits for the question to be replaced first; otherwise Waits.dialog would return the
        // question, which is still showing.
        Waits.until(() -> Waits.currentDialog() != question);
        AlertDialog retry = Waits.dialog();
        assertEquals(launcher.getString(R.string.update_failed), shadowOf(retry).getMessage().toString());
        assertFalse(launcher.isFinishing());
        // A failed update must leave the launcher running and must not create the done marker.
        assertFalse(AppHelper.getInstance().getAssemblyVersionDoneFile().exists());
    }

    @Test
    public void splashShowsEachImageTwoSecondsThenMainLayout() {
        AppMainActivity launcher = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ViewSwitcher switcher = launcher.findViewById(com.molin.hdqcdck.sq.R.id.switcher);
        ImageView shown = (ImageView) switcher.getCurrentView();
        // The first image is splash_0. It stays through 1.5 s and switches at 2 s to splash_1, and
        // the main layout's progress bar appears only 2 s after that.
        assertEquals(com.molin.hdqcdck.sq.R.drawable.splash_0, shadowOf(shown.getDrawable()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(shown, switcher.getCurrentView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shown = (ImageView) switcher.getCurrentView();
        assertEquals(com.molin.hdqcdck.sq.R.drawable.splash_1, shadowOf(shown.getDrawable()).getCreatedFromResId());
        assertNull(launcher.findViewById(com.molin.hdqcdck.sq.R.id.my_progress));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(launcher.findViewById(com.molin.hdqcdck.sq.R.id.my_progress) instanceof ProgressBar);
    }

    /**
     * Reports a package name that the launcher's channel list lacks.
     */
    public static class OtherPackageLauncher extends AppMainActivity {
        @Override
        public String getPackageName() {
            return "com.example.unlisted";
        }
    }

    @Test
    public void packageMissingFromChannelListShowsSettingsTip() {
        // Registers that package with empty metadata so that the package manager knows it.
        PackageInfo unlisted = new PackageInfo();
        unlisted.packageName = "com.example.unlisted";
        unlisted.applicationInfo = new ApplicationInfo();
        unlisted.applicationInfo.packageName = unlisted.packageName;
        unlisted.applicationInfo.metaData = new Bundle();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlisted);

        AppMainActivity launcher = Robolectric.buildActivity(OtherPackageLauncher.class).setup().get();
        assertEquals(launcher.getString(R.string.no_channel_config), text(launcher));
        // Ten seconds later, the launcher has still started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void quitDialogQuitsOnlyWhenConfirmed() {
        // The negative button only closes the quit question; the positive one kills the process,
        // which ShadowProcess records.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.quitApplicationWithAlert(game);
        AlertDialog quit = Waits.currentDialog();
        assertEquals(game.getString(R.string.quit_question), shadowOf(quit).getMessage().toString());

        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's effects run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quit.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        AppHelper.quitApplicationWithAlert(game);
        Waits.currentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
