package pl.rendator;

import android.content.Context;
import android.util.Log;

/**
 * Thin forwarder to android.util.Log.
 */
public class SdkLog {

    /**
     * init and setTag do nothing, so callers may call them at any time.
     */
    public static void init(Context context) {
    }

    public static void setTag(String userName) {
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable others) {
        Log.e(tag, msg, others);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String tag, String msg, Throwable others) {
        Log.w(tag, msg, others);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable others) {
        Log.d(tag, msg, others);
    }
}
