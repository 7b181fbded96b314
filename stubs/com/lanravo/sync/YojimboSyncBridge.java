/*
 * Stand-in for the bridge to the native sync-match client and its server, which can't be had here.
 * It only records, in the log, what the game reported.
 */
package com.lanravo.sync;

import android.util.Log;

public final class YojimboSyncBridge {

    private static final String TAG = "YojimboSyncBridge";

    private YojimboSyncBridge() {
    }

    public static void onActivityPaused() {
        Log.d(TAG, "activity paused");
    }

    public static void onActivityResumed() {
        Log.d(TAG, "activity resumed");
    }

    public static void startAnalytics() {
        Log.d(TAG, "analytics started");
    }
}
