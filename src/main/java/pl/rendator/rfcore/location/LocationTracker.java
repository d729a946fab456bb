/*
 * Tracks device location through a state machine: initialize() gets the LocationManager and, when
 * Google Play services is available, connects a fused-location client, and start() requests
 * updates at a LocationPriority once initialization reports INIT_DONE. Locations arrive through
 * the fused listener when a Play services client exists, or otherwise through the LocationManager
 * listener fed by the gps, network and passive providers. Each stored location becomes the lastFix
 * snapshot and its time goes out as a local broadcast. Update requests are registered on entering
 * WORKING and removed on leaving it. initialize() must come before start(), because NEW accepts
 * only the INIT trigger.
 */
package pl.rendator.rfcore.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.LogAdapter;

import stub.statemachine.LoggingStateMachine;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG = LocationTracker.class.getSimpleName();

	/**
	 * Called with each state the machine assigns while a listener is set.
	 */
	public interface StateListener {

		void onStateChanged(final TrackerState newState);
	}

	public enum LocationPriority {

		/**
		 * Each constant holds the LocationRequest priority, an interval in milliseconds and a
		 * minimum displacement of 0 metres. HIGH and LOW share the high-accuracy priority and
		 * differ only in interval (1000 ms versus 60000 ms), while VERY_LOW uses low power every
		 * 600000 ms.
		 */
		HIGH(LocationRequest.PRIORITY_HIGH_ACCURACY, 1 * 1000, 0),
		LOW(LocationRequest.PRIORITY_HIGH_ACCURACY, 60 * 1000, 0),
		VERY_LOW(LocationRequest.PRIORITY_LOW_POWER, 10 * 60 * 1000, 0);

		private int priority;
		private int intervalMillis;
		private int displacement;

		LocationPriority(int priority, int intervalMillis, int displacement) {
			this.priority = priority;
			this.intervalMillis = intervalMillis;
			this.displacement = displacement;
		}

		public int getPriority() {
			return priority;
		}

		public int getIntervalMillis() {
			return intervalMillis;
		}

		public int getDisplacement() {
			return displacement;
		}
	}

	/**
	 * INIT carries the Context. INIT_DONE and SUSPEND come from initAction or the Play services
	 * callbacks, and PERMISSION_ERROR comes from applyLevel.
	 */
	private enum TrackerTrigger {
		INIT,
		INIT_DONE,
		START,
		SUSPEND,
		PERMISSION_ERROR,
		STOP,
		OFF
	}

	/**
	 * INIT_STOPPED, INIT_WORKING, WORKING and STOPPED are substates of INIT, so OFF works from any
	 * of them. WAITING_FOR_PERMISSION is a substate of STOPPED, so START from it leads back to
	 * WORKING.
	 */
	public enum TrackerState {
		NEW,
		OFF,
		INIT,
		INIT_STOPPED,
		INIT_WORKING,
		WAITING_FOR_PERMISSION,
		WORKING,
		STOPPED
	}

	/**
	 * Lifetime of a cached per-provider mock-location result: 5 × 60 × 1000 = 300000 ms.
	 */
	private static long maxAgeMillis = 5 * 60 * 1000;

	// API fields
	private LocationManager locationManager;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created only when Play services is available at init, and set back to null on connection
	 * failure, which switches applyLevel and stopUpdates to the LocationManager path.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Set in initialize() and used by the mock-location check in updateLastLocation.
	 */
	private Context context;
	private StateListener stateListener;

	private TriggerWithParameters1<Context, TrackerState, TrackerTrigger> initContext = new TriggerWithParameters1<>(TrackerTrigger.INIT, Context.class);

	/**
	 * Runs on entry to INIT through the INIT trigger. Without Play services it reports INIT_DONE
	 * at once; otherwise INIT_DONE waits for onConnected or onConnectionFailed.
	 */
	Action1<Context> initAction = new Action1<Context>() {

		public void doIt(Context context) {
			initLocationManager(context);
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				connectGoogleApi(context);
			} else {
				stateMachine.fire(TrackerTrigger.INIT_DONE);
			}
		}
	};

	/**
	 * Exit action of INIT, so it runs only when the machine leaves the INIT family, which happens
	 * on OFF.
	 */
	Action disconnectAction = new Action() {

		@Override public void doIt() {

			if (hasApiClient() && googleApiClient.isConnected()) {
				googleApiClient.disconnect();
			}
		}
	};

	/**
	 * Entry action of WORKING. It copies requestedLevel into currentLevel first, so the reentry
	 * guard compares a later start() with the level actually applied.
	 */
	Action updateAction = new Action() {

		@Override public void doIt() {
			currentLevel = requestedLevel;
			applyLevel(currentLevel);
			SdkLog.logDebug(TAG, "Location accuracy - " + String.valueOf(currentLevel));
		}
	};

	/**
	 * Exit action of WORKING, so on a START reentry the old request is removed before updateAction
	 * registers the new one.
	 */
	Action stopAction = new Action() {

		@Override public void doIt() {
			stopUpdates();
		}
	};

	/**
	 * Fused locations are stored without the isBetterLocation comparison; a null location is
	 * dropped.
	 */
	final LocationListener fusedListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				return;
			}
			updateLastLocation(location);
			broadcastLocationTime(location.getTime());
		}
	};

	/**
	 * Every registered LocationManager provider feeds this one listener, and a location is kept
	 * only if isBetterLocation prefers it to lastFix.
	 */
	final android.location.LocationListener legacyListener = new android.location.LocationListener() {

		public void onLocationChanged(Location location) {

			if (isBetterLocation(location, lastFix)) {
				updateLastLocation(location);
				if (location != null) {
					broadcastLocationTime(location.getTime());
				}
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	// Data fields
	private LoggingStateMachine<TrackerState, TrackerTrigger> stateMachine;
	/**
	 * Backing storage for the machine's state, read and written through the supplier and setter
	 * built in createStateMachine.
	 */
	private TrackerState state;

	// methods

	private void broadcastLocationTime(long fixTime) {
		// Local broadcast with action "newLocationData" that carries the location time in epoch
		// milliseconds under "date"; broadcastManager is set in initialize().
		Intent intent = new Intent("newLocationData");
		intent.putExtra("date", fixTime);
		broadcastManager.sendBroadcast(intent);//Sending the message to all the BroadcastReceivers
	}

	/**
	 * Maps provider name to (time of check in ms, mock-location-off result).
	 */
	private ConcurrentMap<String, Pair<Long, Boolean>> providerAllowedCache = new ConcurrentHashMap<>();

	private void updateLastLocation(Location lastLoc) {
		// The acceptability is computed when the fix is captured. The snapshot's flag is stored as
		// "mock enabled", so it is set when the fix is not acceptable.
		this.lastFix = LocationSnapshot.create(lastLoc, !isLocationAcceptable(context, lastLoc));
	}

	// Mark location as acceptable only when mock locations are disabled; the result is cached per provider
	private boolean isLocationAcceptable(Context context, Location lastLoc) {
		// A null location is never acceptable, so its snapshot gets the mock flag.
		if (lastLoc == null) {
			return false;
		}
		// A location without a provider name is cached under the empty key.
		String provider = lastLoc.getProvider() != null ? lastLoc.getProvider() : "";

		final Pair<Long, Boolean> cache = providerAllowedCache.get(provider);
		final long now = System.currentTimeMillis();

		// Example: a result cached at t = 0 is reused at t = 299999 ms but read again at t =
		// 300000 ms, because the age must be strictly below maxAgeMillis.
		if (cache != null && (now - cache.first) < maxAgeMillis) {
			return cache.second;
		}

		// With no context the result is false and nothing is cached, so a later call that has a
		// context reads the setting.
		if (context == null) {
			return false;
		}

		final boolean allowed = isMockLocationOff(context);
		providerAllowedCache.put(provider, new Pair<>(now, allowed));
		return allowed;
	}

	private LocationSnapshot lastFix = null;

	private boolean isBetterLocation(Location loc, LocationSnapshot lastLoc) {
		// With no previous snapshot any location wins. Beyond that, more than 2 minutes newer wins
		// and more than 2 minutes older loses, before accuracy is considered.
		if (lastLoc == null) {
			return true;
		}

		long timeDelta = loc.getTime() - lastLoc.getTime();
		boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
		boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// The difference is truncated to int, so a difference of 0.9 counts as equal.
		int accuracyDelta = (int) (loc.getAccuracy() - lastLoc.getAccuracy());
		boolean isMoreAccurate = accuracyDelta > 0;
		boolean isLessAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = equalsNullSafe(loc.getProvider(), lastLoc.getProvider());

		// Accepts a lower accuracy value, or a newer location whose value is not higher, or a
		// newer one from the same provider at most 200 higher. Example: stored 50; a newer
		// same-provider 150 gives delta 100 and is accepted, while 300 gives 250 and is rejected.
		return isLessAccurate || (isNewer && !isMoreAccurate)
				|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	}

	private static boolean isMockLocationOff(Context context) {
		if (context == null) {
			return false;
		}
		// True only when the secure setting reads exactly "0"; a missing setting yields false.
		return "0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}


	private static boolean equalsNullSafe(String a, String b) {
		if (a == null) {
			return b == null;
		} else {
			return a.equals(b);
		}
	}

	/**
	 * Set by start(). currentLevel is the level WORKING last applied and starts as VERY_LOW.
	 */
	private LocationPriority requestedLevel;
	private LocationPriority currentLevel = LocationPriority.VERY_LOW;

	/**
	 * The client reports back to onConnected, onConnectionFailed and onConnectionSuspended on this
	 * object.
	 */
	private void connectGoogleApi(Context context) {
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();
	}

	/**
	 * Uses fused updates whenever a client exists, otherwise LocationManager providers. A missing
	 * location permission surfaces as SecurityException and moves WORKING to
	 * WAITING_FOR_PERMISSION.
	 */
	private void applyLevel(LocationPriority level) {
		try {
			if (hasApiClient()) {
				requestFusedUpdates(level);
			} else {
				requestLegacyUpdates(level);
			}
		} catch (SecurityException se) {
			SdkLog.logError(TAG, "Set updates failed:", se);
			stateMachine.fire(TrackerTrigger.PERMISSION_ERROR);
		}
	}

	private void initLocationManager(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Registers passive and/or network providers, then gps at the level's own interval. Example
	 * for LOW: passive every 1000 ms, network every 60000 ms and gps every 60000 ms.
	 */
	private void requestLegacyUpdates(LocationPriority level) {
		switch (level) {
			case HIGH:
				requestProviderUpdates("network",
						LocationPriority.HIGH.getIntervalMillis(),
						LocationPriority.HIGH.getDisplacement());
				break;
			case LOW:
				requestProviderUpdates("passive",
						LocationPriority.HIGH.getIntervalMillis(),
						LocationPriority.HIGH.getDisplacement());
				requestProviderUpdates("network",
						LocationPriority.LOW.getIntervalMillis(),
						LocationPriority.LOW.getDisplacement());
				break;
			case VERY_LOW:
				requestProviderUpdates("passive",
						LocationPriority.VERY_LOW.getIntervalMillis(),
						LocationPriority.VERY_LOW.getDisplacement());
				requestProviderUpdates("network",
						LocationPriority.VERY_LOW.getIntervalMillis(),
						LocationPriority.VERY_LOW.getDisplacement());
				break;
			default:
				return;
		}

		requestProviderUpdates("gps", level.getIntervalMillis(), level.getDisplacement());
	}

	/**
	 * The fastest interval equals the interval, so locations produced for other requests are not
	 * passed on more often than the level's period.
	 */
	private void requestFusedUpdates(LocationPriority level) {
		LocationRequest locationRequest = LocationRequest.create()
				.setPriority(level.getPriority())
				.setInterval(level.getIntervalMillis())
				.setFastestInterval(level.getIntervalMillis())
				.setSmallestDisplacement(level.getDisplacement());
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, fusedListener);
	}

	/**
	 * Other exceptions, such as LocationManager's IllegalArgumentException for a provider the
	 * device lacks, are logged and return false, so the remaining providers in
	 * requestLegacyUpdates are still requested.
	 */
	private boolean requestProviderUpdates(String source, long minTime, float minDistance) {
		try {
			this.locationManager.requestLocationUpdates(source, minTime, minDistance, legacyListener);
			return true;
		} catch (SecurityException se) {
			// Left to applyLevel, which reports the missing permission.
			throw se;
		} catch (Exception e) {
			SdkLog.logError(TAG, "Request location updates failed: ", e);
			return false;
		}
	}


	private boolean hasApiClient() {
		return this.googleApiClient != null;
	}

	// External interface

	public LoggingStateMachine<TrackerState, TrackerTrigger> createStateMachine() {
		// NEW goes to INIT_STOPPED on INIT. START and INIT_DONE then lead to WORKING in either
		// order, so start() may come before or after Play services finishes connecting.
		StateMachineConfig builder = new StateMachineConfig();

		builder.configure(TrackerState.NEW).permitDynamic(initContext, new Func2<Context, TrackerState>() {
			@Override public TrackerState call(Context context) {
				return TrackerState.INIT_STOPPED;
			}
		});
		builder.configure(TrackerState.INIT).onEntryFrom(initContext, initAction, Context.class)
				.onExit(disconnectAction).permit(TrackerTrigger.OFF, TrackerState.OFF);
		builder.configure(TrackerState.INIT_STOPPED).substateOf(TrackerState.INIT).permit(TrackerTrigger.INIT_DONE, TrackerState.STOPPED).permit(TrackerTrigger.START, TrackerState.INIT_WORKING);
		builder.configure(TrackerState.INIT_WORKING).substateOf(TrackerState.INIT).permit(TrackerTrigger.INIT_DONE, TrackerState.WORKING).permit(TrackerTrigger.STOP, TrackerState.INIT_STOPPED);
		// WORKING re-enters on START only when the requested level differs. Example: at LOW,
		// start(HIGH) runs stopAction and then updateAction, while start(LOW) is refused and only
		// logged.
		builder.configure(TrackerState.WORKING).substateOf(TrackerState.INIT).permitReentryIf(TrackerTrigger.START, new FuncBoolean() {
			@Override public boolean call() {
				return !(requestedLevel == currentLevel);
			}
		}).onEntry(updateAction)
				.onExit(stopAction).permit(TrackerTrigger.STOP, TrackerState.STOPPED).permit(TrackerTrigger.SUSPEND, TrackerState.INIT_WORKING).permit(TrackerTrigger.PERMISSION_ERROR, TrackerState.WAITING_FOR_PERMISSION);
		builder.configure(TrackerState.STOPPED).substateOf(TrackerState.INIT).permit(TrackerTrigger.START, TrackerState.WORKING);
		// It has no transitions of its own and inherits START and OFF from its superstates.
		builder.configure(TrackerState.WAITING_FOR_PERMISSION).substateOf(TrackerState.STOPPED);
		builder.configure(TrackerState.OFF);

		Func<TrackerState> stateSupplier = new Func<TrackerState>() {
			public TrackerState call() {
				return state;
			}
		};

		Action1 stateSetter = new Action1<TrackerState>() {
			public void doIt(TrackerState value) {
				state = value;
				if (stateListener != null) {
					stateListener.onStateChanged(value);
				}
			}
		};

		LoggingStateMachine<TrackerState, TrackerTrigger> stateMachine = new LoggingStateMachine<>(TrackerState.NEW, stateSupplier, stateSetter, builder);
		// Refused triggers, such as START before initialize() or SUSPEND outside WORKING, are only
		// logged.
		stateMachine.onUnhandledTrigger(new Action2<TrackerState, TrackerTrigger>() {
			public void doIt(TrackerState state, TrackerTrigger trigger) {
				Log.w(TAG, "State " + state + " does not support trigger " + trigger);
			}
		});
		stateMachine.setLogger(new LogAdapter());
		return stateMachine;
	}

	/**
	 * Only the first call, made while the machine is in NEW, starts initialization; a later INIT
	 * trigger is refused and logged.
	 */
	public void initialize(Context context) {
		this.context = context;
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.stateMachine.fire(initContext, context);
	}

	/**
	 * The level is stored before firing, so both the reentry guard and updateAction see the new
	 * value.
	 */
	public void start(LocationPriority locationPriority) {
		this.requestedLevel = locationPriority;
		stateMachine.fire(TrackerTrigger.START);
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * Fused removal needs a connected client; with no client, the LocationManager registrations
	 * are removed instead.
	 */
	private void stopUpdates() {
		if (hasApiClient()) {
			if (googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, fusedListener);
			}
		} else {
			if (locationManager != null) {
				locationManager.removeUpdates(legacyListener);
			}
		}
	}

	/**
	 * OFF leaves INIT, whose exit action disconnects the client. OFF has no outgoing transitions,
	 * so the tracker cannot be started again.
	 */
	public void shutdown() {
		stateMachine.fire(TrackerTrigger.OFF);
	}

	public LocationSnapshot getLastLocation() {
		// Null until a first location is stored.
		return this.lastFix;
	}

	public LocationTracker() {
		// Field initializers have already created initContext and the actions that the
		// configuration refers to.
		this.stateMachine = createStateMachine();
	}

	// GoogleApiClient.ConnectionCallbacks implementation

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "Google play location connected");
		if (googleApiClient != null) {
			// Seeds lastFix with the fused last known location before reporting INIT_DONE.
			updateLastLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
		}
		stateMachine.fire(TrackerTrigger.INIT_DONE);
	}

	// GoogleApiClient.OnConnectionFailedListener implementation

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "Google play location init failed - using default");
		// With the client cleared, applyLevel and stopUpdates use LocationManager from now on, and
		// initialization still completes.
		googleApiClient = null;
		stateMachine.fire(TrackerTrigger.INIT_DONE);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// From WORKING this removes updates and waits in INIT_WORKING; the next onConnected fires
		// INIT_DONE, and WORKING applies the level again.
		stateMachine.fire(TrackerTrigger.SUSPEND);
	}
}
