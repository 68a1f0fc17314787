/*
 * One test that calls PushBridge in order on a started MainActivity and prints ISQUIT before and
 * after isQuit. The main looper is idled before printing, so posted work has run and logged; only
 * lines tagged PushManager or PushBridge are shown.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltanex.rm1.MainActivity;
import com.teltanex.rm1.PushBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Does the game's part of push: init, tags (valid, then invalid), alias and quit. */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void push() {
        Robolectric.buildActivity(MainActivity.class).setup();
        PushBridge bridge = PushBridge.getInstance();
        System.out.println("ISQUIT after getInstance: " + PushBridge.ISQUIT);
        bridge.initPush("PushListener", "OnPush");
        bridge.setTags("PushListener", "OnTags", "vip,level_10,服务器1");
        // The same setTags call with a space after the comma.
        bridge.setTags("PushListener", "OnTags", "a, b");
        bridge.setAlias("PushListener", "OnAlias", "player_42");
        bridge.isQuit();
        System.out.println("ISQUIT after isQuit: " + PushBridge.ISQUIT);
        // Runs tasks posted to the main thread before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("PushManager") || item.tag.equals("PushBridge")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
