/*
 * Opens the launcher, chooses drawer items by their shown labels and opens the activity each item
 * fires. It checks the about text, three settings with their default summaries, an empty message
 * list, and the online board of the default station with seven trains. The whats-new test checks
 * that the dialog shows on the first launch, does not show on a second launch, and opens again
 * from the drawer.
 */
package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Each drawer item of the main screen reaches its screen. */
public class DrawerTest extends AppTestBase {

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        NMainScreen main = main();
        drawer(main, "О приложении");
        AboutActivity about = next(main);
        // A single trailing '|' means the content holds exactly one visible TextView, with the
        // name and version on two lines.
        assertEquals("Чугунка\nВерсия 1.0|", shown(about.findViewById(android.R.id.content)));
    }

    @Test
    public void settingsListTheThreeSettingsWithTheirDefaults() throws Exception {
        NMainScreen main = main();
        drawer(main, "Настройки");
        SettingsActivity settings = next(main);
        // The settings are a framework PreferenceFragment placed in android.R.id.content; its
        // preference screen is read directly instead of through views.
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("5 дней", screen.findPreference("sync_frequency").getSummary());
        assertEquals("30 дней", screen.findPreference("cache_lifetime").getSummary());
        assertEquals("Точно по времени", screen.findPreference("alarm_clock_delay").getSummary());
    }

    @Test
    public void messagesOpenTheMessageList() throws Exception {
        NMainScreen main = main();
        drawer(main, "Сообщения");
        DevMessages messages = next(main);
        // The message list is the content view's first child; no message was pushed in this test,
        // so it has no items.
        assertEquals(0, ((ListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void onlineBoardShowsTheDefaultStationsBoard() throws Exception {
        NMainScreen main = main();
        drawer(main, "Онлайн табло");
        OnlineTableActivity board = next(main);
        // The spinner array's first entry is the current station; OnlineBoardTest shows it
        // changing after a selection.
        assertEquals("Минск-Пассажирский", board.spinnerArray.get(0));
        assertEquals(7, board.onlineTableListView.getAdapter().getCount());
    }

    @Test
    public void whatsNewShowsOncePerVersionThenFromTheDrawer() throws Exception {
        main();
        // Building the first launcher shows the dialog, so it is the latest dialog Robolectric
        // recorded.
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Что нового?", ((MaterialDialog) first).getTitleView().getText().toString());
        first.dismiss();
        NMainScreen again = main();
        // No new dialog was shown, so the latest is still the dismissed one, and isShowing is
        // false.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        drawer(again, "Что нового");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different instance shows that the drawer builds a new dialog rather than reshowing the
        // old one.
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shown(((MaterialDialog) dialog).getCustomView()).contains("Онлайн табло вокзалов"));
    }
}
