/*
 * Plain stand-in for the push service SDK's PushManager, which no registry here serves; the
 * service itself is a server that commands devices. It keeps the bookkeeping: initialize starts the
 * service for a context, and only then are tags and an alias taken. Each is kept and written to
 * android.util.Log (tag "PushManager").
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
    private static final int SETTAG_SUCCESS = 0;
    private static final int SETTAG_ERROR_NOT_INITIALIZED = 1;

    private static final String TAG = "PushManager";
    private static PushManager instance = null;

    private Context context = null;
    private final List<String> tags = new ArrayList<String>();
    private String alias = null;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        Log.i(TAG, "service started for " + context.getPackageName());
    }

    public int setTag(Context context, Tag[] tagArray) {
        if (this.context == null) {
            Log.w(TAG, "setTag refused: service not initialized");
            return SETTAG_ERROR_NOT_INITIALIZED;
        }
        tags.clear();
        for (Tag tag : tagArray) {
            tags.add(tag.getName());
        }
        Log.i(TAG, "tags set: " + tags);
        return SETTAG_SUCCESS;
    }

    public boolean bindAlias(Context context, String alias) {
        if (this.context == null) {
            Log.w(TAG, "bindAlias refused: service not initialized");
            return false;
        }
        this.alias = alias;
        Log.i(TAG, "alias bound: " + alias);
        return true;
    }
}
