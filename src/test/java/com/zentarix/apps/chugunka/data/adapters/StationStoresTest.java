package com.zentarix.apps.chugunka.data.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The station stores that no screen calls yet store and list stations when called. */
@RunWith(RobolectricTestRunner.class)
public class StationStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dbAdapterStoresEachNameOnceAndListsThemDescending() {
        DBAdapter db = new DBAdapter(context).open();
        db.insertStation("Брест(Центральный)");
        db.insertStation("Минск-Пассажирский");
        assertEquals(-1, db.insertStation("Минск-Пассажирский"));
        assertEquals(Arrays.asList("Минск-Пассажирский", "Брест( Центральный)"), db.selectAllStations());
        db.close();
    }

    @Test
    public void dbAdapterAgeCountsTheDaysAcrossMonthEnds() {
        DBAdapter db = new DBAdapter(context).open();
        db.insertStation("Гомель");
        SQLiteDatabase.openDatabase(context.getDatabasePath("localtrains").getPath(), null, SQLiteDatabase.OPEN_READWRITE)
                .execSQL("UPDATE tblStations SET updatedDate = datetime('now', '-40 days')");
        assertEquals(40, db.lastUpdated());
        db.close();
    }

    @Test
    public void dbTrainsAdapterKeepsOnlyCommittedLoadsAndListsByStation() {
        DBTrainsAdapter db = new DBTrainsAdapter(context).open();
        db.TStart();
        db.insert("Орша-Центральная", "Беларусь", "БЧ", "166403");
        db.TEnd();
        assertEquals(Collections.emptyList(), db.selectAllStations());
        db.TStart();
        db.insert("Брест-Центральный", "Беларусь", "БЧ", "130007");
        db.insert("Гомель", "Беларусь", "БЧ", "150000");
        db.insert("Гомель", "Беларусь", "БЧ", "150001");
        db.TCommit();
        db.TEnd();
        assertEquals(Arrays.asList("Гомель", "Брест-Центральный"), db.selectAllStations());
        assertEquals(Arrays.asList("Гомель : Беларусь : БЧ : 150000", "Гомель : Беларусь : БЧ : 150001"), db.selectAllByStation("Гомель"));
        db.clear();
        assertEquals(Collections.emptyList(), db.selectAllStations());
        db.close();
    }
}
