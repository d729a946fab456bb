/*
 * Runs the app against two local servers and records what the launcher shows. A RailwaySite and a
 * Backend are started, and their addresses are handed to the app through system properties and the
 * ServicePreferences shared preferences. The main screen is then built and laid out at a phone
 * size of 1080x1920. Every visible text is printed, and the drawn screen is saved as a PNG. The
 * order matters: addresses and preferences are set before the activity is built, so startup code
 * already sees them.
 */
package com.zentarix.apps.chugunka;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentarix.apps.chugunka.activities.NMainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stub.backend.Backend;
import stub.site.RailwaySite;

/**
 * The app's start (README): Robolectric plays the phone. It starts the stand-ins from stubs/, points the app at
 * them, creates ChApplication and the launcher NMainScreen, prints the texts the screen shows and writes
 * target/screenshot.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        RailwaySite site = new RailwaySite();
        // start() returns the address the site listens on, and it is published as the
        // chugunka.site property.
        System.setProperty("chugunka.site", site.start());
        Backend backend = new Backend();
        String parseLink = backend.start();
        // commit() writes synchronously, so the link is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("ServicePreferences", 0).edit()
                .putString("parseLink", parseLink).commit();
        // The warm-up download and target host both point at the local backend, using its
        // httpDownload port.
        System.setProperty("rendator.warmUpUrl", "http://127.0.0.1:" + backend.port("httpDownload") + "/tests/download/1M");
        System.setProperty("rendator.targetHost", "127.0.0.1");
        NMainScreen screen = Robolectric.buildActivity(NMainScreen.class).setup().get();
        // Runs the work already posted to the main thread, such as delivered load results, before
        // the view tree is measured.
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        // Exact specs force the decor view to 1080x1920 whatever the emulated display is, so the
        // layout matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png; railway site stand-in at " + System.getProperty("chugunka.site")
                + "; SDK backend stand-in at " + parseLink);
        backend.stop();
        site.stop();
    }

    /**
     * Walks the view tree depth-first and prints each non-empty text in child order. An invisible
     * or gone view returns before its children are visited, so its whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
