/*
 * A single test that runs each channel call once and prints every answer through a labelled
 * listener. Login and changeAccount answer asynchronously, so waitForAnswer pumps the main looper
 * after them; the other calls are printed as they return. The UpdateServer runs throughout for
 * login verification, and the SDK's log lines are printed at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Oppo;
import com.sun.net.httpserver.HttpServer;
import com.teltanex.rm1.MainActivity;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.UpdateServer;

/**
 * Does the game's part of the Oppo channel: init, login (verified by the stand-in server), pay with
 * and without a field of the data JSON, role info, change account and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class OppoExample {
    /**
     * Builds a listener that prefixes every answer with the call's label; on success each Bundle
     * key is printed as key=value.
     */
    static SQResultListener printing(final String call) {
        return new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                StringBuilder fields = new StringBuilder();
                for (String key : bundle.keySet()) {
                    fields.append(' ').append(key).append('=').append(bundle.get(key));
                }
                System.out.println(call + " onSuccess:" + fields);
            }

            @Override
            public void onFailture(int code, String msg) {
                System.out.println(call + " onFailture: " + code + " " + msg);
            }
        };
    }

    /**
     * About one second: 40 rounds of a 25 ms sleep, letting the background request finish, then
     * idling the main looper so its posted callback runs.
     */
    static void waitForAnswer() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void oppo() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        HttpServer server = UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_FOLDER));
        try {
            // The init listener is passed here, so init results are printed as the constructor
            // runs.
            Oppo oppo = new Oppo(game, new InitBean("30001", "oppoAppKey", "2001", 1), printing("init"));
            oppo.login(game, printing("login"));
            waitForAnswer();

            // The notify URL points at port 18631 on this machine.
            String data = "{\"rate\": 10, \"productname\": \"60元宝\", \"productdescription\": \"充值60元宝\","
                    + " \"notifyurl\": \"http://localhost:18631/notify\", \"goodscount\": 60}";
            oppo.pay(game, "order-1", "", "", "1", "S1", "", "r1", "hero", 10, 6.0f, 10, "moid-1", data, printing("pay"));
            // The second pay swaps the goodscount key for count, leaving everything else the same,
            // to show the answer when that field is absent.
            oppo.pay(game, "order-2", "", "", "1", "S1", "", "r1", "hero", 10, 6.0f, 10, "moid-2",
                    data.replace("\"goodscount\": 60", "\"count\": 60"), printing("pay without goodscount"));

            HashMap<String, String> role = new HashMap<String, String>();
            role.put("serverId", "5");
            role.put("roleName", "hero");
            role.put("roleLevel", "10");
            oppo.submitRoleInfo(role);

            oppo.changeAccount(game, printing("changeAccount"));
            waitForAnswer();
            oppo.logout(game, printing("logout"));
            // Shows whether logout finished the activity.
            System.out.println("game finishing after logout: " + game.isFinishing());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameCenterSDK")) {
                System.out.println("SDK got: " + item.msg);
            }
        } finally {
            server.stop(0);
        }
    }
}
