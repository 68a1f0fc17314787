/*
 * Static helpers used by the launcher and push tests; dialogs are found through Robolectric's
 * record of the most recent AlertDialog.
 */
package com.teltanex.rm1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the paused main looper while background threads work, until a condition holds; and reads
 * what a stand-in wrote to its log tag.
 */
public class Waits {
    /**
     * Tries 400 times with 25 ms sleeps, 10 s in all. The main looper is idled before each check
     * so that work posted by background threads runs.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    public static AlertDialog currentDialog() {
        // The most recently built dialog, which may be null or already dismissed.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog dialog() throws InterruptedException {
        // Waits for a dialog that is showing, not merely built.
        until(() -> currentDialog() != null && currentDialog().isShowing());
        return currentDialog();
    }

    public static List<String> logged(String tag) {
        List<String> got = new ArrayList<String>();
        // Returns messages in log order. Unlike FacadeTest's gameGot, this does not clear the log,
        // so counts include every earlier entry in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            got.add(item.msg);
        }
        return got;
    }
}
