/*
 * Stores a list of station names in a local SQLite table, along with the time each row was added.
 * These methods don't open the database themselves: the caller must call open or openRead first
 * and close afterwards, because db is null until one of them runs. Writes can be grouped by
 * calling TStart, then TCommit, then TEnd around clearStations and insertStation calls.
 * selectAllStations returns the names and lastUpdated reports how many days old the stored list
 * is.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
    public static final String STATIONS_NAME = "name";
    public static final String STATIONS_UPDATED = "updatedDate";
    public static final String STATIONS_ROWID = "_id";
    private static final String DATABASE_NAME = "localtrains";
    private static final String TABLE_STATIONS = "tblStations";
    private static final int DATABASE_VERSION = 5;
    int id = 0;
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    public void clearStations() {
        this.db.execSQL("delete from " + TABLE_STATIONS + "");
    }

    public DBAdapter open() throws SQLException {
        this.db = DBHelper.getWritableDatabase();
        return this;
    }

    public DBAdapter openRead() throws SQLException {
        this.db = DBHelper.getReadableDatabase();

        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * name is the primary key, so inserting a name that is already present fails and insert
     * returns -1 instead of a row id. updatedDate is left to its CURRENT_TIMESTAMP default.
     */
    public long insertStation(String name) throws SQLException {
        ContentValues initialValues = new ContentValues();
        initialValues.put(STATIONS_NAME, name);


        return this.db.insert(TABLE_STATIONS, null, initialValues);
    }

    public Cursor getAllStations() {

        return db.query(TABLE_STATIONS, null, null, null, null, null, null);
    }

    public List<String> selectAllStations() {


        List<String> list = new ArrayList<String>();
        // Names come back in descending order.
        Cursor cursor = this.db.query(TABLE_STATIONS, new String[]{STATIONS_NAME},
                null, null, null, null, STATIONS_NAME + " desc");

        /*
        * Retrieve the values from the cursor and set it to the list.
        */
        if (cursor.moveToFirst()) {
            do {
                String station = cursor.getString(0);
                // Only a "(" after the first character is changed: a space is put right after it,
                // so "Aaa(Bbb)" becomes "Aaa( Bbb)". A name that starts with "(" or has none is
                // kept as it is.
                if (station.indexOf("(") > 0) {
                    station = station.substring(0, station.indexOf("(") + 1) + " " + station.substring(station.indexOf("(") + 1);
                }
                list.add(station);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public long lastUpdated() {
        // The age in calendar days, across month ends too. Only the first row's value is read, and
        // an empty table gives 0.
        Cursor cursor = this.db.rawQuery("select cast(julianday(date('now'))-julianday(date(updatedDate)) as integer) from " + TABLE_STATIONS + "", null);
        long days = 0;
        if (cursor.moveToFirst()) {
            // The integer cast arrives as text through getString and is parsed back into a number.
            days = Integer.parseInt(cursor.getString(0));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return days;
    }

    public void TStart() {
        this.db.beginTransaction();
    }

    /**
     * Only marks the transaction as successful. TEnd must still be called, and it commits only if
     * this ran first; otherwise the work is rolled back.
     */
    public void TCommit() {

        this.db.setTransactionSuccessful();
    }

    public void TEnd() {


        this.db.endTransaction();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {


        DatabaseHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // CURRENT_TIMESTAMP fills updatedDate in UTC as "YYYY-MM-DD HH:MM:SS", which is the
            // form that date() in lastUpdated reads.
            db.execSQL("create table " + TABLE_STATIONS + " (" +
                    STATIONS_NAME + " text  primary key, " +
                    STATIONS_UPDATED + " text default CURRENT_TIMESTAMP );"
            );

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Any version change drops the table with all its data and recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
            onCreate(db);
        }
    }
}
