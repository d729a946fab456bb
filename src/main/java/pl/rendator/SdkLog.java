/*
 * Static logging facade that forwards error, warning and debug messages, with or without a
 * throwable, straight to android.util.Log; init and setTag accept arguments but do nothing.
 */
package pl.rendator;

import android.content.Context;
import android.util.Log;

public class SdkLog {

    public static void init(Context context) {
    }

    /**
     * RfCore.initSession passes the logged-in user's object id here.
     */
    public static void setTag(String userId) {
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }
}
