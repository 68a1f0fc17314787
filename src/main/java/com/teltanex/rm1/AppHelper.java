/*
 * Holds one shared configuration object for an Android game launcher, filled from the package
 * manifest meta-data, bundled asset files and a remote game-config JSON, plus static helpers for
 * files, dialogs, HTTP and MD5. initConfiguration must run first: it sets the writable path, reads
 * the manifest and channel list and, when logic upgrades are enabled, hands the assembly directory
 * to the native library. downloadAndParseGameConfig then fills the WEB_* fields, and those fields
 * build the catalog and assembly URLs and local file paths. Network work runs on background
 * threads and reports back through the callback interfaces, on those threads.
 */
package com.teltanex.rm1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sy37.sdk.res.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AppHelper {
    public String GAME_CONFIG_URL = "";

    /**
     * Version number of the app as published in the downloaded config; stays 0 until
     * downloadAndParseGameConfig succeeds.
     */
    public int WEB_APP_VERSION_CODE = 0;
    public String WEB_LOGIC_URL = "";
    public String WEB_LOGIC_VERSION_CODE = "";
    /**
     * Raw text of the last downloaded game config, kept even when the JSON inside it fails to
     * parse.
     */
    public String webGameConfigData = "";

    /**
     * Text of the bundled config/gameconfig.json asset, or empty when that asset could not be
     * read.
     */
    public String localGameConfigData = "";

    /**
     * Root for every local assembly path; it is empty until initConfiguration has set it from the
     * app's files directory.
     */
    public String writablePath = "";

    /**
     * Taken from the REQUIRE_UPDATE_LOGIC manifest meta-data; nonzero makes initConfiguration
     * start the native library.
     */
    public int REQUIRE_UPGRADE_LOGIC = 0;

    public int INSTALLED_APP_VERSION_CODE = 0;

    public String INSTALLED_APP_VERSION_NAME = "";
    public String INSTALLED_LOGIC_VERSION_CODE = "";

    public File getAssemblyVersionDoneFile() {
        // With WEB_LOGIC_VERSION_CODE "12" this is <writablePath>/.assemblies/assemblies12.done. A
        // child starting with a slash is still resolved under the parent, so the leading slash
        // does not make the path absolute.
        return new File(getAssemblyDir(), "/assemblies" + WEB_LOGIC_VERSION_CODE + ".done");
    }

    public File getAssemblyDir() {
        return new File(writablePath, ".assemblies/");
    }

    public File getLocalAssemblyCatalogFile() {
        return new File(getAssemblyDir(), "/assemblies.xml");
    }

    public File getLocalAssemblyFile(String filename) {
        return new File(getAssemblyDir(), filename);
    }

    public String getHttpGameConfigUrl() {
        // Needs channelInfo set by a successful initConfiguration. The x parameter is the current
        // time in milliseconds, so every call yields a different URL and caches cannot answer it
        // with an older response.
        return GAME_CONFIG_URL + "?channelId=" + channelInfo.ChannelId + "&appId=" + GameAppId + "&x=" + System.currentTimeMillis();

    }

    public String getHttpAssemblyCatalogUrl() {
        // Reads the WEB_* fields, so it is only meaningful after downloadAndParseGameConfig has
        // filled them; version "12" gives <logicUrl>/12.xml?x=<millis>.
        return getInstance().WEB_LOGIC_URL + "/" + getInstance().WEB_LOGIC_VERSION_CODE + ".xml?x=" + System.currentTimeMillis();
    }

    public String getHttpAssemblyFileUrl(String versionCode, String logicFileName) {
        // Takes the version as an argument instead of the field, so a file of any version can be
        // addressed; version "5" and "a.dll" give <logicUrl>/5/a.dll.
        return getInstance().WEB_LOGIC_URL + "/" + versionCode + "/" + logicFileName;
    }

    public ApplicationInfo appInfo = null;


    /**
     * One row of config/channels.lst, describing the channel this package was built for.
     */
    public class ChannelInfo {
        public Integer ChannelId = 0;
        public String Enum = "";
        public String Title = "";
        public String PackageName = "";

        public String GameId = "";
        public String AppKey = "";
        public String PayKey = "";
        public Integer SDKId = 0;

        public String PushAppId = "";
        public String PushAppKey = "";
        public String PushAppSecret = "";

        /**
         * Splits on '|' with limit -1, so trailing empty fields are kept and a row whose last push
         * fields are blank still counts as 11 fields. Rows with fewer fields return false and
         * leave the object unchanged; extra fields are ignored. A non-numeric ChannelId or SDKId
         * throws NumberFormatException to the caller.
         */
        public boolean loadWithALine(String line) {
            boolean ret = false;
            String[] ss = line.split("\\|", -1);
            if (ss.length >= 11) {
                ChannelId = Integer.parseInt(ss[0]);
                Enum = ss[1];
                Title = ss[2];
                PackageName = ss[3];

                GameId = ss[4];
                AppKey = ss[5];
                PayKey = ss[6];

                SDKId = Integer.parseInt(ss[7]);

                PushAppId = ss[8];
                PushAppKey = ss[9];
                PushAppSecret = ss[10];
                ret = true;
            }
            return ret;
        }
    }

    public ChannelInfo channelInfo = null;
    public int GameAppId = 0;

    /**
     * One file to download: size is the expected byte count, used only for the progress total, and
     * md5 is lower-case hex, with an empty value skipping the check.
     */
    public class HttpDownloadPairs {
        public String url = "";
        public File destFile = null;
        public int size = 0;
        public String md5 = "";
    }

    public interface HttpDownloadProgress {
        public void OnProgress(float progress);
    }

    public interface HttpDownloadFilesResult {
        public void OnResult(List<HttpDownloadPairs> failedFiles);
    }

    public interface HttpGetResult {
        /**
         * err_code is 0 with an open stream on success, or -1 with a null stream on a non-200
         * status or I/O error.
         */
        public void OnResult(int err_code, InputStream input);
    }

    public interface HttpGetGameConfigResult {
        public void OnResult(int err_code, String config);
    }

    //Jni Functions
    public native int initJNI(String path);

    //Static Functions
    static {
        // Runs when the class is first loaded, so the native library is in place before initJNI
        // can be called.
        System.loadLibrary("mono");
    }


    /**
     * Maps the whole file read-only and digests it in one update, then writes each byte as two
     * lower-case hex digits, high nibble first, giving 32 characters. For byte 0xA3, (i >> 4) &
     * 0x0f is 0xa and i & 0x0f is 3, so "a3"; the mask also drops the sign bits of negative bytes.
     * Any exception, such as a missing file, returns null.
     */
    public static String getFileMD5(File file) {
        FileInputStream in = null;
        try {
            char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                    'e', 'f'};
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(byteBuffer);
            byte b[] = digest.digest();
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte i : b) {
                sb.append(HEX[(i >> 4) & 0x0f]);
                sb.append(HEX[i & 0x0f]);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static AppHelper instance = null;

    /**
     * Creates the shared instance on first use; instance methods such as the URL builders reach
     * the same fields through it.
     */
    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }


    /**
     * Order matters: writablePath is set before any assembly path is built, and appInfo is loaded
     * before parseManifestConfig reads its meta-data. The result is true only when the manifest
     * and channel data were found; the bundled game config is optional. Exceptions are logged and
     * give false.
     */
    public boolean initConfiguration(Context cnx) {
        boolean ret = false;
        try {
            writablePath = cnx.getFilesDir().getPath();
            logD("writablePath:" + writablePath);

            appInfo = cnx.getPackageManager().getApplicationInfo(cnx.getPackageName(), PackageManager.GET_META_DATA);

            if (parseManifestConfig(cnx)) {
                tryLoadInstalledGameconfig(cnx);

                if (REQUIRE_UPGRADE_LOGIC != 0) {
                    logD("getAssemblyDir():" + getAssemblyDir().getPath());
                    // The native side receives the assembly directory, where downloaded logic
                    // files and the catalog are stored.
                    int rc = initJNI(getAssemblyDir().getPath());
                    logD("Jni_inited :" + rc);
                }

                ret = true;
            }
        } catch (Exception ex) {
            logE(ex.getMessage());
            ex.printStackTrace();
        }
        return ret;
    }

    boolean tryLoadInstalledGameconfig(Context cnx) {
        boolean ret = false;
        try {
            // A missing asset throws IOException, which is ignored, leaving localGameConfigData
            // unchanged and returning false.
            localGameConfigData = inputStreamToString(cnx.getAssets().open("config/gameconfig.json"));
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }


    /**
     * The first line of the list is read and discarded as a header. Blank lines and rows with too
     * few fields are skipped, and the first row whose package name equals this app's package wins.
     * The same ChannelInfo object is refilled for each row and is only kept on a match. Any
     * exception, including a bad number in a row, gives false.
     */
    boolean parseChannelInfo(Context cnx) {
        try {
            channelInfo = null;
            String packageName = cnx.getPackageName();
            BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getAssets().open("config/channels.lst")));
            br.readLine();
            String line = br.readLine();

            ChannelInfo ci = new ChannelInfo();
            while (line != null) {
                if (!line.trim().equals("")) {
                    if (ci.loadWithALine(line)) {
                        if (ci.PackageName.equals(packageName)) {
                            channelInfo = ci;
                            break;
                        }
                    }
                }
                line = br.readLine();
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            logE(e.getMessage());
            return false;
        }
        return channelInfo != null;
    }

    public boolean USE37SDK = false;
    public final int RY_SDKID = 0;
    public final int BELVAZO_SDKID = 1;

    /**
     * The installed version code and name are read first, whatever the channel lookup gives.
     * Bundle.getInt returns 0 for a missing key, so absent GAME_APP_ID or REQUIRE_UPDATE_LOGIC
     * entries read as 0. Only a missing package is caught here; other exceptions reach
     * initConfiguration's handler.
     */
    boolean parseManifestConfig(Context cnx) {
        boolean ret = false;
        try {
            INSTALLED_APP_VERSION_CODE = cnx.getPackageManager().getPackageInfo(cnx.getPackageName(), 0).versionCode;
            INSTALLED_APP_VERSION_NAME = cnx.getPackageManager().getPackageInfo(cnx.getPackageName(), 0).versionName;

            GameAppId = appInfo.metaData.getInt("GAME_APP_ID");
            logD("Game AppId is " + GameAppId);

            if (!parseChannelInfo(cnx)) {
                logE("Can not find Channel Info with package Name:" + cnx.getPackageName());
            } else {

                // SDKId 1 selects the second SDK path, so USE37SDK is true only for channels whose
                // SDKId equals BELVAZO_SDKID.
                USE37SDK = (channelInfo.SDKId == BELVAZO_SDKID);
                REQUIRE_UPGRADE_LOGIC = appInfo.metaData.getInt("REQUIRE_UPDATE_LOGIC");
                GAME_CONFIG_URL = appInfo.metaData.getString("GAMECONFIG_URL");

                logD("Game Config Url is " + GAME_CONFIG_URL);

                logD("CHANNEL_ID:" + channelInfo.ChannelId);
                logD("CHANNEL_SDKID:" + channelInfo.SDKId);
                logD("CHANNEL_APPKEY:" + channelInfo.AppKey);

                logD("USE37SDK:" + USE37SDK);
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            logE(e.getMessage());
        }
        return ret;
    }

    /**
     * The callback gets code 0 with the raw config text, code -1 with an empty message when the
     * request failed, or code -2 with the parser message when the JSON lacked appVersion.Android
     * fields. It runs on the HTTP worker thread, not the caller's thread.
     */
    void downloadAndParseGameConfig(final HttpGetGameConfigResult result) {
        String url = getHttpGameConfigUrl();
        httpGet(url, new HttpGetResult() {
            @Override
            public void OnResult(int err_code, InputStream input) {
                String err_msg = "";
                if (err_code == 0) {
                    try {
                        webGameConfigData = inputStreamToString(input);
                        err_msg = webGameConfigData;
                        JSONObject jObj = new JSONObject(webGameConfigData);

                        // The three values are read from appVersion.Android: version as a numeric
                        // string, logicVersion and logicUrl as strings.
                        WEB_APP_VERSION_CODE = Integer.valueOf(jObj.getJSONObject("appVersion").getJSONObject("Android").getString("version"));
                        WEB_LOGIC_VERSION_CODE = jObj.getJSONObject("appVersion").getJSONObject("Android").getString("logicVersion");
                        WEB_LOGIC_URL = jObj.getJSONObject("appVersion").getJSONObject("Android").getString("logicUrl");

                    } catch (JSONException e) {
                        err_code = -2;
                        err_msg = e.getMessage();
                        e.printStackTrace();
                        logE(e.getMessage());
                    }
                }
                result.OnResult(err_code, err_msg);
            }
        });
    }

    /**
     * Reads the catalog bundled with the APK; returns an empty string when the asset is missing.
     */
    public String loadInstalledLogicCatalog(Context cnx) {
        String ret = "";
        try {
            ret = inputStreamToString(cnx.getAssets().open("config/assemblies.xml"));
        } catch (IOException e) {
            e.printStackTrace();
            logE(e.getMessage());
        }

        return ret;
    }

    /**
     * Reads the downloaded catalog from the assembly directory, returning an empty string when it
     * does not exist or cannot be read.
     */
    public String loadLocalLogicCatalog() {
        String ret = "";
        File f = getLocalAssemblyCatalogFile();
        if (!f.exists()) {
            logD("pass: no assemblies.xml in local " + f.getPath());
        } else {
            try {
                FileInputStream in = new FileInputStream(f);
                ret = inputStreamToString(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean saveLocalLogicCatalog(String data) {
        return saveUTF8StringToFile(getLocalAssemblyCatalogFile(), data);
    }

    /**
     * Encodes as UTF-8 and overwrites the file, creating missing parent folders through
     * saveDataToFile.
     */
    public static boolean saveUTF8StringToFile(File fp, String sutf8) {
        boolean ret = false;
        try {
            ret = saveDataToFile(fp, sutf8.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logE("Cant decode string by utf-8 :" + sutf8);
        }
        return ret;
    }

    /**
     * Deletes only plain files directly inside the folder. A file is chosen when the last
     * occurrence of the given text plus that text's length reaches the end of the full path: for
     * "d/a12.done" and ".done", lastIndexOf gives 5 and 5 + 5 equals the length 10.
     */
    public static void deleteFileWithPrefix(File path, String filenamePrifx) {
        if (path.isDirectory() && path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    String n = file.getPath();
                    int f = n.lastIndexOf(filenamePrifx);

                    if (filenamePrifx.length() + f == n.length()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates missing parent folders, then replaces any existing content. The result is false when
     * opening or writing fails, and the error is logged.
     */
    public static boolean saveDataToFile(File fp, byte[] data) {
        if (!fp.getParentFile().exists()) {
            fp.getParentFile().mkdirs();
        }
        boolean ret = false;
        try {
            FileOutputStream fop = new FileOutputStream(fp);
            fop.write(data);
            fop.flush();
            fop.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            logE(e.getMessage());
        }
        return ret;
    }


    /**
     * Errors are written at debug level under the tag "Unity" with a fixed prefix, so they show up
     * next to the engine's own log lines.
     */
    public static void logE(String msg) {
        Log.d("Unity", "Native Error>>> " + msg);
    }

    /**
     * Has an empty body, so debug messages passed here are discarded.
     */
    public static void logD(String msg) {
    }

    public static String getWritablePath() {
        return getInstance().writablePath;
    }

    public static void showToast(Context cnx, String msg) {
        logD("showToast:" + msg);
        Toast.makeText(cnx, msg, Toast.LENGTH_LONG).show();
    }

    public static String inputStreamToString(InputStream i) {
        return inputStreamToString(i, "UTF-8");
    }

    /**
     * The \A delimiter matches only at the start of input, so the whole stream comes back as one
     * token; an empty stream gives "". The stream is not closed here.
     */
    public static String inputStreamToString(InputStream i, String enc) {
        Scanner s = new Scanner(i, enc).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static void showAlert(Context cnx, String title, String msg, String btn0, android.content.DialogInterface.OnClickListener btn0Process, String btn1, android.content.DialogInterface.OnClickListener btn1Process) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cnx);
        builder.setTitle(title).setMessage(msg);
        // A button is added only when its label is present, so passing null leaves a single-button
        // dialog.
        if (btn0 != null && btn0 != "") {
            builder.setPositiveButton(btn0, btn0Process);
        }
        if (btn1 != null && btn1 != "") {
            builder.setNegativeButton(btn1, btn1Process);
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                // Consumes the search key so it cannot act on the dialog; every other key passes
                // through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {  //屏蔽放大镜
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Not cancelable, so back and taps outside do not close it; the user has to press one of
        // the buttons.
        builder.setCancelable(false).create().show();
    }

    public static void quitApplicationWithAlert(final Context cnx) {

        showAlert(cnx, "",
                cnx.getString(R.string.quit_question),
                cnx.getString(R.string.quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismisses the dialog before killing the process.
                        dialogInterface.dismiss();
                        quitApplication(cnx);
                    }
                },
                cnx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    public static void quitApplication(Context cnx) {
        //exit game
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void deleteFolderRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // Children are removed first because a folder can only be deleted once it is
                // empty.
                for (File child : fileOrDirectory.listFiles())
                    deleteFolderRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }

    public static void httpGet(final String url, final HttpGetResult result) {
        // Uses 10000 ms for both the connect and the read timeout.
        httpGet(url, result, 10000);
    }

    public static void httpGet(final String url, final HttpGetResult result, final int timeout) {
        // The request runs on a new thread, and the callback is called on that thread. The caller
        // receives the open response stream and must read and close it.
        Thread t = new Thread() {
            public void run() {
                int err_code = 0;
                InputStream input = null;
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(url);
                    HttpParams httpParameters = httpclient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                    HttpConnectionParams.setSoTimeout(httpParameters, timeout);
                    HttpResponse response = httpclient.execute(request);

                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        err_code = -1;
                        String err_msg = "HttpError:" + url + " err:" + response.getStatusLine().getStatusCode();
                        logE(err_msg);
                    } else {
                        input = response.getEntity().getContent();
                    }
                } catch (IOException ex) {
                    err_code = -1;
                    logE(ex.getMessage());
                }

                result.OnResult(err_code, input);
            }
        };
        t.start();
    }

    static int timrForCheck = 0;
    static Thread threadTimr = null;
    static boolean stateOfTimeoutCheck = false;

    static DoDownloadTimeoutProcess onTimeout = null;

    public interface DoDownloadTimeoutProcess {
        public void OnDoTimeout();
    }

    /**
     * If a watcher thread already runs, the call only resets the remaining time and the callback
     * reference. A new thread counts down in 50 ms steps while the flag holds. At zero it calls
     * the callback given when that thread was created, provided onTimeout is still set. It then
     * clears all shared state. stopCheckTimeout only clears the flag, and the thread sees that on
     * its next 50 ms step.
     */
    static void startCheckTimeout(int timrLength, final DoDownloadTimeoutProcess timeoutProcess) {
        timrForCheck = timrLength;
        onTimeout = timeoutProcess;
        stateOfTimeoutCheck = true;
        if (threadTimr == null) {
            threadTimr = new Thread() {
                @Override
                public void run() {
                    try {
                        while (stateOfTimeoutCheck) {
                            if (timrForCheck <= 0) {
                                if (onTimeout != null) {
                                    timeoutProcess.OnDoTimeout();
                                }
                                break;
                            }
                            sleep(50);
                            timrForCheck -= 50;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    threadTimr = null;
                    timrForCheck = 0;
                    onTimeout = null;
                    stateOfTimeoutCheck = false;
                }
            };
            threadTimr.start();
        }
    }

    static void stopCheckTimeout() {
        stateOfTimeoutCheck = false;
    }

    /**
     * Downloads the entries one after another on one background thread and reports, once all are
     * done, the entries that failed. Progress is bytes so far over the sum of the declared sizes:
     * with sizes 300 and 700, reaching 500 bytes reports 0.5. A failure is a non-200 status, an
     * I/O error or an MD5 mismatch, and the loop keeps going with the next entry after each one.
     */
    public static void httpDownloadFiles(final List<HttpDownloadPairs> entries, final HttpDownloadFilesResult result, final HttpDownloadProgress progress, final DoDownloadTimeoutProcess ontimeout) {
        Thread t = new Thread() {
            public void run() {
                int i;
                int alllength = 0;
                for (i = 0; i < entries.size(); i++) {
                    alllength += entries.get(i).size;
                }

                int currentLength = 0;
                List<HttpDownloadPairs> failedList = new ArrayList<HttpDownloadPairs>();
                for (i = 0; i < entries.size(); i++) {
                    String url = entries.get(i).url;
                    File fdest = entries.get(i).destFile;
                    String md5 = entries.get(i).md5;

                    // A new parent folder cannot hold an old copy, so only an existing folder is
                    // checked for a stale file to delete.
                    if (!fdest.getParentFile().exists()) {
                        fdest.getParentFile().mkdirs();
                    } else {
                        if (fdest.exists()) {
                            fdest.delete();
                        }
                    }
                    try {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet request = new HttpGet(url);
                        HttpParams httpParameters = httpclient.getParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
                        HttpResponse response = httpclient.execute(request);

                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            String err_msg = "HttpError:" + url + " err:" + response.getStatusLine().getStatusCode();
                            logE(err_msg);
                            failedList.add(entries.get(i));
                        } else {
                            InputStream ins = response.getEntity().getContent();
                            OutputStream outs = new FileOutputStream(fdest.getPath());

                            // The 10 second watch is armed around the first read only; later reads
                            // rely on the 60 second socket timeout.
                            startCheckTimeout(10000, ontimeout);
                            byte[] buffer = new byte[1024];
                            int length = ins.read(buffer);
                            stopCheckTimeout();
                            while (length > 0) {
                                outs.write(buffer, 0, length);
                                currentLength += length;
                                progress.OnProgress((float) currentLength / (float) alllength);
                                length = ins.read(buffer);
                            }
                            outs.flush();
                            ins.close();
                            outs.close();


                            if (md5 != null && md5.length() > 0) {
                                String cmd5 = getFileMD5(fdest);

                                // A file that fails the hash check stays on disk; it is only added
                                // to the failed list.
                                if (cmd5 == null || !cmd5.equals(md5)) {
                                    String msg = "Check MD5 failed:" + url + " file:" + fdest.getName();
                                    logE(msg);
                                    failedList.add(entries.get(i));
                                }
                            }
                        }
                    } catch (IOException ex) {
                        logE(ex.getMessage());
                        failedList.add(entries.get(i));
                    }
                }

                // Clears the timeout flag in case a watcher thread still runs before the result is
                // reported.
                stopCheckTimeout();
                result.OnResult(failedList);
            }
        };
        t.start();
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile or MMS data, and 0 when nothing is connected. Networks are
     * checked in the order the system lists them, and the first connected one of those types
     * decides.
     */
    public static int checkNetworkStatus(Context cnx) {
        ConnectivityManager connec = (ConnectivityManager) cnx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connec) {
            NetworkInfo[] networkInfos = connec.getAllNetworkInfo();
            if (null != networkInfos) {
                for (NetworkInfo ni : networkInfos) {
                    if (ni.isConnected()) {
                        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                            return 1;
                        }
                        if (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
                            return 2;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Takes alternating keys and values and builds one JSON object from them. Keys must be
     * Strings. A trailing unpaired argument is ignored because the loop needs i + 1 < length:
     * ("a", 1, "b") gives {"a":1}.
     */
    public static String pickToJson(Object... objs) {
        JSONStringer json = new JSONStringer();
        try {
            json = json.object();
            for (int i = 0; i + 1 < objs.length; i += 2) {
                json = json.key((String) objs[i]).value(objs[i + 1]);
            }
            json = json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            logE(e.toString());
        }
        logD("tojson:" + json.toString());
        return json.toString();
    }
}
