/*
 * Robolectric tests of the channel adapter against the GameCenterSDK class, whose login and pay
 * outcomes each test sets beforehand. startGameAndSdk gives every test a fresh MainActivity and
 * channel, with pay set to unpaid and login to success; Answers records each callback in arrival
 * order so a test can compare what came back. sdkGot reads the lines the SDK logged under its tag,
 * and assertions pick them by position.
 */
package com.belvazo.msdk.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.nearme.game.sdk.GameCenterSDK;
import com.sun.net.httpserver.HttpServer;
import com.teltanex.rm1.MainActivity;
import com.teltanex.rm1.Waits;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class OppoTest {
    /**
     * Pay data with a rate of 10 and a goodscount of 60; the bad-data case swaps goodscount for
     * count.
     */
    static final String DATA = "{\"rate\":10,\"productname\":\"60元宝\",\"productdescription\":\"充值60元宝\",\"notifyurl\":\"http://localhost/notify\",\"goodscount\":60}";
    MainActivity game;
    Oppo oppo;

    static class Answers implements SQResultListener {
        /**
         * A Bundle for each success, "code msg" text for each failure.
         */
        final List<Object> got = new ArrayList<Object>();

        public void onSuccess(Bundle bundle) {
            got.add(bundle);
        }

        public void onFailture(int code, String msg) {
            got.add(code + " " + msg);
        }
    }

    @Before
    public void startGameAndSdk() {
        // Set before the channel is built, so the outcomes hold from its first call.
        GameCenterSDK.getInstance().setPayResult(GameCenterSDK.PAY_UNPAID);
        GameCenterSDK.getInstance().setLoginResult(GameCenterSDK.LOGIN_SUCCESS);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        oppo = new Oppo(game, new InitBean("30001", "appKey", "2001", 1), new Answers());
    }

    List<String> sdkGot() {
        return Waits.logged("GameCenterSDK");
    }

    @Test
    public void loginIsVerifiedByServerAndAnswersTheSsoid() throws Exception {
        HttpServer server = UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_FOLDER));
        try {
            Answers login = new Answers();
            oppo.login(game, login);
            // Verification answers on the main thread after a background request, so the test
            // waits for the first answer.
            Waits.until(() -> !login.got.isEmpty());
            Bundle bundle = (Bundle) login.got.get(0);
            // The logged line at index 1 must carry the same ssoid the listener got.
            assertEquals("login ssoid=" + bundle.getString("ssoid"), sdkGot().get(1));
            assertEquals(36, bundle.getString("token").length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledLoginAndRefusedVerificationReachTheListener() throws Exception {
        // With login result 1004 the cancel answer is already there when login returns; no wait is
        // needed.
        GameCenterSDK.getInstance().setLoginResult(1004);
        Answers cancelled = new Answers();
        oppo.login(game, cancelled);
        assertEquals("[203 取消登录]", cancelled.got.toString());

        GameCenterSDK.getInstance().setLoginResult(GameCenterSDK.LOGIN_SUCCESS);
        // No UpdateServer runs in this test, so verification fails and the listener gets the 203
        // failure.
        Answers unverified = new Answers();
        oppo.login(game, unverified);
        Waits.until(() -> !unverified.got.isEmpty());
        assertEquals("[203 登录失败]", unverified.got.toString());
    }

    Object pay(String data) {
        Answers pay = new Answers();
        oppo.pay(game, "o1", "", "", "1", "S1", "", "r1", "hero", 10, 6.0f, 10, "moid-1", data, pay);
        // Every pay outcome must arrive during the call, and only once.
        assertEquals(1, pay.got.size());
        return pay.got.get(0);
    }

    @Test
    public void payAnswersUnpaidPaidCancelledAndBadData() {
        assertEquals("203 支付失败", pay(DATA));
        assertTrue(sdkGot().get(1).contains("amount=600"));
        GameCenterSDK.getInstance().setPayResult(GameCenterSDK.PAY_SUCCESS);
        assertTrue(pay(DATA) instanceof Bundle);
        GameCenterSDK.getInstance().setPayResult(GameCenterSDK.PAY_CANCELLED);
        assertEquals("203 取消支付", pay(DATA));

        // Bad data is refused before the SDK is called: the SDK log has no new line afterwards.
        int calls = sdkGot().size();
        assertEquals("203 充值失败, 0x00000000", pay(DATA.replace("\"goodscount\":60", "\"count\":60")));
        assertEquals(calls, sdkGot().size());
    }

    @Test
    public void roleInfoIsReportedAsGiven() {
        HashMap<String, String> role = new HashMap<String, String>();
        role.put("serverId", "5");
        role.put("roleName", "abc");
        role.put("roleLevel", "10");
        oppo.submitRoleInfo(role);
        // The role map's serverId, roleName and roleLevel show up as service, role and grade, with
        // gameId from InitBean.
        assertEquals("report ReportUserGameInfoParam{gameId=2001, service=5, role=abc, grade=10}", sdkGot().get(1));
    }

    @Test
    public void logoutExitsTheGame() {
        Answers logout = new Answers();
        oppo.logout(game, logout);
        // Logout finishes the activity and still answers with a success Bundle.
        assertTrue(game.isFinishing());
        assertTrue(logout.got.get(0) instanceof Bundle);
    }
}
