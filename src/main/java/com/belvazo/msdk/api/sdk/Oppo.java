/*
 * Connects the shared Platform flow to the Oppo game-center SDK. initPlatform configures the SDK
 * from InitBean and then reports success. Login runs the SDK login, fetches a token and ssoid, and
 * passes them to the 37 server for verification. Payment, logout, lifecycle events and role
 * reports are forwarded to the SDK. The gameId, token and ssoid fields are filled by init and
 * login and read by later calls, so initPlatform must run before submitRoleInfo. Failures handed
 * to a listener all use code 203, and only payment separates a cancel from other errors.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Oppo extends Platform {

	/**
	 * Taken from InitBean in init and sent with every role report; it is null until initPlatform
	 * has run.
	 */
	private String gameId;
	/**
	 * Reused across logins; each login overwrites the same two keys before the map is turned into
	 * JSON.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>();
	String access_token = "";
	/**
	 * Filled from the SDK's token reply and kept after login.
	 */
	String token = "";
	String ssoid = "";
	private SQResultListener oppoListenerLogin;
	public Oppo(Context context, InitBean init, SQResultListener initListener) {
		super(context, init, initListener);
	}

	@Override
	protected void initPlatform() {
		// SDK setup finishes before initListener is told of success.
		init();
		// Without a listener the success is only written to stderr; SDK setup has still happened.
		if (initListener != null) {
			initListener.onSuccess(new Bundle());
		} else {
			System.err.println("SQ initListener is NULL!");
		}
		BelvaZoCore.sendLog("oppo初始化完成");
	}

	/**
	 * oppo初始化
	 */
	private void init() {
		BelvaZoCore.sendLog("oppo初始化信息：id:" + init.getAppid());
		gameId = init.getGameId();
		// Only a landscape value of 1 means landscape; 0, 2 or any other value gives portrait.
		boolean portrait = false;
		if (init.getLandScape() != 1) {
			portrait = true;
		}
		GameCenterSettings gameCenterSettings = new GameCenterSettings(
				false, init.getAppid(), init.getAppkey(), 
				false, portrait
				);
		GameCenterSDK.init(gameCenterSettings, context);
	}

	@Override
	protected void loginPlatform(final SQResultListener loginListener) {
		upingData25g = false;
		GameCenterSDK.getInstance().doLogin(context, new ApiCallback() {
			@Override
			public void onSuccess(String resultMsg) {
				// Token and ssoid are requested only after the SDK login succeeds; a failure at
				// either step reaches the listener the same way, as a cancelled login with code
				// 203.
				GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
					@Override
					public void onSuccess(String resultMsg) {

						try {
							JSONObject json = new JSONObject(resultMsg);
							// Both keys must be in the reply; a missing one throws before
							// loginTo37 is reached.
							token = json.getString("token");
							ssoid = json.getString("ssoid");
							// The values are stored in the fields as well as passed on.
							loginTo37(token, ssoid, loginListener);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(String content, int resultCode) {
						loginListener.onFailture(203, "取消登录");
					}
				});
			}
			@Override
			public void onFailure(String resultMsg, int resultCode) {
				loginListener.onFailture(203, "取消登录");
			}
		});
	}

	/**
	 * Sends the Oppo token with the ssoid to the 37 server for verification; the listener hears
	 * back with the answer, or with a failure when the server refuses it or can't be reached.
	 */
	private void loginTo37(String token, String ssid, final SQResultListener listener) {

		try {
			// The ssoid travels in the JSON body under access_token_secret, while the token goes
			// as a separate argument.
			loginMap.put("access_token_secret", ssid);
			loginMap.put("version", "2.0");
			String pdata = mapToJson(loginMap);
			MRequestManager requestManager = new MRequestManager(context);
			requestManager.verifyTokenRequst(pdata, token,
					new MRequestCallBack() {

						@Override
						public void onRequestSuccess(String content) {
							upingData25g = false;
							// The server's raw reply and the caller's listener are handed to the
							// shared success handler.
							loginSuccessCallBack(content, listener);
						}

						@Override
						public void onRequestError(String errorMsg) {
							upingData25g = false;
							listener.onFailture(203, "登录失败");
						}
					}, true);

		} catch (Exception e) {
		}
	}
	@Override
	public void login(Context context, SQResultListener loginListener) {
		super.login(context, loginListener);
	}

	@Override
	protected void payPlatform(Context context, String doid, String dpt,
			String dcn, String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, float dmoney, int dradio, String moid,
			String data, final SQResultListener payListener) {

		try {
			JSONObject jsonObj_date = new JSONObject(data);
			// rate and goodscount are not used, but getInt still requires both keys to be present
			// and numeric; otherwise the catch below reports a failed payment.
			@SuppressWarnings("unused")
            int rate = jsonObj_date.getInt("rate");
			String productname = jsonObj_date.getString("productname");
			String productdescription = jsonObj_date.getString("productdescription");
			// 此地址是oppo游戏中心进行回调通知的地址
			String notifyurl = jsonObj_date.getString("notifyurl");
			@SuppressWarnings("unused")
            int goodscount = jsonObj_date.getInt("goodscount");

			// moid fills both ID slots. The cast binds before the multiplication, so the whole
			// part of dmoney is scaled: 30.0 gives 3000.
			PayInfo payInfo = new PayInfo(moid, moid, (int) dmoney * 100);
			payInfo.setProductDesc(productdescription);
			payInfo.setProductName(productname);
			payInfo.setCallbackUrl(notifyurl);
			BelvaZoCore.sendLog("Oppo-pay:::" + payInfo);
			GameCenterSDK.getInstance().doPay(context, payInfo,
					new ApiCallback() {
						@Override
						public void onSuccess(String resultMsg) {
							payListener.onSuccess(new Bundle());
						}
						@Override
						public void onFailure(String resultMsg, int resultCode) {
							// Result code 1004 is reported as a cancelled payment and any other
							// code as a failed one; both use code 203.
							if (1004 != resultCode) {
								payListener.onFailture(203,"支付失败");
							} else {
								payListener.onFailture(203,"取消支付");
							}
						}
					});
		} catch (Exception e) {
			upingData25g = false;
			// Reached when data is not valid JSON, when a required key is missing, or when
			// building or sending the order throws.
			payListener.onFailture(203, "充值失败, 0x00000000");
			e.printStackTrace();
		}
	}

	@Override
	public void logout(final Context context, final SQResultListener listener) {
		// context must be an Activity or the cast throws; the listener is called only from
		// exitGame, after exitGameProcess returns.
		GameCenterSDK.getInstance().onExit((Activity) context,new GameExitCallback() {
			@Override
			public void exitGame() {
				// 退出游戏
				AppUtil.exitGameProcess((Activity) context);
				listener.onSuccess(new Bundle());
			}
		});
	}

	@Override
	public void onResume() {
		// The base class resumes first and then the SDK; onPause below reverses that order.
		super.onResume();
		GameCenterSDK.getInstance().onResume((Activity) context);
	}

	@Override
	public void onPause() {
		GameCenterSDK.getInstance().onPause();
		super.onPause();
	}
	@Override
	public void changeAccount(Context context,SQResultListener listener) {
		// Switching account runs the full login flow again with the given listener.
		login(context,listener);
	}

	@Override
	public void submitRoleInfo(HashMap<String, String> infos) {
		// Stored in the base-class field before the report is sent, so it is kept even when the
		// report fails.
		userMap = infos;
		BelvaZoCore.sendLog("提交角色信息到oppo step2");
		String serverid = infos.get("serverId");
		String ralname = infos.get("roleName");
		String rallevel = infos.get("roleLevel");
		// Missing keys are passed on as null; the outcome is only logged and never reported to a
		// caller.
		GameCenterSDK.getInstance().doReportUserGameInfoData(
				new ReportUserGameInfoParam(gameId, serverid, ralname,rallevel),
				new ApiCallback() {
					@Override
					public void onSuccess(String resultMsg) {
						BelvaZoCore.sendLog("提交角色信息到oppo step3 提交成功");
					}

					@Override
					public void onFailure(String resultMsg, int resultCode) {
						BelvaZoCore.sendLog("提交角色信息到oppo step4 提交失败 code:");
					}
				});
	}
}
