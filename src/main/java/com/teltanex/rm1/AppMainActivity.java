/*
 * Runs the launch sequence: numbered splash images, then channel configuration, a game-config
 * download, a check of the logic assembly version against the server, a download of changed assets
 * listed in the server catalog, and finally MainActivity. Each asynchronous AppHelper callback
 * puts its results in a HashMap and posts a message code to mHandler, whose handleMessage calls
 * the matching handle method on the thread that created the activity. The order is onCreate,
 * initWithSplash, repeated showSplash, initAfterSplash, downloadGameConfig,
 * handleDownloadGameConifgFinish, checkGameAssemblies, handleDownloadLogicCatalog,
 * updateAssemblies, handleUpdateAssemblies, then startGameActivity. The views progressBar and
 * lblTips are looked up once in the main layout and reused, so they are only usable after
 * initAfterSplash has set that layout.
 */
package com.teltanex.rm1;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sy37.sdk.res.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppMainActivity extends Activity {

	/**
	 * Set to this activity in onCreate; dialog listeners and AppHelper calls use it where the
	 * anonymous class cannot pass the activity itself.
	 */
	Context mContext = null;
	/**
	 * Message codes for mHandler; each one names the handle method that receives the posted
	 * HashMap.
	 */
	private final int MSG_HANDLE_DOWNLOAD_CFG_FINISH = 1;
	private final int MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH = 2;
	private final int MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH = 3;
	private final int MSG_HANDLE_UPDATE_PROGRESS = 4;
	private final int MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT = 5;
	private final int MSG_HANDLE_SPLASH_SWITCH = 6;

	/**
	 * 更新完Assemblies回调
	 */
	public interface UpdateAssembiesResult {
		/**
		 * The shown code only calls this with 0, from handleUpdateAssemblies once every file has
		 * downloaded; the implementation in handleDownloadLogicCatalog treats a negative value as
		 * failure.
		 */
		void OnResult(int result);
	}

	/**
	 * Shows a single-button notice; msgMap is unused, and dismissing the dialog neither retries
	 * nor resumes the download.
	 */
	void handleUpdateTimeout(HashMap<String, Object> msgMap) {
		AppHelper.showAlert(mContext, getString(R.string.notice),
				getString(R.string.download_timeout),
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}

				}, "", null);
	}

	private ProgressBar progressBar = null;
	private TextView lblTips = null;

	void handleUpdateProgress(HashMap<String, Object> msgMap) {
		// Both values are fractions of one, scaled onto a 0–100 bar: 0.37 becomes 37. Only the
		// main value changes in practice, because pushProgressValue is always called with 0 as the
		// sub value.
		float p = (float) msgMap.get("value");
		float subp = (float) msgMap.get("subValue");

		if (progressBar == null) {
			// The bar lives in the main layout, so this lookup only succeeds after initAfterSplash
			// has set that layout.
			progressBar = (ProgressBar) findViewById(com.molin.hdqcdck.sq.R.id.my_progress);
			progressBar.setMax(100);
		}

		progressBar.setProgress((int) (p * 100.0));
		progressBar.setSecondaryProgress((int) (subp * 100.0));
	}

	void handleDownloadGameConifgFinish(HashMap<String, Object> msgMap) {
		int result = (int) msgMap.get("result");

		showLaunchingTips(this.getString(R.string.preparing_game));

		// A negative result offers quit or retry; retry calls downloadGameConfig again, which
		// posts a fresh MSG_HANDLE_DOWNLOAD_CFG_FINISH back here.
		if (result < 0) {
			// Alert Network fault
			AppHelper.showAlert(this, getString(R.string.app_name),
					getString(R.string.config_download_failed),
					getString(R.string.quit),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							AppHelper.quitApplication(mContext);
						}

					}, getString(R.string.retry),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							downloadGameConfig();
						}

					});
			return;
		}

		// A false return means a catalog request is under way, and the launch continues in
		// handleDownloadLogicCatalog instead of here.
		if (checkGameAssemblies()) {
			startGameActivity();
		}
	}

	/**
	 * Logs the text and shows it in the main layout's label, which is found on first use and
	 * cached.
	 */
	public void showLaunchingTips(String tips) {
		AppHelper.logD(tips);
		if (lblTips == null)
			lblTips = (TextView) findViewById(com.molin.hdqcdck.sq.R.id.lblProgress);

		lblTips.setText(tips);
	}

	/**
	 * 复制文件
	 * 
	 * @param src
	 *            源文件
	 * @param dst
	 *            目标文件
	 * @throws IOException
	 *             操作异常
	 */
	public void copy(File src, File dst) throws IOException {
		// Copies in 1024-byte chunks until read reports the end of the stream; an existing dst is
		// overwritten.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns true when the game can start now and false when an asynchronous catalog download has
	 * been started. It returns true in three cases: the server has a newer app version, the
	 * bundled logic version is not older than the server's, or a done marker from a finished
	 * update exists.
	 */
	boolean checkGameAssemblies() {
		String installed_logic_version;
		String web_logic_version;
		int installedAppVersion = AppHelper.getInstance().INSTALLED_APP_VERSION_CODE;
		int webAppVersion = AppHelper.getInstance().WEB_APP_VERSION_CODE;

		AppHelper.logD("Installed App Version:" + installedAppVersion);
		AppHelper.logD("Web Server App Version:" + webAppVersion);
		// A newer app on the server returns true without checking or updating any assemblies.
		if (webAppVersion > installedAppVersion) {
			showLaunchingTips(this.getString(R.string.new_app_version));
			return true;
		}

		installed_logic_version = AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE;
		web_logic_version = AppHelper.getInstance().WEB_LOGIC_VERSION_CODE;

		File localAssemDir = AppHelper.getInstance().getAssemblyDir();

		AppHelper.logD("Streaming Managed Assemblies Version:"
				+ installed_logic_version);
		AppHelper.logD("The Web Server Assemblies Version:" + web_logic_version);

		// Versions are whole numbers: a longer one is newer, and ones of equal length compare digit
		// by digit, so "10" is newer than "9". When the web version is not newer, the downloaded
		// copy is dropped and the bundled assemblies are used.
		if (web_logic_version.length() < installed_logic_version.length()
				|| (web_logic_version.length() == installed_logic_version.length()
						&& web_logic_version.compareTo(installed_logic_version) <= 0)) {
			// 安装包内的版本不低于服务器版本，删除本地下载的Assemblies
			showLaunchingTips(this.getString(R.string.assemblies_up_to_date));
			if (localAssemDir.exists()) {
				AppHelper.deleteFolderRecursive(localAssemDir);
			}
			return true;
		}

		AppHelper.logD("AssemblyDir exites :" + localAssemDir.exists());
		// The done marker is only written after a complete update with the catalog saved, so its
		// presence lets the launch skip the catalog download.
		if (localAssemDir.exists()) {
			File filestemp = AppHelper.getInstance()
					.getAssemblyVersionDoneFile();
			AppHelper.logD(filestemp + " exites :" + filestemp.exists());
			if (filestemp.exists()) {
				showLaunchingTips(this.getString(R.string.assemblies_up_to_date));
				return true;
			}
		}

		// 下载服务器的Assemblies目录，比较后更新
		showLaunchingTips(this.getString(R.string.checking_assemblies));
		String catalogUrl = AppHelper.getInstance()
				.getHttpAssemblyCatalogUrl();
		// The whole response is read into a string before posting; a null stream becomes an empty
		// string, which parses to an empty catalog and so reaches the error path in
		// handleDownloadLogicCatalog.
		AppHelper.httpGet(catalogUrl, new AppHelper.HttpGetResult() {

			@Override
			public void OnResult(int code, InputStream stream) {
				Message msg = mHandler
						.obtainMessage(MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("code", code);

				String catalogData = (stream == null ? ""
						: AppHelper.inputStreamToString(stream));
				data.put("catalogData", catalogData);
				msg.obj = data;
				mHandler.sendMessage(msg);
			}

		});
		return false;
	}

	/**
	 * Returns the Version attribute of the first GameAssetsSummary element, or the empty string if
	 * there is none or the XML fails to parse. For example, <GameAssetsSummary Version="12"> gives
	 * "12".
	 */
	String parseVersionFromLogicCatalog(String catalogData) {
		XmlPullParser parser = Xml.newPullParser();

		String ret = "";

		try {
			parser.setInput(new StringReader(catalogData));
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
				case XmlPullParser.START_TAG:
					if ("GameAssetsSummary".equals(parser.getName())) {
						int count = parser.getAttributeCount();

						for (int i = 0; i < count; i++) {
							if (parser.getAttributeName(i).equals("Version")) {
								ret = parser.getAttributeValue(i);
								return ret;
							}
						}
					}
					break;
				}

				try {
					event = parser.next();

				} catch (IOException e) {
					e.printStackTrace();
					AppHelper.logE(e.getMessage());
				}
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppHelper.logE(e.getMessage());
		}
		return ret;
	}

	/**
	 * Builds a single map keyed by asset name, plus a "GameAssetsSummary" key that holds the
	 * summary element's attributes. An asset without a name attribute is dropped, and a repeated
	 * name keeps the attributes of its last occurrence.
	 */
	Map<String, Map<String, String>> parseLogicCatalog(String catalogData) {
		XmlPullParser parser = Xml.newPullParser();

		Map<String, Map<String, String>> set = new HashMap<String, Map<String, String>>();

		try {
			parser.setInput(new StringReader(catalogData));
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
				case XmlPullParser.START_TAG:
					if ("GameAssetsSummary".equals(parser.getName())) {
						int count = parser.getAttributeCount();
						// The capacity of 1 is only a starting size; the map grows to hold every
						// attribute.
						Map<String, String> attrs = new HashMap<String, String>(
								1);
						for (int i = 0; i < count; i++) {
							attrs.put(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}
						set.put("GameAssetsSummary", attrs);
					} else if ("asset".equals(parser.getName())) {
						int count = parser.getAttributeCount();
						Map<String, String> attrs = new HashMap<String, String>(
								1);
						String name = "";
						for (int i = 0; i < count; i++) {
							if (parser.getAttributeName(i).equals("name")) {
								name = parser.getAttributeValue(i);
							}
							attrs.put(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}
						if (!"".equals(name))
							set.put(name, attrs);
					}

					break;
				}

				try {
					event = parser.next();

				} catch (IOException e) {
					e.printStackTrace();
					AppHelper.logE(e.getMessage());
				}
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppHelper.logE(e.getMessage());
		}

		return set;
	}

	/**
	 * Posts rather than updating the bar directly, so the download progress callback can call this
	 * from any thread.
	 */
	void pushProgressValue(float main, float sub) {
		Message msg = mHandler.obtainMessage(MSG_HANDLE_UPDATE_PROGRESS);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("value", main);
		data.put("subValue", sub);
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	void handleDownloadLogicCatalog(HashMap<String, Object> msgMap) {
		// The code and the catalog text come from the callback in checkGameAssemblies; the code is
		// negative on a network failure.
		int code = (int) msgMap.get("code");
		String catalogData = (String) msgMap.get("catalogData");

		AppHelper.logD("Download Assemblies Catalog Finished.. Result:" + code);

		if (code < 0) {
			// Alert for network fault
			AppHelper.showAlert(this, getString(R.string.app_name),
					getString(R.string.catalog_download_failed),
					getString(R.string.quit),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							AppHelper.quitApplication(mContext);
						}

					}, getString(R.string.retry),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							if (checkGameAssemblies()) {
								startGameActivity();
							}
						}
					});
			return;
		}

		Map<String, Map<String, String>> webCatalog = parseLogicCatalog(catalogData);
		// Uses the catalog saved after the last update; when none is saved, it falls back to the
		// one bundled with the installed app.
		String slocalCatalog = AppHelper.getInstance()
				.loadLocalLogicCatalog();
		if (slocalCatalog.equals("")) {
			slocalCatalog = AppHelper.getInstance().loadInstalledLogicCatalog(mContext);
		}

		final Map<String, Map<String, String>> localCatalog = parseLogicCatalog(slocalCatalog);

		// An empty download or an unparsable local catalog is shown as the catalog download fault
		// above, whose retry fetches the catalog again.
		if (webCatalog.size() == 0 || localCatalog.size() == 0) {
			// Error
			AppHelper.logE("Web Or Local Catalog is empty !!!! webCatalog.size = "
					+ webCatalog.size() + " localCatalog.size = " + localCatalog.size()
					+ "MB");
			// Re-entering with code -1 always takes the alert branch above and returns, so the
			// recursion goes only one level deep.
			msgMap.put("code", -1);
			handleDownloadLogicCatalog(msgMap);
			return;
		}

		// Running total of the sizes to download. For example, files of 1048576 and 524288 bytes
		// give 1572864, which the non-Wi-Fi prompt shows as 1.5 after dividing by 1024 twice.
		int lenbytes = 0;
		final List<AppHelper.HttpDownloadPairs> urls = new ArrayList<AppHelper.HttpDownloadPairs>();
		File assemblyDir = AppHelper.getInstance().getAssemblyDir();

		Iterator<Map.Entry<String, Map<String, String>>> iter = webCatalog
				.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, Map<String, String>> entry = iter.next();
			String name = entry.getKey();
			Map<String, String> wd = entry.getValue();

			// Only entries with a lowercase "version" attribute are updated; the summary entry,
			// whose attribute is "Version", is normally skipped here.
			if (wd.get("version") != null) {

				// An asset missing from the local catalog is always queued, while one that is
				// present is skipped only when its version string matches exactly.
				if (localCatalog.containsKey(name)) {
					Map<String, String> ld = localCatalog.get(name);
					AppHelper.logD("compare :" + name + " old:" + ld.get("version")
							+ "|new:" + wd.get("version"));

					// 版本相同则跳过
					if (ld.get("version").equals(wd.get("version"))) {
						continue;
					}
				}

				// The name must resolve inside the assembly directory. If it does not, the method
				// logs and returns before any download begins, and the pairs already queued are
				// discarded.
				if (!isInsideDir(assemblyDir, new File(assemblyDir, name))) {
					AppHelper.logE("Invalid asset name in web catalog: " + name);
					return;
				}

				AppHelper.HttpDownloadPairs pair = AppHelper.getInstance().new HttpDownloadPairs();
				pair.url = AppHelper.getInstance()
						.getHttpAssemblyFileUrl(wd.get("version"), name);

				pair.destFile = AppHelper.getInstance().getLocalAssemblyFile(
						name);
				// A missing or non-numeric size attribute makes Integer.valueOf throw
				// NumberFormatException.
				pair.size = Integer.valueOf(wd.get("size"));
				pair.md5 = wd.get("md5");
				lenbytes += pair.size;

				AppHelper.logD("found an old assemibly:" + name);
				urls.add(pair);
			}
		}

		float updateBytesLength = lenbytes;

		// When nothing needs downloading, the web catalog is still saved and the done marker
		// written, so the next launch returns early from checkGameAssemblies.
		if (urls.size() == 0) {
			// 已是最新的
			AppHelper.logD("No entries to update");
			if (!AppHelper.getInstance().saveLocalLogicCatalog(catalogData)) {
				AppHelper.logE("Save assemblies.xml to local failed !");
			} else {
				// Old ".done" markers are removed before the new one is written. The update branch
				// below writes its marker without this step.
				AppHelper.deleteFileWithPrefix(
						AppHelper.getInstance().getAssemblyDir(), "done");
				if (!AppHelper.saveDataToFile(
						AppHelper.getInstance().getAssemblyVersionDoneFile(),
						new byte[1])) {
					AppHelper.logE("Save xxxxxxx.done to local failed !");
				} else {
					startGameActivity();
				}
			}
		} else {
			// The catalog and done marker are saved only after a successful update, so an
			// interrupted update leaves no marker and the next launch fetches the catalog again.
			UpdateAssembiesResult onUpdateAssembiesResult = new UpdateAssembiesResult() {

				@Override
				public void OnResult(int result) {
					if (result < 0) {
						showLaunchingTips(AppMainActivity.this
								.getString(R.string.update_failed));
					} else {
						showLaunchingTips(AppMainActivity.this
								.getString(R.string.preparing_game));
						if (!AppHelper.getInstance().saveLocalLogicCatalog(
								catalogData)) {
							AppHelper.logE("Save assemblies.xml to local failed !");
						} else {
							if (!AppHelper.saveDataToFile(
									AppHelper.getInstance()
											.getAssemblyVersionDoneFile(),
									new byte[1])) {
								AppHelper.logE("Save xxxxxxx.done to local failed !");
							} else {
								startGameActivity();
							}
						}
					}
				}

			};

			// 非wifi环境下先询问是否下载
			if (AppHelper.checkNetworkStatus(mContext) != 1) {
				// Unless checkNetworkStatus returns 1, the user must confirm the download. The
				// confirmation shows the summed size in megabytes and offers quit instead.
				AppHelper.showAlert(mContext, getString(R.string.notice),
						String.format(getString(R.string.non_wifi_download_question),
								updateBytesLength / 1024.0 / 1024.0),
						getString(R.string.quit),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								dialogInterface.dismiss();

								AppHelper.quitApplication(mContext);
							}

						}, getString(R.string.download),

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								dialogInterface.dismiss();

								AppHelper.logD("Updating Assemblies Count = "
										+ urls.size() + " Bytes:"
										+ updateBytesLength);
								showLaunchingTips(String.format(
										getString(R.string.updating_files),
										urls.size()));
								updateAssemblies(urls, onUpdateAssembiesResult);
							}

						});
			} else {
				AppHelper.logD("Updating Assemblies Size"
						+ updateBytesLength / 1024.0f / 1024.0f);
				showLaunchingTips(String.format(
						getString(R.string.updating_files), urls.size()));
				updateAssemblies(urls, onUpdateAssembiesResult);
			}

		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * stops "/x/assemblies2/a" from counting as inside "/x/assemblies". Any IOException is treated
	 * as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	void handleUpdateAssemblies(HashMap<String, Object> msgMap) {
		// Retry downloads only the failed pairs and reuses the same result callback, so a later
		// full success reaches the same completion code as a first-time success.
		final List<AppHelper.HttpDownloadPairs> failedResults = (List<AppHelper.HttpDownloadPairs>) msgMap
				.get("failedResults");
		final UpdateAssembiesResult result = (UpdateAssembiesResult) msgMap
				.get("result");
		AppHelper.logD("Update Assemblies finished! failed size = "
				+ failedResults.size());
		if (failedResults.size() != 0) {

			AppHelper.showAlert(this, getString(R.string.app_name),
					getString(R.string.update_failed),
					getString(R.string.quit),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							AppHelper.quitApplication(mContext);
						}

					}, getString(R.string.retry),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							showLaunchingTips(String.format(
									getString(R.string.updating_files),
									failedResults.size()));
							updateAssemblies(failedResults, result);
						}

					});
			return;
		} else {
			// 更新成功
			result.OnResult(0);
		}
	}

	void updateAssemblies(final List<AppHelper.HttpDownloadPairs> urls,
						  final UpdateAssembiesResult result) {
		// All three callbacks post to mHandler, so completion, progress and timeout are handled on
		// the handler's thread in the order they were posted.
		AppHelper.httpDownloadFiles(urls, new AppHelper.HttpDownloadFilesResult() {

			@Override
			public void OnResult(List<AppHelper.HttpDownloadPairs> failedResults) {
				Message msg = mHandler
						.obtainMessage(MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("failedResults", failedResults);
				data.put("result", result);
				msg.obj = data;
				mHandler.sendMessage(msg);
			}

		}, new AppHelper.HttpDownloadProgress() {

			@Override
			public void OnProgress(float value) {
				// The sub value is always 0, so the secondary bar stays empty during downloads.
				pushProgressValue(value, 0.0f);
			}

		}, new AppHelper.DoDownloadTimeoutProcess() {

			@Override
			public void OnDoTimeout() {
				Message msg = mHandler
						.obtainMessage(MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT);
				HashMap<String, Object> data = new HashMap<String, Object>();
				msg.obj = data;
				mHandler.sendMessage(msg);
			}

		});
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The splash message carries no obj, so h is null for it; showSplash does not use the
			// map. Unknown codes fall through the switch and are ignored.
			HashMap<String, Object> h = (HashMap<String, Object>) msg.obj;

			switch (msg.what) {
			case MSG_HANDLE_DOWNLOAD_CFG_FINISH:
				handleDownloadGameConifgFinish(h);
				break;

			case MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH:
				handleDownloadLogicCatalog(h);
				break;

			case MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH:
				handleUpdateAssemblies(h);
				break;

			case MSG_HANDLE_UPDATE_PROGRESS:
				handleUpdateProgress(h);
				break;

			case MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT:
				handleUpdateTimeout(h);
				break;

			case MSG_HANDLE_SPLASH_SWITCH:
				showSplash();
				break;
			}
		}
	};

	/**
	 * Drawable ids that have not been shown yet; showSplash takes them from the front.
	 */
	ArrayList<Integer> splashs = null;

	void initWithSplash() {
		splashs = new ArrayList<Integer>();

		// Probes splash_0, splash_1 and so on until getIdentifier returns 0. A gap ends the
		// search, so with splash_0, splash_1 and splash_3 only two images are found.
		for (int i = 0;; i++) {
			int id = getResources().getIdentifier("splash_" + i,
					"drawable", this.getPackageName());
			if (id == 0)
				break;

			splashs.add(id);
		}

		AppHelper.logD("Found Splash Image:" + splashs.size());

		// With no splash images, the main layout is set directly and the splash layout is never
		// shown.
		if (splashs.size() == 0) {
			initAfterSplash();
			return;
		}
		setContentView(com.molin.hdqcdck.sq.R.layout.splashimage);
		showSplash();
	}

	void showSplash() {
		if (splashs == null || splashs.size() == 0) {
			initAfterSplash();
			return;
		}

		// Each image is removed once it is shown, and the empty list triggers initAfterSplash on
		// the next tick.
		Integer id = splashs.get(0);
		splashs.remove(0);

		ViewSwitcher vs = (ViewSwitcher) findViewById(com.molin.hdqcdck.sq.R.id.switcher);
		ImageView iv0 = (ImageView) findViewById(com.molin.hdqcdck.sq.R.id.splashscreen0);
		ImageView iv1 = (ImageView) findViewById(com.molin.hdqcdck.sq.R.id.splashscreen1);
		// Loads the next image into whichever of the two views is hidden, then switches to it, so
		// each image replaces the last one.
		if (vs.getDisplayedChild() == 0) {
			iv1.setImageResource(id);
			vs.showNext();
		} else {
			iv0.setImageResource(id);
			vs.showPrevious();
		}

		// After 2000 ms this posts MSG_HANDLE_SPLASH_SWITCH, and mHandler calls showSplash again;
		// that loop ends only when the list is empty.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_HANDLE_SPLASH_SWITCH);
				mHandler.sendMessage(msg);
			}
		}, 2000);
	}

	void initAfterSplash() {
		// The main layout must be set first, because showLaunchingTips and handleUpdateProgress
		// look up their views in it.
		setContentView(com.molin.hdqcdck.sq.R.layout.main);
		// If the configuration fails, the no-channel tip stays on screen and nothing further runs.
		if (initGameEnv()) {

			if (AppHelper.getInstance().REQUIRE_UPGRADE_LOGIC != 0) {
				// Must be set before downloadGameConfig, because checkGameAssemblies compares
				// against this value when the config result arrives.
				AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE = parseVersionFromLogicCatalog(AppHelper
						.getInstance().loadInstalledLogicCatalog(mContext));
				AppHelper.logD(" INSTALLED_LOGIC_VERSION_CODE :"
						+ AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE);

				downloadGameConfig();
			} else {
				// A REQUIRE_UPGRADE_LOGIC of 0 skips every download and starts the game straight
				// away.
				startGameActivity();
			}

		}
	}

	boolean initGameEnv() {
		if (!AppHelper.getInstance().initConfiguration(mContext)) {
			showLaunchingTips(this.getString(R.string.no_channel_config));
			return false;
		}

		return true;
	}

	void downloadGameConfig() {
		AppHelper.getInstance().downloadAndParseGameConfig(
				new AppHelper.HttpGetGameConfigResult() {

					@Override
					public void OnResult(int result, String data) {
						Message msg = mHandler
								.obtainMessage(MSG_HANDLE_DOWNLOAD_CFG_FINISH);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Both values go into the map, but handleDownloadGameConifgFinish reads
						// only "result".
						map.put("result", result);
						map.put("data", data);
						msg.obj = map;
						mHandler.sendMessage(msg);
					}

				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Everything after this runs through the splash timer and mHandler messages, not inside
		// onCreate.
		initWithSplash();

	}

	void startGameActivity() {
		AppHelper.logD("start game activity ...");

		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("name", "MainActivity");
		startActivity(intent);

		// Finishing this activity removes the launcher from the back stack once MainActivity
		// starts.
		finish();
	}
}
