/*
 * Holds a table of stations, each with a name, country, railway and code, in a SQLite database
 * named trains, filled one row at a time by insert. The caller must call open or openRead before
 * any query or write and close afterwards. TStart, TCommit and TEnd wrap many inserts in one
 * transaction. selectAllStations lists distinct names, and selectAllByStation returns each row for
 * one name as a single line of text.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBTrainsAdapter {
    public static final String TRAINS_ROWID = "_id";
    private static final String TAG = "DBStationsAdapter";
    private static final String DATABASE_NAME = "trains";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_STATIONS = "tblStations";
    int id = 0;
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBTrainsAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }


    public DBTrainsAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        Log.d("DB", " Version:" + db.getVersion());

        return this;
    }

    public DBTrainsAdapter openRead() throws SQLException {
        db = DBHelper.getReadableDatabase();
        Log.d("DB Read", " Version:" + db.getVersion());

        return this;
    }

    public void close() {
        DBHelper.close();
    }

    public List<String> selectAllStations() {


        List<String> list = new ArrayList<String>();
        // Grouping by name folds rows that share a name into one, so a name stored for several
        // railways appears once. The list is in descending order.
        Cursor cursor = db.query(TABLE_STATIONS, new String[]{"name"}, null, null, "name", null, "name desc");

        /*
        * Retrieve the values from the cursor and set it to the list.
        */
        if (cursor.moveToFirst()) {
            do {
                String list_val = cursor.getString(0);
                list.add(list_val);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public List<String> selectAllByStation(String station) {
        List<String> list = new ArrayList<String>();
        // The lower-case column names match the capitalized ones in the table because SQLite
        // compares column names without regard to case.
        Cursor cursor = db.query(TABLE_STATIONS, new String[]{"name", "country", "railway", "code"},
                "name=?", new String[]{station}, null, null, null);

                /*
                * Retrieve the values from the cursor and set it to the list.
                */
        if (cursor.moveToFirst()) {
            do {
                // Fields are joined in the order name, country, railway, code, so a row A, B, C, D
                // reads "A : B : C : D". A null field shows as "null".
                String list_val = cursor.getString(0) + " : " + cursor.getString(1) + " : " + cursor.getString(2) + " : " + cursor.getString(3);
                list.add(list_val);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes every row but keeps the table, and with it the autoincrement counter, so new _id
     * values continue from where they were.
     */
    public void clear() {
        db.delete(TABLE_STATIONS, null, null);
    }

    /**
     * No column is UNIQUE or NOT NULL, so duplicates and nulls are all stored. The value that
     * insert returns is not passed back to the caller.
     */
    public void insert(String name, String country, String railway, String code) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("country", country);
        initialValues.put("railway", railway);
        initialValues.put("code", code);

        db.insert(TABLE_STATIONS, null, initialValues);
    }

    public void TStart() {
        this.db.beginTransaction();
    }

    public void TCommit() {

        // Only flags success. TEnd does the commit, or rolls the work back if this was not called.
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
            // _id and updatedDate fill themselves; the adapter writes only the other four columns.
            String DATABASE_CREATE_STATIONS = "CREATE TABLE " + TABLE_STATIONS + " (_id integer primary key autoincrement, " +
                    "updatedDate text default CURRENT_TIMESTAMP, " +
                    "Name text, " +
                    "Country text, " +
                    "RailWay text, " +
                    "Code text);";
            db.execSQL(DATABASE_CREATE_STATIONS);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
            onCreate(db);

        }
    }
}
