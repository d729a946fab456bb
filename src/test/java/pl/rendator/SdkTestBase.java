package pl.rendator;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.sdk.SdkFactory;
import stub.site.RailwaySite;

/**
 * Base of the SDK tests. The SDK's singletons (and the local broadcast manager holding the SDK's
 * receivers) outlive a test's app under Robolectric, so each test drops them and runs the app's
 * onCreate again, as a new process would. keepAlive is set so that
 * RfCore.onServiceStopped cannot end the test JVM. Remote config switches the measurement on,
 * AsyncTasks run in place and the timetable comes from the railway-site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    private RailwaySite site;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dropSdk();
        System.setProperty("firebase.remoteconfig.rfb_enabled", "true");
        site = new RailwaySite();
        System.setProperty("chugunka.site", site.start());
        // The speed test's warm-up download and built-in test servers are on this machine.
        System.setProperty("rendator.warmUpUrl", "http://127.0.0.1/tests/download/1M");
        System.setProperty("rendator.targetHost", "127.0.0.1");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.onCreate();
        set(RfCore.getInstance().getState(), "keepAlive", true);
    }

    @After
    public void stopSite() throws Exception {
        site.stop();
        // A speed test still running would end in the next test's SDK (its store, its broadcasts).
        TaskSink<?> checks = RfCore.getInstance().getState().getCheckFilter();
        for (int i = 0; checks != null && !checks.isIdle() && i < 300; i++) Thread.sleep(100);
        dropSdk();
    }

    private void dropSdk() throws Exception {
        set(RfCore.class, "instance", null);
        set(SdkFactory.class, "mSdkFactory", null);
        set(ParseHelper.class, "initialized", false);
        set(LocalBroadcastManager.class, "mInstance", null);
        System.clearProperty("firebase.remoteconfig.rfb_enabled");
        System.clearProperty("chugunka.site");
        System.clearProperty("rendator.warmUpUrl");
        System.clearProperty("rendator.targetHost");
    }

    protected static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
