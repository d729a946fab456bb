/*
 * Static helpers for analytics setup: initSecurity starts SdkLog and hands an asset stream to a,
 * getTracker lazily builds Google Analytics trackers and caches one per TrackerType in a shared
 * static map, and two small helpers compare or describe nullable values.
 */
package pl.rendator.rfcore.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;

import pl.rendator.SdkConfig;
import pl.rendator.SdkLog;

public class AnalyticsHelper {


    public static final String LOG_TAG = AnalyticsHelper.class.getSimpleName();
    static HashMap<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();


    public static void initSecurity(Context context) {
        SdkLog.init(context);

        // A missing or unreadable asset only logs a warning, and setup continues.
        try {
            com.parse.b.a_2.a(context.getResources().getAssets().open("apache.crt"));
        } catch (IOException e) {
            Log.w(LOG_TAG, "Certificate loading failed");
        }
    }

    public static String getExceptionMessage(Exception e) {
        return e == null ? "No exception message" : e.getMessage();
    }

    /**
     * Synchronized so that concurrent first calls for one type create a single tracker; every type
     * uses the same configured tracking id.
     */
    synchronized public static Tracker getTracker(Context context, TrackerType id) {
        if (!mTrackers.containsKey(id)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = analytics.newTracker(context.getString(SdkConfig.googleAnalyticsId));
            mTrackers.put(id, tracker);
        }
        return mTrackers.get(id);
    }


    public static boolean safeEquals(Integer a, Integer b) {
        // Example: (null, null) gives true, (null, 5) gives false, and (5, 5) gives true.
        return a == null ? b == null : a.equals(b);
    }

    public static int initCount = 0;

    public enum TrackerType {

        APP_TRACKER
    }
}
