package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.AlarmClock;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The three settings, chosen on the settings screen, govern the cache lifetimes and the alarm delay. */
public class SettingsTest extends AppTestBase {

    private static void set(NMainScreen main, String key, String value) throws Exception {
        drawer(main, "Настройки");
        SettingsActivity settings = next(main);
        ((ListPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key)).setValue(value);
    }

    /** Makes every cached page or answer of the database look that many days older. */
    private static void age(String database, int days) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE tblScheduleCache SET update_time = update_time - ?", new Object[] {days * 86400});
        db.close();
    }

    @Test
    public void cacheLifetimesComeFromTheSettings() throws Exception {
        NMainScreen main = main();
        set(main, "sync_frequency", "1");
        set(main, "cache_lifetime", "1");
        NSearchTrain search = RouteSearchTest.search(main, "Минск-Пассажирский", "Молодечно", false);
        age("schedule_cache", 2);
        age("html_cache", 2);
        siteDown();
        choose(search, R.id.action_update_cache);
        assertTrue(visible(search, R.id.llNoConnection));
        assertFalse(visible(search, R.id.llLoadFromCache));
        main.findViewById(R.id.tvFrom).performClick();
        NSelectStation select = next(main);
        assertTrue(visible(select, R.id.llNoConnection));
    }

    @Test
    public void alarmDelayComesFromTheSettings() throws Exception {
        NMainScreen main = main();
        set(main, "alarm_clock_delay", "15");
        NSearchTrain search = RouteSearchTest.search(main, "Минск-Пассажирский", "Молодечно", false);
        row(search.trainsListView, 0).findViewById(R.id.buttonAddToCalendar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarm = shadowOf(search).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(" (6401) Минск-Пассажирский — Молодечно", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(55, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }
}
