/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 * Sign-in and billing are services that can't be had: sign-in answers each login with a fresh
 * token and ssoid unless a test sets a failure with setLoginResult, and billing answers unpaid
 * unless a test sets another answer with setPayResult.
 * Each call is written to android.util.Log (tag "GameCenterSDK").
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterSDK {
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_UNPAID = 1010;
    public static final int PAY_CANCELLED = 1004;
    public static final int LOGIN_SUCCESS = 0;

    private static final String TAG = "GameCenterSDK";
    private static GameCenterSDK instance = null;

    private GameCenterSettings settings = null;
    private String token = null;
    private String ssoid = null;
    private int payResult = PAY_UNPAID;
    private int loginResult = LOGIN_SUCCESS;

    public static void init(GameCenterSettings settings, Context context) {
        getInstance().settings = settings;
        Log.i(TAG, "init appId=" + settings.appId + " portrait=" + settings.orientation);
    }

    public static synchronized GameCenterSDK getInstance() {
        if (instance == null) {
            instance = new GameCenterSDK();
        }
        return instance;
    }

    /** For tests only: the answer billing gives from now on (PAY_SUCCESS, or a failure code). */
    public void setPayResult(int resultCode) {
        payResult = resultCode;
    }

    /** For tests only: the answer sign-in gives from now on (LOGIN_SUCCESS, or a failure code). */
    public void setLoginResult(int resultCode) {
        loginResult = resultCode;
    }

    public void doLogin(Context context, ApiCallback callback) {
        if (settings == null) {
            callback.onFailure("SDK not initialized", -1);
            return;
        }
        if (loginResult != LOGIN_SUCCESS) {
            Log.i(TAG, "login answer " + loginResult);
            callback.onFailure("login failed", loginResult);
            return;
        }
        token = UUID.randomUUID().toString();
        ssoid = String.valueOf(100000000L + (long) (Math.random() * 900000000L));
        Log.i(TAG, "login ssoid=" + ssoid);
        callback.onSuccess("login success");
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        if (token == null) {
            callback.onFailure("not logged in", -1);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("ssoid", ssoid);
            callback.onSuccess(json.toString());
        } catch (JSONException e) {
            callback.onFailure(e.getMessage(), -1);
        }
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        Log.i(TAG, "pay " + payInfo + " answer " + payResult);
        if (payResult == PAY_SUCCESS) {
            callback.onSuccess("pay success");
        } else {
            callback.onFailure("pay failed", payResult);
        }
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        Log.i(TAG, "report " + param);
        callback.onSuccess("report success");
    }

    public void onExit(Activity activity, GameExitCallback callback) {
        Log.i(TAG, "exit");
        token = null;
        ssoid = null;
        callback.exitGame();
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "resume");
    }

    public void onPause() {
        Log.i(TAG, "pause");
    }
}
