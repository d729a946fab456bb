package pl.rendator.rfcore.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import au.com.bytecode.opencsv.CSVReader;
import pl.rendator.SdkTestBase;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.check.manager.TestType;
import pl.rendator.rfcore.database.MeasurementTable;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.task.Task;
import pl.rendator.sdk.ISpeedtestManager;
import stub.backend.Backend;

/**
 * The backend jobs of the running measurement service against the backend stand-in: live reports and
 * commands, the export of measurements and pinned records, app usage and the video test.
 */
public class BackendJobsTest extends SdkTestBase {
    private Backend backend;
    private ServiceController<MeasurementService> service;
    private RfCore.SessionState state;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        RfCore.getPreferences(app).edit().putString("parseLink", backend.start()).commit();
        // the warm-up before each test loads from the stand-in
        System.setProperty("rendator.warmUpUrl", "http://127.0.0.1:" + backend.port("httpDownload") + "/tests/download/1M");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSubscriberId("257011234567890");
        phone.setNetworkOperator("25701");
        phone.setServiceState(new ServiceState());
    }

    @After
    public void stopBackend() throws Exception {
        // a test still running would go on into the next one
        if (state != null) await(() -> state.getCheckFilter().isIdle());
        if (service != null) service.destroy();
        backend.stop();
        System.clearProperty("rendator.warmUpUrl");
    }

    /**
     * Starts the service and waits until it has saved the installation; its first export comes after
     * the given time (the export date lies that much less than 4 h back).
     */
    private void startService(long exportInMs) throws Exception {
        RfCore.getPreferences(app).edit().putLong("exportDate", System.currentTimeMillis() - 4 * 3600 * 1000L + exportInMs).commit();
        service = Robolectric.buildService(MeasurementService.class).create();
        state = RfCore.getInstance().getState();
        await(() -> state.isInstallationSaved());
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper's due work until the condition holds, while the SDK's own threads go on. */
    private static void await(Condition condition) throws Exception {
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.holds(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private JSONObject report(int index) {
        return backend.calls("iamAlive").get(index);
    }

    private JSONObject lastReport() {
        List<JSONObject> reports = backend.calls("iamAlive");
        return reports.get(reports.size() - 1);
    }

    private int count(String sql, String... args) {
        try (Cursor c = state.getDataStore().getDatabase().rawQuery(sql, args)) {
            c.moveToNext();
            return c.getInt(0);
        }
    }

    private boolean idle(String job) throws Exception {
        return ((Task<?>) get(service.get(), job)).isIdle();
    }

    /**
     * The export has run and the saving of the pinned records that follows it has ended (checked twice, as
     * the saving starts only once the export has ended).
     */
    private boolean exportsDone() throws Exception {
        if (backend.objects("Measurment").size() + count("select count(*) from parse where className = ?", "Measurment") == 0
                || !idle("exportJob") || !idle("installationExporter")) return false;
        Thread.sleep(50);
        return idle("exportJob") && idle("installationExporter");
    }

    @Test
    public void liveReportsCarryTheStateAndAQueuedCommandStartsATest() throws Exception {
        List<Object> started = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getSerializableExtra("testType"));
            }
        }, new IntentFilter(ISpeedtestManager.NOTIFICATION_TEST_START));
        backend.queueCommand("*", new JSONObject().put("test", TestType.PING.toInt()));
        startService(3600_000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9);
        fix.setLongitude(27.56);
        fix.setAccuracy(12);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        await(() -> started.contains(BaseParseTest.TestType.LATENCY));
        int reports = backend.calls("iamAlive").size();
        advance(60);
        await(() -> backend.calls("iamAlive").size() > reports);

        assertEquals(1, backend.calls("getId").size());
        assertEquals(1, report(0).getInt("testState"));
        assertEquals(1, report(0).getInt("schedulerState"));
        assertFalse(report(0).has("lastCommandId"));
        JSONObject second = lastReport();
        assertEquals(report(0).getString("id"), second.getString("id"));
        assertEquals(backend.objects("Command").get(0).getString("objectId"), second.getString("lastCommandId"));
        assertEquals(60, second.getInt("interval"));
        assertEquals(53.9, second.getDouble("posLatitude"), 1e-9);
        assertEquals(12, second.getInt("posAccuracy"));
        assertTrue(second.has("conType"));
    }

    @Test
    public void liveCommandsSetTheScheduleAndIntervalAndStopTheSchedule() throws Exception {
        backend.queueCommand("*", new JSONObject().put("liveInterval", 10).put("scheduleInterval", 3600).put("test", TestType.PING.toInt()));
        startService(3600_000);
        await(() -> state.getScheduler().isStarted());
        // the scheduler's start is reported at once
        await(() -> lastReport().getInt("schedulerState") == 2);
        assertEquals(10, lastReport().getInt("interval"));
        assertEquals(3600_000, state.getScheduler().getCurrentSchedule().getInterval());
        assertEquals(TestType.PING, state.getScheduler().getCurrentSchedule().getTestType());

        backend.queueCommand("*", new JSONObject().put("action", 1));
        int reports = backend.calls("iamAlive").size();
        // the next report comes at the new interval, well before the old 60 s one
        for (int seconds = 1; backend.calls("iamAlive").size() == reports; seconds++) {
            assertTrue("no report before the old interval", seconds < 45);
            advance(1);
            Thread.sleep(100);
        }
        await(() -> !state.getScheduler().isStarted());
        await(() -> lastReport().getInt("schedulerState") == 1);
    }

    @Test
    public void theBackendConfigSetsTheSampleIntervalAndLetsTheSubscriberBeStored() throws Exception {
        backend.config().put("sdkMinUpdateInterval", 2000);
        // without a pattern of its own, ids of the built-in prefix may be pinged
        backend.config().remove("pingInclude");
        startService(3600_000);
        await(() -> state.getUpdateInterval() == 2000);
        assertTrue(RfCore.getInstance().isPingAllowed("257011234567890"));
        int rows = count("select count(*) from measurment");
        advance(10);

        assertEquals(rows + 5, count("select count(*) from measurment"));
        try (Cursor c = state.getDataStore().getDatabase().rawQuery("select netSubscriberId from measurment order by _id desc", null)) {
            c.moveToNext();
            assertEquals("257011234567890", c.getString(0));
        }
    }

    @Test
    public void exportSendsTheMeasurementsAsAFileWithItsRecordAndSavesThePinnedRecords() throws Exception {
        startService(3000);
        advance(3);
        await(this::exportsDone);

        assertEquals(1, backend.objects("Measurment").size());
        JSONObject record = backend.objects("Measurment").get(0);
        assertEquals(19, record.getInt("dataVersion"));
        List<String[]> lines;
        try (CSVReader csv = new CSVReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(
                backend.file(record.getJSONObject("data").getString("name"))))))) {
            lines = csv.readAll();
        }
        assertArrayEquals(MeasurementTable.PROJECTION, lines.get(0));
        assertTrue(record.getInt("count") >= 3);
        assertEquals(record.getInt("count"), lines.size() - 1);
        // of the exported rows (ids 1 to count) only the newest stays
        assertEquals(record.getInt("count"), count("select min(_id) from measurment"));
        assertEquals(0, count("select count(*) from parse where className = ?", "Measurment"));
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("measurement")).length);
        assertTrue(RfCore.getPreferences(app).getLong("autoSaveDate", 0) > 0);
        assertTrue((int) get(get(service.get(), "installationExporter"), "exportedCount") > 0);

        JSONObject device = backend.objects("Device").get(0);
        assertEquals(4, device.getInt("resaved"));
        JSONObject installation = backend.objects("_Installation").get(0);
        assertEquals(device.getString("objectId"), installation.getJSONObject("device").getString("objectId"));
        assertEquals(device.getString("objectId"), record.getJSONObject("device").getString("objectId"));
    }

    @Test
    public void aFailedUploadKeepsTheMeasurementPinnedWithItsFile() throws Exception {
        startService(3000);
        backend.stop();
        advance(3);
        await(this::exportsDone);

        JSONObject pinned;
        try (Cursor c = state.getDataStore().getDatabase().rawQuery("select data from parse where className = ?", new String[]{"Measurment"})) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            pinned = new JSONObject(c.getString(0));
        }
        assertTrue(new File(pinned.getString("dataFilePath")).length() > 0);
        assertEquals(pinned.getInt("count"), count("select min(_id) from measurment"));
    }

    @Test
    public void aReferenceToARecordPinnedButNeverSavedReadsBackWithoutAServerId() throws Exception {
        JSONObject json = new JSONObject().put("device", new JSONObject().put("className", "Device").put("pId", 3));

        assertNull(ParseHelper.getParseObjectFromJson(json, "device").getObjectId());
    }

    private void usage(long foreground) {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.maps").setFirstTimeStamp(now - 3600_000)
                        .setLastTimeStamp(now - 60_000).setTotalTimeInForeground(foreground).build());
    }

    @Test
    public void appUsageEndsUpAsAnAppUsageRecord() throws Exception {
        usage(600_000);
        startService(3000);
        await(() -> state.isStatAllowed());
        advance(3);
        await(this::exportsDone);

        // collected at start when the config was there already, else at the export; counted once
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : backend.objects("AppUsage")) {
            if (record.getJSONObject("data").getJSONObject("apps").has("com.example.maps")) records.add(record);
        }
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(600_000, record.getJSONObject("data").getJSONObject("apps").getLong("com.example.maps"));
        assertEquals(3, record.getInt("version"));
        assertEquals(backend.objects("Device").get(0).getString("objectId"), record.getJSONObject("device").getString("objectId"));
        assertEquals(0, count("select count(*) from parse where className = ? and savedData != ''", "AppUsage"));
    }

    @Test
    public void withoutUsageAccessNoAppUsageIsCollected() throws Exception {
        usage(600_000);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        startService(3000);
        await(() -> state.isStatAllowed());
        advance(3);
        await(this::exportsDone);

        assertEquals(1, backend.objects("Measurment").size());
        assertTrue(backend.objects("AppUsage").isEmpty());
        assertEquals(0, count("select count(*) from parse where className = ?", "AppUsage"));
    }

    private List<VideoView> videos() {
        List<VideoView> result = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (android.view.View window : windows.getViews()) {
            ViewGroup container = (ViewGroup) window;
            for (int i = 0; i < container.getChildCount(); i++) result.add((VideoView) container.getChildAt(i));
        }
        return result;
    }

    /** Runs the test as the test loop does, once the config with the youtube link has arrived; gives its end. */
    private AtomicBoolean runVideoTest(TestType type) throws Exception {
        startService(3600_000);
        await(() -> state.getYoutubeLink().contains("127.0.0.1"));
        AtomicBoolean done = new AtomicBoolean();
        assertTrue(state.getCheckManager().runTest(type, TestRunner.TestOrigin.LOOP, () -> done.set(true)));
        return done;
    }

    @Test
    public void aVideoTestInAFullTestPlaysEachQualityOfThePageInTheOverlayAndStoresEachStream() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        AtomicBoolean done = runVideoTest(TestType.FULL_AND_VIDEO);

        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            await(() -> videos().size() == 1 && shadowOf(videos().get(0)).getVideoURIString() != null);
            VideoView view = videos().get(0);
            ShadowVideoView player = shadowOf(view);
            played.add(player.getVideoURIString());
            player.getOnPreparedListener().onPrepared(new MediaPlayer());
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
            player.getOnCompletionListener().onCompletion(null);
            await(() -> videos().isEmpty() || videos().get(0) != view);
        }
        String stream = "http://127.0.0.1:" + backend.port("httpDownload") + "/video/";
        assertEquals(Arrays.asList(stream + "240p", stream + "360p", stream + "720p", stream + "1080p"), played);
        await(done::get);
        assertEquals(1, count("select count(*) from parse where className = ?", "Youtube"));
        assertEquals(4, count("select count(*) from parse where className = ?", "Streaming"));
    }

    @Test
    public void withoutOverlayPermissionTheVideoTestEndsWithoutAPlayer() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        AtomicBoolean done = runVideoTest(TestType.VIDEO);

        // with no time passing, so no player waited for its stream
        await(done::get);
        assertTrue(videos().isEmpty());
    }
}
