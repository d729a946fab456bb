/*
 * Checks app startup under Robolectric. By the time the test runs, the application must be
 * ChApplication and must already have set up the SDK singletons. That setup includes a measurement
 * manager, NSearchTrain as the configured activity class, the app name and the session components.
 * The launcher is then built and must show an action bar and three tabs.
 */
package com.zentarix.apps.chugunka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentarix.apps.chugunka.activities.NMainScreen;
import com.zentarix.apps.chugunka.activities.NSearchTrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import pl.rendator.SdkConfig;
import pl.rendator.rfcore.RfCore;
import pl.rendator.sdk.SdkFactory;

/** The app's start as the phone does it: ChApplication initialises the SDK, then the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationInitialisesSdkThenLauncherOpens() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChApplication);
        assertNotNull(SdkFactory.getInstance().getMeasurementManager());
        SdkConfig config = RfCore.getInstance().getSdkConfig();
        assertEquals(NSearchTrain.class, config.getActivityClass());
        // appName has no getter, so it is read by reflection; renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        Field appName = SdkConfig.class.getDeclaredField("appName");
        appName.setAccessible(true);
        assertEquals("Чугунка", appName.get(config));
        assertNotNull(RfCore.getInstance().getState().getComponents());

        // setup() takes the activity through create, start, resume and visible, so its layout
        // exists before any views are looked up.
        NMainScreen screen = Robolectric.buildActivity(NMainScreen.class).setup().get();
        assertNotNull(screen.getSupportActionBar());
        assertEquals(3, ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tabs)).getTabCount());
    }
}
