/*
 * Central SDK configuration. Static constants map features to Android string and drawable resource
 * ids, and the Parse server list comes from BuildConfig. Each instance also holds its own launch
 * activity class, notification icon and app name, and RfCore exposes its single SdkConfig instance
 * through getSdkConfig.
 */
package pl.rendator;

import pl.rendator.sdk.BuildConfig;
import pl.rendator.sdk.R;

public class SdkConfig {

    public static final boolean debugEnabled = false;
    /**
     * Fields assigned from R.string hold int resource ids, not text; a Context's resources are
     * needed to turn each one into the string itself.
     */
    public static final int googleAnalyticsId = R.string.google_analytics_id;

    /**
     * Taken from the build configuration, so the server entries are fixed at compile time and come
     * as an array.
     */
    public static final String[] parseServer = BuildConfig.PARSE_SERVER;
    public static final int parseClientKey = R.string.parse_client_key;
    public static final int parseAppId = R.string.parse_app_id;

    public static final int gsmServiceStarted = R.string.gsm_service_started;
    public static final int gsmServiceStopped = R.string.gsm_service_stopped;
    public static final int gsmServiceHighAccuracy = R.string.gsm_service_high_accuracy;
    public static final int gsmServiceLowPower = R.string.gsm_service_low_power;
    public static final int gsmServicePermissionError = R.string.gsm_service_permission_error;
    public static final int gsmServiceExiting = R.string.gsm_service_exiting;
    public static final int gsmServiceConnected = R.string.gsm_service_connected;
    public static final int gsmServiceDisconnected = R.string.gsm_service_disconnected;

    /**
     * Null by default, so getActivityClass returns null until setActivityClass is called.
     */
    private static final Class defaultActivityClass = null;

    private static final int defaultNotificationIcon = R.drawable.ic_notification;

    public static final int reportCategoryDroppedCall = R.string.report_category_dropped_call;
    public static final int reportCategoryBlockedOutgoingCall = R.string.report_category_blocked_outgoing_call;
    public static final int reportCategorySlowDataTransfer = R.string.report_category_slow_data_transfer;
    public static final int reportCategoryPoorVoiceQuality = R.string.report_category_poor_voice_quality;
    public static final int reportCategoryWeakSignal = R.string.report_category_weak_signal;
    public static final int reportCategoryNoService = R.string.report_category_no_service;
    public static final int reportCategoryOther = R.string.report_category_other;

    public static final int reportPlaceOutdoors = R.string.report_place_outdoors;
    public static final int reportPlaceIndoors = R.string.report_place_indoors;
    public static final int reportPlaceBus = R.string.report_place_bus;
    public static final int reportPlaceTrain = R.string.report_place_train;
    public static final int reportPlaceCar = R.string.report_place_car;
    public static final int reportPlaceOther = R.string.report_place_other;

    public static final int rankingAllOperators = R.string.ranking_all_operators;

    public static final int permissionUsageDescription = R.string.permission_usage_description;

    public static final int openUsagePermissionProblem = R.string.open_usage_permission_problem;

    /**
     * All six notification icon constants point to the same drawable, which is also the default
     * icon.
     */
    public static final int notificationIconPrimary = R.drawable.ic_notification;
    public static final int notificationIconSecondary = R.drawable.ic_notification;
    public static final int notificationIconTertiary = R.drawable.ic_notification;
    public static final int notificationIconQuaternary = R.drawable.ic_notification;
    public static final int notificationIconQuinary = R.drawable.ic_notification;
    public static final int notificationIconSenary = R.drawable.ic_notification;

    /**
     * Per-instance settings, unlike the constants above; each new SdkConfig starts from the
     * defaults.
     */
    private Class activityClass = defaultActivityClass;
    private int notificationIcon = defaultNotificationIcon;
    private String appName = "Signalscope SDK";

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the default drawable, since no method in this class assigns notificationIcon after
     * construction.
     */
    public int getNotificationIcon() {
        return notificationIcon;
    }

}
