/*
 * Runs the measurement service the way the search screen starts it and checks what it keeps. Every
 * test grants permissions and builds NSearchTrain through startFromSearch, which then creates the
 * service from the intent the activity sent. Signal strengths and GPS fixes are pushed through
 * Robolectric's telephony and location shadows, and the paused main looper is advanced after each
 * one. The tests then read the rows written to the measurment table, the local broadcasts the
 * receiver recorded, and the service's foreground notification. The helpers must run in order:
 * startFromSearch, then sample or measureTwice, then rows.
 */
package pl.rendator.rfcore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.zentarix.apps.chugunka.activities.NSearchTrain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.rendator.SdkTestBase;
import pl.rendator.rfcore.RfCore;
import pl.rendator.sdk.IMeasurementManager;
import pl.rendator.sdk.Measurement;
import pl.rendator.sdk.R;
import pl.rendator.sdk.SdkFactory;
import stub.backend.Backend;

/** The measurement service as NSearchTrain starts it, fed by Robolectric's location and telephony shadows. */
public class MeasurementServiceTest extends SdkTestBase {
    /**
     * Wall-clock time of the first fix in milliseconds; the second fix in measureTwice is FIX_TIME
     * + 1000, which getPosDate must return for the last measurement.
     */
    private static final long FIX_TIME = 1700000000000L;
    private Backend backend;
    private ShadowTelephonyManager phone;
    /**
     * Actions in arrival order, so a test can check that NOTIFICATION_INITIALIZED came first;
     * stopAndUnbindEndTheServiceButNotTheRun clears it to see that nothing arrives after destroy.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        // commit() rather than apply() writes the Backend's address synchronously, so it is stored
        // before any test starts the service.
        RfCore.getPreferences(app).edit().putString("parseLink", backend.start()).commit();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // The first stored row must carry this operator, LTE and a trfRx of 5000; measureTwice
        // switches to "25799" for the second row.
        phone.setNetworkOperator("25701");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowTrafficStats.setTotalRxBytes(5000);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so entries appear only when a
                // test idles it.
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(IMeasurementManager.NOTIFICATION_INITIALIZED);
        filter.addAction(IMeasurementManager.NOTIFICATION_NEW_DATA);
        filter.addAction(IMeasurementManager.NOTIFICATION_NEW_SIGNAL);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the search screen with the permissions granted and runs the service it starts, as the system would. */
    private ServiceController<MeasurementService> startFromSearch() {
        // With all four permissions granted, NSearchTrain starts the service on setup instead of
        // asking; PermissionManagerTest shows that without them nothing is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        Robolectric.buildActivity(NSearchTrain.class).setup();
        // Robolectric only records the start, so the intent the activity sent is taken back here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeasurementService.class.getName(), started.getComponent().getClassName());
        // The intent is replayed by hand: onCreate, then onStartCommand with flags 0 and start id
        // 1.
        ServiceController<MeasurementService> service = Robolectric.buildService(MeasurementService.class, started).create().startCommand(0, 1);
        // Runs the work the service posted while starting, such as its first broadcast, before any
        // sample is given.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Replaces the phone's signal with a single LTE cell at the given RSRP in dBm; that value
     * comes back as sigDbm, and as "-101 dBm" from getStrength.
     */
    private void signal(int rsrp) {
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build());
    }

    /** Gives a signal strength and a position fix, then lets one update interval pass. */
    private void sample(double latitude, float accuracy, long fixTime, int rsrp) {
        // The signal is set before the fix so that both are current when the one-second idle lets
        // the update run.
        signal(rsrp);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(27.56);
        fix.setAccuracy(accuracy);
        fix.setTime(fixTime);
        // The fix is stamped with the paused clock's elapsed time, so its age is measured from the
        // moment of the sample.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Advances the paused clock one second and runs everything that falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two samples; between them the phone starts roaming on another network. */
    private ServiceController<MeasurementService> measureTwice() {
        ServiceController<MeasurementService> service = startFromSearch();
        sample(53.90, 12, FIX_TIME, -95);
        // The operator, roaming flag and a new ServiceState change between the two fixes, so only
        // the second row shows "25799" and netIsRoaming 1.
        phone.setNetworkOperator("25799");
        phone.setIsNetworkRoaming(true);
        phone.setServiceState(new ServiceState());
        // Accuracy drops from 12 to 5 here, so lastMeasurement can tell the second fix from the
        // first by getPosAccuracy.
        sample(53.91, 5, FIX_TIME + 1000, -101);
        return service;
    }

    /**
     * columns is pasted into the query text, so it may hold expressions such as max(date) or
     * count(*); only rows with a position are read, in insertion order by _id, and the caller
     * closes the cursor.
     */
    private static Cursor rows(String columns) {
        return RfCore.getInstance().getState().getDataStore().getDatabase()
                .rawQuery("select " + columns + " from measurment where posLatitude is not null order by _id", null);
    }

    @Test
    public void searchScreenStartsTheServiceWhichStoresEachSampleAndRunsInForeground() {
        ServiceController<MeasurementService> service = measureTwice();

        try (Cursor c = rows("posLatitude, sigDbm, netOperator, netIsRoaming, sysInteractive, trfRx")) {
            assertEquals(2, c.getCount());
            c.moveToNext();
            assertEquals(53.90, c.getDouble(0), 1e-9);
            assertEquals(-95, c.getInt(1));
            assertEquals("25701", c.getString(2));
            assertEquals(0, c.getInt(3));
            // sysInteractive is only checked for being filled, not for its value.
            assertFalse(c.isNull(4));
            // The 5000 received bytes set in startBackend are stored with the sample.
            assertEquals(5000, c.getLong(5));
            c.moveToNext();
            assertEquals(53.91, c.getDouble(0), 1e-9);
            assertEquals(-101, c.getInt(1));
            assertEquals("25799", c.getString(2));
            assertEquals(1, c.getInt(3));
        }
        // The receiver is registered before the service starts, so the initialization notice is
        // the first action it records.
        assertEquals(IMeasurementManager.NOTIFICATION_INITIALIZED, broadcasts.get(0));
        assertTrue(broadcasts.contains(IMeasurementManager.NOTIFICATION_NEW_SIGNAL));
        assertTrue(broadcasts.contains(IMeasurementManager.NOTIFICATION_NEW_DATA));
        // The app binds too, which the speed test waits for.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // This is the notification the service passed to startForeground: it must show the started
        // text and icon, and tapping it reopens NSearchTrain.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.gsm_service_started), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(NSearchTrain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void lastMeasurementIsTheLatestStoredSnapshot() {
        measureTwice();

        Measurement last = SdkFactory.getInstance().getMeasurementManager().getLastMeasurement();
        // The last measurement's date must equal the newest stored row's date, read back with
        // max(date).
        try (Cursor c = rows("max(date)")) {
            c.moveToNext();
            assertEquals(c.getLong(0), last.getDate().getTime());
        }
        assertEquals(53.91, last.getPosLatitude(), 1e-9);
        assertEquals(27.56, last.getPosLongitude(), 1e-9);
        assertEquals(FIX_TIME + 1000, last.getPosDate().getTime());
        assertEquals(5, (int) last.getPosAccuracy());
        // These values come from the state after the roaming change in measureTwice.
        assertTrue(last.getIsRoaming());
        assertEquals("LTE", last.getNetType());
        assertEquals("25799", last.getOperator());
        assertEquals("-101 dBm", last.getStrength());
    }

    @Test
    public void stopAndUnbindEndTheServiceButNotTheRun() throws Exception {
        ServiceController<MeasurementService> service = measureTwice();
        IMeasurementManager manager = SdkFactory.getInstance().getMeasurementManager();

        // stop() and unbindService() only show up in the shadow as a stopped service and one
        // unbound connection; Robolectric does not destroy the service by itself, so destroy()
        // runs onDestroy by hand.
        manager.stop();
        manager.unbindService();
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        broadcasts.clear();
        // A new signal and three idle seconds after destroy must add no row and send no broadcast.
        signal(-80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        try (Cursor c = rows("count(*)")) {
            c.moveToNext();
            assertEquals(2, c.getInt(0));
        }
        assertTrue(broadcasts.isEmpty());
        // The foreground notification must be gone and every location listener removed.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        // get from SdkTestBase reads the state's serviceRunning value, which must be false after
        // destroy.
        assertEquals(false, get(RfCore.getInstance().getState(), "serviceRunning"));
    }

    @Test
    public void withoutPhoneStatePermissionSamplesKeepComingWithAnEmptyNetwork() {
        startFromSearch();
        // The permission is taken away after the service started, and a new ServiceState makes it
        // read the network again.
        phone.setReadPhoneStatePermission(false);
        phone.setServiceState(new ServiceState());
        sample(53.90, 12, FIX_TIME, -95);

        try (Cursor c = rows("netOperator, sigDbm")) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            // The row is still written: netOperator stays null while the signal strength is kept.
            assertTrue(c.isNull(0));
            assertEquals(-95, c.getInt(1));
        }
    }

    @Test
    public void eachSampleStoresWhetherMockLocationsAreAllowed() {
        // The secure setting is written before the service starts, and each sample stores it as
        // posMockEnabled 1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        startFromSearch();
        sample(53.90, 12, FIX_TIME, -95);

        try (Cursor c = rows("posMockEnabled")) {
            c.moveToNext();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void lastMeasurementIsEmptyBeforeTheServiceRan() {
        // Before any service run, getLastMeasurement returns an object whose fields are null
        // rather than returning null.
        Measurement last = SdkFactory.getInstance().getMeasurementManager().getLastMeasurement();

        assertNull(last.getDate());
        assertNull(last.getOperator());
    }
}
