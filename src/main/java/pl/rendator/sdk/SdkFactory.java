/*
 * Holds one process-wide set of SDK managers, created by init. A ServiceBinder built from the
 * given Context is shared by the measurement and speedtest managers, and a permission manager sits
 * alongside them. getInstance returns null until init has run, so init must be called first.
 */
package pl.rendator.sdk;

import android.content.Context;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.AnalyticsHelper;
import pl.rendator.rfcore.service.ServiceBinder;
import pl.rendator.sdk.manager.MeasurementManager;
import pl.rendator.sdk.manager.PermissionManager;
import pl.rendator.sdk.manager.SpeedtestManager;

public class SdkFactory {

	private static SdkFactory mSdkFactory;

	private MeasurementManager mMeasurementManager;
	private PermissionManager mPermissionManager;
	private SpeedtestManager mSpeedtestManager;
	private ServiceBinder mServiceBinder;


	public static SdkFactory getInstance(){
		return mSdkFactory;
	}

	public static void init(Context context) {
		// Only the first call creates the managers. Later calls keep them but still redo the
		// app-name and analytics setup below.
		if(mSdkFactory==null){
			mSdkFactory = new SdkFactory(context);
		}
		// The application label must be a string resource, because its id is read from labelRes.
		RfCore.getInstance().getSdkConfig().setAppName(context.getString(context.getApplicationInfo().labelRes));
		AnalyticsHelper.initSecurity(context);
	}


	private SdkFactory(Context context) {
		mServiceBinder = new ServiceBinder(context);
		mMeasurementManager = new MeasurementManager(mServiceBinder);
        mSpeedtestManager = new SpeedtestManager(mServiceBinder);
		mPermissionManager = new PermissionManager();
    }

    public MeasurementManager getMeasurementManager() {
		return mMeasurementManager;
	}

	public PermissionManager getPermissionManager(){
		return mPermissionManager;
	}

    public SpeedtestManager getSpeedtestManager() {
        return mSpeedtestManager;
    }

	public String getVersionName(){
		return BuildConfig.VERSION_NAME;
	}

	public void setNotificationActivity(Class activity) {
		RfCore.getInstance().getSdkConfig().setActivityClass(activity);
	}

}
