/*
 * Writes SDK log lines through android.util.Log, turning a one-letter level into a Log priority.
 */
package com.lanravo.util;

import android.util.Log;

/**
 * Logging for the SDK: the level is named by its letter, as in android.util.Log ("v", "d", "i",
 * "w", "e").
 */
public final class ContraUtils {

    private ContraUtils() {
    }

    public static void log(String tag, String level, String message) {
        Log.println(priority(level), tag, message);
    }

    public static void log(String tag, String level, Throwable throwable, String message) {
        // The stack trace goes into the same entry as the message, on the line after it.
        Log.println(priority(level), tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    private static int priority(String level) {
        switch (level) {
            case "v":
                return Log.VERBOSE;
            case "i":
                return Log.INFO;
            case "w":
                return Log.WARN;
            case "e":
                return Log.ERROR;
            // Letters are matched case-sensitively, so "d", any unlisted letter and mistakes such
            // as "E" all log at DEBUG.
            default:
                return Log.DEBUG;
        }
    }
}
