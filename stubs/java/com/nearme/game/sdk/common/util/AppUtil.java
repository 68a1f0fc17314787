/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 */
package com.nearme.game.sdk.common.util;

import android.app.Activity;

public class AppUtil {
    public static void exitGameProcess(Activity activity) {
        activity.finish();
    }
}
