package com.zentarix.apps.chugunka;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.zentarix.apps.chugunka.activities.NSearchTrain;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import pl.rendator.sdk.SdkFactory;

public class ChApplication extends Application {

    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created lazily on first call; synchronized so that concurrent callers share a single
        // tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker(PROPERTY_ID);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize Rfb SDK
        SdkFactory.init(this);

        // Called right after init(this) in onCreate, so the SDK is configured once per process
        // before any activity starts.
        SdkFactory.getInstance().setNotificationActivity(NSearchTrain.class);

        // The channel ChFirebaseMessagingService posts pushed messages on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

}
