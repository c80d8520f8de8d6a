/*
 * Thin wrappers over the android.util.Log levels. logDetail logs at verbose and joins sub and msg,
 * so ("A", "scan", "done") logs scan > done under tag A.
 */
package libs;

import android.util.Log;

/**
 * The program's log, written through android.util.Log.
 */
public final class Logger {
    public static void logDetail(String tag, String sub, String msg) {
        Log.v(tag, sub + " > " + msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
