/*
 * Runs the SDK's speed tests and test loop against a Backend started on this machine, creating
 * MeasurementService by hand from the intent the app started. @Before installs a ProxySelector
 * that records every URL and socket destination, points "parseLink" and the rendator.warmUpUrl
 * property at the Backend, grants permissions, sets EDGE, and registers a receiver. The receiver
 * turns each broadcast into a short event such as "test.START COMPOSITE" and keeps progress events
 * apart. The SDK works on real threads, so await polls a condition while idling the main looper.
 * Results are read from the local parse table through pinned and from the Backend's objects
 * through saved. @After destroys the service, stops the Backend, puts back the proxy selector and
 * clears the measure-each-time property.
 */
package pl.rendator.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.zentarix.apps.chugunka.activities.NSearchTrain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import pl.rendator.SdkTestBase;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.service.MeasurementService;
import pl.rendator.sdk.ISpeedtestManager;
import pl.rendator.sdk.SdkFactory;
import stub.backend.Backend;

/**
 * The speed test and the test loop through the app's start and the measurement service, against the
 * backend stand-in on this machine. The phone is on EDGE, so the SDK's own defaults keep the
 * transfers small.
 */
public class SpeedtestManagerTest extends SdkTestBase {
    /**
     * These lists are synchronized because SDK threads add destinations while the test thread
     * reads; count and assertNothingLeftThisMachine copy them before iterating.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<URI> destinations = Collections.synchronizedList(new ArrayList<>());
    private final ProxySelector proxies = ProxySelector.getDefault();
    private Backend backend;
    private ServiceController<MeasurementService> service;
    private ISpeedtestManager speedtest;
    /**
     * Records isRunning at the moment the composite start arrives, to show the run already counts
     * as running then.
     */
    private boolean runningAtCompositeStart;
    /**
     * moveTo moves this 180 000 ms forward with every fix, so each new fix is three minutes after
     * the one before.
     */
    private long fixTime = 1700000000000L;

    @Before
    public void startBackend() throws Exception {
        // Every URL and TCP connection asks the proxy selector first: it notes where they go.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                destinations.add(uri);
                // NO_PROXY sends every connection directly, so recording it changes nothing about
                // where it goes.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        backend = new Backend();
        RfCore.getPreferences(app).edit().putString("parseLink", backend.start()).commit();
        // The warm-up download goes to the Backend's httpDownload port, so it never leaves this
        // machine.
        System.setProperty("rendator.warmUpUrl", "http://127.0.0.1:" + backend.port("httpDownload") + "/tests/download/1M");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        speedtest = SdkFactory.getInstance().getSpeedtestManager();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ISpeedtestManager.NOTIFICATION_TEST_START, ISpeedtestManager.NOTIFICATION_TEST_PROGRESS,
                ISpeedtestManager.NOTIFICATION_TEST_END,
                ISpeedtestManager.NOTIFICATION_TESTS_DONE, ISpeedtestManager.NOTIFICATION_SCHEDULER_STARTED,
                ISpeedtestManager.NOTIFICATION_SCHEDULER_UPDATED, ISpeedtestManager.NOTIFICATION_SCHEDULER_STOPPED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every action is expected to begin with "pl.rendator.sdk."; for example
                // "pl.rendator.sdk.tests.DONE" becomes "tests.DONE".
                String action = intent.getAction().substring("pl.rendator.sdk.".length());
                // A broadcast with a testType extra gets that type appended, giving for example
                // "test.END LATENCY".
                String event = intent.hasExtra("testType") ? action + " " + speedtest.getTestType(intent) : action;
                if (event.equals("test.START COMPOSITE")) runningAtCompositeStart = speedtest.isRunning();
                // Progress reports vary in number, so keeping them out lets a test compare the
                // other events exactly.
                if (event.startsWith("test.PROGRESS")) progress.add(event);
                else events.add(event);
            }
        }, filter);
    }

    @After
    public void stopBackend() {
        // service is set only by runService.
        if (service != null) service.destroy();
        backend.stop();
        ProxySelector.setDefault(proxies);
        System.clearProperty("firebase.remoteconfig.rfb_measure_each_time");
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper's due work until the condition holds, while the SDK's threads go on. */
    private void await(Condition condition) throws Exception {
        // For example, a condition that never holds fails after 60 s with the events seen so far;
        // between checks the test sleeps 10 ms and runs the main looper's due work.
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.holds(); Thread.sleep(10)) {
            assertTrue("timed out: " + events, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int count(String event) {
        // The copy counts a snapshot, since the receiver may still be adding.
        return Collections.frequency(new ArrayList<>(events), event);
    }

    /** Runs the service the app started, as the system would, on a phone whose network state is known. */
    private void runService() {
        // It must follow a call that started the service; otherwise there is no intent to build it
        // from.
        service = Robolectric.buildService(MeasurementService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A new ServiceState after creation gives the service a known network state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
        // Runs the work the service posted while starting, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the search screen; its tasks run on threads of their own, as on the phone. */
    private void search() {
        // AsyncTasks would otherwise wait on the paused looper; each one now gets its own thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        Robolectric.buildActivity(NSearchTrain.class).setup();
    }

    /** Starts and binds the service through the SDK, as an app does. */
    private void startService() {
        SdkFactory.getInstance().getMeasurementManager().start();
        SdkFactory.getInstance().getMeasurementManager().bindService();
        // bindService comes before runService, which builds the service from the intent start()
        // sent.
        runService();
    }

    private Cursor pinned(String className) {
        // Each row's data column holds the stored object as JSON; rows come back in insertion
        // order.
        return RfCore.getInstance().getState().getDataStore().getDatabase()
                .rawQuery("select data from parse where className = ? order by _id", new String[]{className});
    }

    private void assertNothingLeftThisMachine() throws Exception {
        for (URI destination : new ArrayList<>(destinations)) {
            // Each host is resolved and must be a loopback address; a failure names the
            // destination.
            assertTrue(destination.toString(), InetAddress.getByName(destination.getHost()).isLoopbackAddress());
        }
    }

    private JSONObject saved(String className) throws Exception {
        // First waits until at least one object of the class has arrived, then checks under the
        // Backend's lock that there is exactly one.
        await(() -> !backend.objects(className).isEmpty());
        // This is the same lock the tests take when they change the Backend's lists.
        synchronized (backend) {
            assertEquals(1, backend.objects(className).size());
            return backend.objects(className).get(0);
        }
    }

    @Test
    public void searchRunsACompositeTestWhoseResultsAreStoredAndReachTheBackend() throws Exception {
        search();
        runService();
        await(() -> events.contains("tests.DONE"));

        // The order is fixed: three PREPARE steps, then latency, download and upload inside one
        // composite, then one tests.DONE.
        assertEquals("[test.START PREPARE, test.END PREPARE, test.START PREPARE, test.END PREPARE, test.START PREPARE, "
                + "test.END PREPARE, test.START COMPOSITE, test.START LATENCY, test.END LATENCY, test.START DOWNLOAD, "
                + "test.END DOWNLOAD, test.START UPLOAD, test.END UPLOAD, test.END COMPOSITE, tests.DONE]", events.toString());
        assertTrue(runningAtCompositeStart);
        assertTrue(progress.contains("test.PROGRESS COMPOSITE"));
        assertFalse(speedtest.isRunning());
        // A finished search stores the current month, which
        // searchesOfTheSameMonthMeasureOnlyWithMeasureEachTime relies on.
        assertEquals(GregorianCalendar.getInstance().get(GregorianCalendar.MONTH),
                PreferenceManager.getDefaultSharedPreferences(app).getInt("rfb_last_measure_month", -1));
        for (String className : new String[]{"Composite", "Latency", "Download", "Upload"}) {
            try (Cursor c = pinned(className)) {
                assertEquals(className, 1, c.getCount());
            }
        }

        // the service's first export, a minute after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        JSONObject composite = saved("Composite");
        assertTrue(composite.getBoolean("success"));
        // Runs started from the search store originator 1; runs from the test loop store 2.
        assertEquals(1, composite.getInt("originator"));
        JSONObject latency = saved("Latency");
        // The sub-tests are linked to the saved composite through its objectId.
        assertEquals(composite.getString("objectId"), latency.getJSONObject("compositeId").getString("objectId"));
        assertEquals(20, latency.getInt("sent"));
        assertEquals(20, latency.getInt("received"));
        // RTTs in ns; the stand-in answers within a few ms, so all under 200 ms
        assertTrue(latency.getLong("rttMin") > 0);
        assertTrue(latency.getLong("rttMin") <= latency.getDouble("rttAvg") && latency.getDouble("rttAvg") <= latency.getLong("rttMax"));
        assertEquals(100, latency.getInt("th200ms"));
        for (String className : new String[]{"Download", "Upload"}) {
            JSONObject transfer = saved(className);
            assertTrue(transfer.getBoolean("success"));
            // Download and upload go to the same target as the latency test.
            assertEquals(latency.getJSONObject("target").getString("objectId"), transfer.getJSONObject("target").getString("objectId"));
            // EDGE: 1 thread, 1250000 bytes, counted with the warm-up
            assertEquals(1, transfer.getInt("threadCount"));
            assertTrue(transfer.getInt("testBytes") > 1_250_000);
            // At least 125 000 warm-up bytes are counted apart from the test bytes.
            assertTrue(transfer.getInt("prepareBytes") >= 125_000);
            assertTrue(transfer.getInt("testTime") > 0);
            // the stand-in sends and takes about 6.5 MB/s
            assertTrue(className, transfer.getInt("speed") > 0 && transfer.getInt("speed") < 20_000_000);
            assertTrue(transfer.getInt("speedMin") <= transfer.getInt("speedMax"));
            // All of the transfer is above 64 kbit/s.
            assertEquals(100, transfer.getInt("th64kbps"));
        }
        assertNothingLeftThisMachine();
    }

    /** Runs one test through the SDK's run() and returns its sub-tests as pinned, in order. */
    private List<JSONObject> runComposite() throws Exception {
        startService();
        // run() starts one composite test right away and returns true.
        assertTrue(speedtest.run());
        await(() -> events.contains("tests.DONE"));
        List<JSONObject> tests = new ArrayList<>();
        // The fixed order means index 0 is latency, 1 is download and 2 is upload.
        for (String className : new String[]{"Latency", "Download", "Upload"}) {
            try (Cursor c = pinned(className)) {
                assertEquals(className, 1, c.getCount());
                c.moveToNext();
                tests.add(new JSONObject(c.getString(0)));
            }
        }
        try (Cursor c = pinned("Composite")) {
            c.moveToNext();
            // Every caller has at least one sub-test fail, and then the composite is stored as not
            // successful.
            assertFalse(new JSONObject(c.getString(0)).getBoolean("success"));
        }
        return tests;
    }

    /** Leaves the backend one target (the UDP one), whose downloads go to the given port. */
    private void downloadsAt(int port) throws Exception {
        synchronized (backend) {
            List<JSONObject> targets = backend.objects("Target");
            // This changes the Backend's own list in place, keeping only type 0 targets; get(0)
            // then assumes one is left.
            targets.removeIf(target -> target.optInt("type") != 0);
            targets.get(0).put("downloadPort", port);
        }
    }

    @Test
    public void withoutATargetTheBuiltInServersOnThisMachineAreTriedAndEachFailureStored() throws Exception {
        synchronized (backend) {
            // With no target at all, the SDK falls back to its built-in servers.
            backend.objects("Target").clear();
        }
        for (JSONObject test : runComposite()) {
            assertFalse(test.getBoolean("success"));
            assertEquals("(PL) Primary TCP", test.getString("serverName"));
            // Each sub-test is still stored, with the built-in server's name and a socket error.
            assertTrue(test.getString("error").startsWith("Couldn't get socket"));
        }
        // Even the fallback servers must not reach beyond loopback.
        assertNothingLeftThisMachine();
    }

    @Test
    public void aRefusedDownloadIsStoredAsFailedAndTheUploadStillRuns() throws Exception {
        // The port is bound and then released, so nothing listens on it and the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        downloadsAt(closed.getLocalPort());
        List<JSONObject> tests = runComposite();

        assertTrue(tests.get(0).getBoolean("success"));
        assertFalse(tests.get(1).getBoolean("success"));
        assertTrue(tests.get(1).getString("error").startsWith("Couldn't get socket"));
        // A refused download stores no test bytes, and the upload after it still succeeds.
        assertEquals(0, tests.get(1).getInt("testBytes"));
        assertTrue(tests.get(2).getBoolean("success"));
        assertTrue(tests.get(2).getInt("speed") > 0);
    }

    @Test
    public void aDownloadFromASilentServerTimesOutAndIsStoredAsFailed() throws Exception {
        // it takes the connection, but never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            downloadsAt(silent.getLocalPort());
            List<JSONObject> tests = runComposite();

            assertFalse(tests.get(1).getBoolean("success"));
            // The failure message must name the timeout.
            assertTrue(tests.get(1).getString("error"), tests.get(1).getString("error").contains("timed out"));
            assertTrue(tests.get(2).getBoolean("success"));
        }
    }

    private interface Body {
        void write(Socket socket) throws Exception;
    }

    /** Takes one download at the server: answers its request with the HTTP head, then the body, then waits for the client to close. */
    private void serveDownload(ServerSocket server, Body body) {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                InputStream in = socket.getInputStream();
                // Reads the request until a blank line, ignoring '\r'; for example "...\r\n\r\n"
                // becomes "\n\n" and ends the loop.
                for (int last = 0, c; (c = in.read()) >= 0 && !(c == '\n' && last == '\n'); ) if (c != '\r') last = c;
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                // The short pause sends the head and the body as separate writes.
                Thread.sleep(50);
                body.write(socket);
                // This blocks until the client closes the connection, keeping the socket open
                // until then; errors from a reset end the thread quietly.
                in.read();
            } catch (Exception ignored) {
            }
        }).start();
    }

    @Test
    public void aDownloadCutOffAfterItsWarmUpIsStoredAsFailed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serveDownload(server, socket -> {
                // 300 000 bytes cover the warm-up and part of the measurement before the reset.
                socket.getOutputStream().write(new byte[300_000]);
                Thread.sleep(200);
                socket.setSoLinger(true, 0); // closing now resets the connection
                socket.close();
            });
            downloadsAt(server.getLocalPort());
            List<JSONObject> tests = runComposite();

            assertFalse(tests.get(1).getBoolean("success"));
            // The stored error must name the reset.
            assertTrue(tests.get(1).getString("error"), tests.get(1).getString("error").contains("reset"));
            assertTrue(tests.get(2).getBoolean("success"));
        }
    }

    @Test
    public void whatADownloadGetsInTheFirstTenthOfItsSecondSecondCountsInItsSpeedTiers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serveDownload(server, socket -> {
                socket.getOutputStream().write(new byte[130_000]); // the warm-up
                // 50 kB/s for a second, then the rest at once, 1.05 s into the measurement
                for (long burst = System.nanoTime() + 1_050_000_000L; System.nanoTime() < burst; Thread.sleep(20)) {
                    socket.getOutputStream().write(new byte[1000]);
                }
                // If these 1 200 000 bytes arrive within a tenth of a second, scaled to a second
                // they are about 96 Mbit/s.
                socket.getOutputStream().write(new byte[1_200_000]);
            });
            downloadsAt(server.getLocalPort());
            startService();
            assertTrue(speedtest.run());
            await(() -> events.contains("tests.DONE"));
            JSONObject download;
            try (Cursor c = pinned("Download")) {
                c.moveToNext();
                download = new JSONObject(c.getString(0));
            }

            assertTrue(download.getBoolean("success"));
            // of two chunks, the first second and the burst scaled to a second, only the burst is over 18 Mbit/s
            assertEquals(100, download.getInt("th64kbps"));
            assertEquals(50, download.getInt("th18mbps"));
        }
    }

    @Test
    public void searchesOfTheSameMonthMeasureOnlyWithMeasureEachTime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("rfb_last_measure_month", GregorianCalendar.getInstance().get(GregorianCalendar.MONTH)).commit();
        search();
        // Without the property, the search starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Setting this property overrides the month check; @After clears it again.
        System.setProperty("firebase.remoteconfig.rfb_measure_each_time", "true");
        search();
        runService();
        await(() -> events.contains("tests.DONE"));
        // Exactly one composite runs for the second search.
        assertEquals(1, count("test.END COMPOSITE"));
    }

    @Test
    public void aPingOnlyLoopOfTwoRunsCountsDownAndStops() throws Exception {
        startService();
        speedtest.setPingOnly(true);
        speedtest.setTestLoopCount(2);
        speedtest.setTestLoopCountEnabled(true);
        // The interval is 60 seconds: 59 idle seconds bring no event, and the next second starts
        // the second run.
        speedtest.setTestLoopInterval(60);
        assertTrue(speedtest.startTestLoop());
        // Two scheduler updates mark the loop's start and its first finished run, which leaves one
        // run to go.
        await(() -> count("scheduler.UPDATED") == 2);
        assertTrue(speedtest.isTestLoopStarted());
        assertEquals(1, speedtest.getTestLoopCount());
        List<String> before = new ArrayList<>(events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // Nothing new may happen before the interval is up.
        assertEquals(before, events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> events.contains("scheduler.STOP"));

        assertFalse(speedtest.isTestLoopStarted());
        assertEquals(2, count("test.END LATENCY"));
        assertEquals(2, count("tests.DONE"));
        try (Cursor c = pinned("Latency")) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) assertEquals(2, new JSONObject(c.getString(0)).getInt("originator"));
        }
    }

    /** A GPS fix at the latitude (on one meridian: 0.001 degrees are 111 m), minutes after the last. */
    private void moveTo(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(27.56);
        fix.setAccuracy(10);
        // Each fix is 180 000 ms, three minutes, after the one before.
        fix.setTime(fixTime += 180_000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLoopWithAMinimumDistanceWaitsUntilThePhoneHasMovedThatFar() throws Exception {
        startService();
        // This first fix is the point the distance is measured from.
        moveTo(53.900);
        speedtest.setPingOnly(true);
        speedtest.setTestLoopCount(2);
        speedtest.setTestLoopCountEnabled(true);
        // The second run needs 100 m of travel.
        speedtest.setTestLoopMinDistance(100);
        speedtest.setTestLoopMinDistanceEnabled(true);
        assertTrue(speedtest.startTestLoop());
        await(() -> count("scheduler.UPDATED") == 2);
        List<String> before = new ArrayList<>(events);
        // the interval (5 min by default) passes, then a move of 55 m
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        moveTo(53.9005);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After 55 m, a second interval still brings nothing.
        assertEquals(before, events);

        // 0.001 degrees is 111 m from the first fix, past the 100 m needed, so the second and last
        // run follows.
        moveTo(53.901);
        await(() -> events.contains("scheduler.STOP"));
        assertEquals(2, count("test.END LATENCY"));
    }

    @Test
    public void aStartedLoopStopsOnRequest() throws Exception {
        startService();
        speedtest.setPingOnly(true);
        assertTrue(speedtest.startTestLoop());
        // The stop comes while the first latency test is running.
        await(() -> events.contains("test.START LATENCY"));
        speedtest.stopTestLoop();
        // The running test still ends with tests.DONE, alongside the scheduler's stop.
        await(() -> events.contains("scheduler.STOP") && events.contains("tests.DONE"));
        List<String> before = new ArrayList<>(events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        assertFalse(speedtest.isTestLoopStarted());
        // Ten minutes more, far past the 5-minute default interval, bring no further event.
        assertEquals(before, events);
    }
}
