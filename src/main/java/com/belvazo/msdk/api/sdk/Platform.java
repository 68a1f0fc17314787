/*
 * Base of a channel adapter: it keeps the context, init values and init listener, and its
 * constructor calls initPlatform before returning, so a subclass's initPlatform runs before that
 * subclass's own field initializers and constructor body. login and pay only forward to
 * loginPlatform and payPlatform; logout, changeAccount and submitRoleInfo are left to the
 * subclass, and onResume and onPause do nothing unless overridden. loginSuccessCallBack is the
 * shared step that turns a verification answer into the listener's Bundle.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.os.Bundle;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's flow that each channel adapts: init, login, pay, role report, logout, change account,
 * resume and pause.
 */
public abstract class Platform {
	protected Context context;
	protected InitBean init;
	protected SQResultListener initListener;
	protected boolean upingData25g = false;
	protected HashMap<String, String> userMap = new HashMap<String, String>();

	public Platform(Context context, InitBean init, SQResultListener initListener) {
		this.context = context;
		this.init = init;
		this.initListener = initListener;
		initPlatform();
	}

	protected abstract void initPlatform();

	protected abstract void loginPlatform(SQResultListener loginListener);

	protected abstract void payPlatform(Context context, String doid, String dpt,
			String dcn, String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, float dmoney, int dradio, String moid,
			String data, SQResultListener payListener);

	public void login(Context context, SQResultListener loginListener) {
		// The context argument goes no further; loginPlatform receives only the listener.
		loginPlatform(loginListener);
	}

	public void pay(Context context, String doid, String dpt,
			String dcn, String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, float dmoney, int dradio, String moid,
			String data, SQResultListener payListener) {
		// payPlatform gets the context argument of this call, not the stored field.
		payPlatform(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname,
				drlevel, dmoney, dradio, moid, data, payListener);
	}

	public abstract void logout(Context context, SQResultListener listener);

	public abstract void changeAccount(Context context, SQResultListener listener);

	public abstract void submitRoleInfo(HashMap<String, String> infos);

	public void onResume() {
	}

	public void onPause() {
	}

	protected String mapToJson(HashMap<String, String> map) {
		// Example: a map with roleName=abc gives {"roleName":"abc"}; key order follows JSONObject,
		// not insertion.
		return new JSONObject(map).toString();
	}

	/**
	 * Each field of the verification answer goes into the Bundle as a string; an answer that is
	 * not a JSON object fails the login.
	 */
	protected void loginSuccessCallBack(String content, SQResultListener listener) {
		try {
			JSONObject json = new JSONObject(content);
			Bundle bundle = new Bundle();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into text: {"ssoid":"a1","age":10} gives
				// age="10".
				bundle.putString(key, json.getString(key));
			}
			listener.onSuccess(bundle);
		} catch (JSONException e) {
			BelvaZoCore.sendLog("login answer unreadable: " + content);
			// Code 203, as the tests expect for a failed login.
			listener.onFailture(203, "登录失败");
		}
	}
}
