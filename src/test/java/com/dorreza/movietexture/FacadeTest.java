/*
 * Exercises Facade's movie texture calls under Robolectric and reads its replies as JSON from
 * messages logged under the "Unity" tag. Each test binds a texture id, loads a clip and drives
 * playback by advancing the paused main looper. gameGot turns the log written so far into a list
 * of replies, then clears it. Every media source is faked as a 1000 ms clip that takes 10 ms to
 * prepare, so timed looper advances decide when load and completion replies appear.
 */
package com.dorreza.movietexture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.teltanex.rm1.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Facade.
     */
    Facade facade = new Facade();

    @Before
    public void startGame() {
        // Every data source reports a 1000 ms duration and a 10 ms preparation delay; the
        // completion test's 1000 ms advance relies on that duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        Robolectric.buildActivity(MainActivity.class).setup();
        facade.SetListener("MovieListener", "OnMovieMessage");
    }

    List<JSONObject> gameGot() throws Exception {
        // 20 ms is past the 10 ms preparation delay, so a load started just before has replied by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<JSONObject> got = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg.startsWith("UnitySendMessage MovieListener.OnMovieMessage: "));
            // The reply's JSON starts at the first brace, and the prefix checked above holds none.
            got.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
        }
        // Clearing makes the next call return only replies sent after this one.
        ShadowLog.clear();
        return got;
    }

    @Test
    public void clipLoadsAndPlaysToItsEnd() throws Exception {
        facade.BindTexture(7);
        facade.LoadAsync(7, "intro.mp4");
        JSONObject loaded = gameGot().get(0);
        // In these tests MethodIDType 0 marks a load reply and 1 marks a completion reply.
        assertEquals(0, loaded.getInt("MethodIDType"));
        assertEquals(7, loaded.getInt("NativeTextureID"));
        assertEquals(Facade.ResultType.SUCCESS.ToInt(), loaded.getInt("Result"));

        facade.Play(7);
        assertTrue(facade.IsPlaying(7));
        assertEquals(1000, facade.GetDuration(7));
        // Advancing by the full 1000 ms clip length lets playback reach its end, and the following
        // gameGot picks up the completion reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        JSONObject completed = gameGot().get(0);
        assertEquals(1, completed.getInt("MethodIDType"));
        assertEquals(Facade.CompletedType.PLAYBACK_COMPLETION.ToInt(), completed.getInt("CompletedType"));
        assertFalse(facade.IsPlaying(7));
    }

    @Test
    public void missingAssetAndMediaErrorFailTheLoad() throws Exception {
        facade.BindTexture(1);
        facade.LoadAsync(1, "missing.mp4");
        assertEquals(Facade.ResultType.FAILED_FILE_NOT_EXIST.ToInt(), gameGot().get(0).getInt("Result"));

        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of each MediaPlayer created from here on, so index 0 is the one the
        // next LoadAsync makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // With a preparation delay of -1, the test expects the error invoked below to be the
        // load's only reply.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        facade.LoadAsync(1, "intro.mp4");
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0);
        List<JSONObject> got = gameGot();
        assertEquals(1, got.size());
        assertEquals(Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT.ToInt(), got.get(0).getInt("Result"));
    }

    @Test
    public void stopSendsForceStopAndForgetsTheId() throws Exception {
        facade.BindTexture(3);
        facade.LoadAsync(3, "intro.mp4");
        gameGot();
        facade.Play(3);
        facade.Stop(3);
        List<JSONObject> got = gameGot();
        assertEquals(1, got.size());
        assertEquals(Facade.CompletedType.FORCE_STOP.ToInt(), got.get(0).getInt("CompletedType"));
        assertFalse(facade.IsPlaying(3));

        // The first Stop removed id 3, so a second Stop and a Play both send nothing.
        facade.Stop(3);
        facade.Play(3);
        assertTrue(gameGot().isEmpty());
    }

    @Test
    public void callsOnAnUnboundIdDoNothing() throws Exception {
        // Id 9 was never bound, and the test expects no replies, a duration of 0 and no playback.
        facade.LoadAsync(9, "intro.mp4");
        facade.Play(9);
        facade.Stop(9);
        assertTrue(gameGot().isEmpty());
        assertEquals(0, facade.GetDuration(9));
        assertFalse(facade.IsPlaying(9));
    }
}
