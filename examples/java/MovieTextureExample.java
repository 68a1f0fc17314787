import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorreza.movietexture.Facade;
import com.teltanex.rm1.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the game's part of the movie texture plug-in: the bundled clip plays into texture 1 to its
 * end, a missing file is loaded into texture 2, and both are stopped. Robolectric's media
 * player plays the device's decoder, giving each clip a duration of 3 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieTextureExample {
    @Test
    public void play() {
        // Every data source gets a duration of 3000 ms and a preparation delay of 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Robolectric.buildActivity(MainActivity.class).setup();
        Facade facade = new Facade();
        facade.SetListener("MovieListener", "OnMovieMessage");
        facade.SetLog("OnMovieLog", false);

        facade.BindTexture(1);
        facade.BindTexture(2);
        facade.LoadAsync(1, "intro.mp4");
        // 50 ms is enough for the 10 ms preparation, so intro.mp4 is loaded before Play.
        idle(Duration.ofMillis(50));
        facade.LoadAsync(2, "missing.mp4");
        idle(Duration.ZERO);
        facade.Play(1);
        // After 1000 of the 3000 ms.
        idle(Duration.ofMillis(1000));
        System.out.println("IsPlaying " + facade.IsPlaying(1) + ", GetDuration " + facade.GetDuration(1)
                + ", GetCurrentPosition " + facade.GetCurrentPosition(1));
        facade.Pause(1);
        System.out.println("after Pause: IsPlaying " + facade.IsPlaying(1) + ", IsPaused " + facade.IsPaused(1));
        facade.Resume(1);
        // 2000 + 1100 ms passes the 3000 ms duration, so the clip plays to its end before Stop.
        facade.SeekTo(1, 2000);
        idle(Duration.ofMillis(1100));
        facade.Stop(1);
        idle(Duration.ZERO);
        System.out.println("after Stop: IsPlaying " + facade.IsPlaying(1) + ", GetDuration " + facade.GetDuration(1));
        facade.Stop(2);
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Messages sent to Unity appear here as log lines tagged "Unity". The log is cleared
        // afterwards so that each call prints only new lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game got: " + item.msg);
        }
        ShadowLog.clear();
    }
}
