/*
 * Sends the login token check as a form POST to a URL read from the app's manifest meta-data and
 * hands the outcome back on the main thread. Each verifyTokenRequst call starts its own thread,
 * which does the lookup, request and reading; one Runnable posted to the main-looper Handler then
 * calls exactly one of the two callback methods. The Context given at construction is kept only
 * for the package manager lookup.
 */
package com.belvazo.msdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Requests to the SDK's servers. The token verification server's address is the manifest's
 * meta-data MSDK_VERIFY_TOKEN_URL.
 */
public class MRequestManager {
    public static final String VERIFY_TOKEN_URL_KEY = "MSDK_VERIFY_TOKEN_URL";
    /**
     * Milliseconds, used for both connecting and reading: 10 seconds each.
     */
    private static final int TIMEOUT = 10000;

    private Context context;
    /**
     * Bound to the main looper at construction, so callbacks land on the main thread whichever
     * thread made the request.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MRequestManager(Context context) {
        this.context = context;
    }

    /**
     * Posts pdata and token on a background thread; the callback runs on the main thread with the
     * answer's body, or with the error. showProgress is the caller's wish for a waiting dialog.
     */
    public void verifyTokenRequst(final String pdata, final String token, final MRequestCallBack callBack, boolean showProgress) {
        new Thread() {
            @Override
            public void run() {
                String content = null;
                String error = null;
                try {
                    // The URL is looked up on each call; any failure here or below, a missing
                    // meta-data entry included, ends in the catch and is reported through
                    // onRequestError.
                    String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString(VERIFY_TOKEN_URL_KEY);
                    // Both values are URL-encoded: pdata "a=1&b c" is sent as pdata=a%3D1%26b+c.
                    byte[] body = ("pdata=" + URLEncoder.encode(pdata, "UTF-8") + "&token="
                            + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();
                    int status = conn.getResponseCode();
                    // A non-200 answer is read from the error stream, which may be null; the body
                    // then stays empty.
                    InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    String answer = "";
                    if (in != null) {
                        // The \A delimiter makes the whole stream one token; an empty stream gives
                        // "".
                        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                        answer = scanner.hasNext() ? scanner.next() : "";
                    }
                    conn.disconnect();
                    // Only 200 counts as success; 500 with body "busy" becomes "HttpError:500
                    // busy".
                    if (status == HttpURLConnection.HTTP_OK) {
                        content = answer;
                    } else {
                        error = "HttpError:" + status + " " + answer;
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                // Final copies let the posted Runnable capture the outcome.
                final String finalContent = content;
                final String finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error decides the branch: on success content is the body, possibly
                        // "" but not null.
                        if (finalError == null) {
                            callBack.onRequestSuccess(finalContent);
                        } else {
                            callBack.onRequestError(finalError);
                        }
                    }
                });
            }
        }.start();
    }
}
