/*
 * A single Robolectric test that keeps an UpdateServer open on the default port for its whole run
 * and drives the main looper by hand. The splash is stepped by fixed clock jumps, then the update
 * runs one queued task at a time so tip and progress can be sampled between tasks. The Intent the
 * launcher starts is then reused to build MainActivity, whose quit dialog is read back from
 * ShadowAlertDialog.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;
import com.teltanex.rm1.AppHelper;
import com.teltanex.rm1.AppMainActivity;
import com.teltanex.rm1.MainActivity;
import com.teltanex.rm1.Waits;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.UpdateServer;

/**
 * Starts the launcher app against the stand-in update server: splash, configuration, game config,
 * the assemblies update after the non-Wi-Fi question, then the game and its quit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server serves the default folder; the finally below stops it even when a step
        // throws, so the port is not left bound for the next test.
        HttpServer server = UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_FOLDER));
        try {
            AppMainActivity launcher = Robolectric.buildActivity(AppMainActivity.class).setup().get();
            ViewSwitcher switcher = launcher.findViewById(com.molin.hdqcdck.sq.R.id.switcher);
            // Each pass prints the resource the switcher's current image was created from, then
            // moves the paused main looper 2 seconds ahead so timed posts can fire; two passes
            // print two entries.
            for (int i = 0; i < 2; i++) {
                ImageView shown = (ImageView) switcher.getCurrentView();
                System.out.println("splash: " + launcher.getResources().getResourceEntryName(
                        shadowOf(shown.getDrawable()).getCreatedFromResId()));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            TextView tips = launcher.findViewById(com.molin.hdqcdck.sq.R.id.lblProgress);
            ProgressBar progress = launcher.findViewById(com.molin.hdqcdck.sq.R.id.my_progress);

            // The question dialog has to be showing before the tip is read and the negative button
            // is clicked.
            AlertDialog question = Waits.dialog();
            System.out.println("tip: " + tips.getText());
            System.out.println("dialog: " + shadowOf(question).getTitle() + " / " + shadowOf(question).getMessage());
            question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            System.out.println("pressed: " + question.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

            Intent game = null;
            String shown = "";
            // Loops at most 2000 times: when the looper has nothing due it sleeps 5 ms so
            // background threads can post, otherwise it runs exactly one task; the loop ends as
            // soon as the launcher has started an activity.
            for (int i = 0; i < 2000 && game == null; i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(5);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                String now = "tip: " + tips.getText() + ", progress: " + progress.getProgress() + "/" + progress.getMax();
                // Prints only when the tip or progress changed, so a value repeated over many
                // tasks shows once.
                if (!now.equals(shown)) {
                    System.out.println(shown = now);
                }
                // getNextStartedActivity consumes the recorded Intent, so it is read once here and
                // kept in game.
                game = shadowOf(launcher).getNextStartedActivity();
            }
            // Lists whatever landed in the assembly folder during the update, with sizes, to show
            // what was downloaded.
            for (File f : AppHelper.getInstance().getAssemblyDir().listFiles()) {
                System.out.println("arrived: " + f.getName() + " (" + f.length() + " bytes)");
            }
            System.out.println("launcher finished: " + launcher.isFinishing() + ", started: " + game.getComponent().getClassName());

            // Building MainActivity from the launcher's own Intent gives the game the extras it
            // was started with.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
            AppHelper.quitApplicationWithAlert(main);
            // quitApplicationWithAlert is expected to show its dialog synchronously, so the latest
            // dialog is read right away.
            AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("quit dialog: " + shadowOf(quit).getMessage() + " [" + quit.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + quit.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        } finally {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
