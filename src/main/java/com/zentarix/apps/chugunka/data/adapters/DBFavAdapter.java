/*
 * Keeps the stations the user has bookmarked in their own SQLite database, one row per bookmark,
 * each with an autoincrement _id. The caller calls open, then insertFavorite, the remove methods
 * or getAllFavorites, then close. getAllFavorites turns the rows back into NStation objects that
 * are already marked as bookmarked.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentarix.apps.chugunka.data.NStation;

import java.util.ArrayList;

public class DBFavAdapter {
    public static final String FAVORITES_NAME = "name";
    public static final String FAVORITES_EXP = "exp";
    public static final String FAVORITES_ECP = "ecp";
    public static final String FAVORITES_ROWID = "_id";
    private static final String TABLE_FAVORITES = "tblFavStations";
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_FAV_NAME = "localtrainsfav";
    private SQLiteDatabase db;
    private DatabaseHelper DBHelper;


    public DBFavAdapter(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    public DBFavAdapter open() throws SQLException {

        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * Every column is NOT NULL, so a station with a null name, ecp, exp or where is not stored and
     * insert returns -1. Otherwise it returns the new _id. Nothing stops the same station from
     * being stored twice.
     */
    public long insertFavorite(NStation station) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FAVORITES_NAME, station.name);
        initialValues.put(FAVORITES_ECP, station.ecp);
        initialValues.put(FAVORITES_EXP, station.exp);
        initialValues.put("_where", station.where);

        return this.db.insert(TABLE_FAVORITES, null, initialValues);
    }

    /**
     * id is the _id as text. Returns the number of rows deleted, which is 0 if none match.
     */
    public long removeFavoriteById(String id) {
        return db.delete(TABLE_FAVORITES, FAVORITES_ROWID + "=?", new String[]{id});
    }

    /**
     * name isn't unique, so this deletes every row with the given name and returns how many were
     * removed.
     */
    public long removeFavorite(String station) {

        return db.delete(TABLE_FAVORITES, FAVORITES_NAME + "=?", new String[]{station});
    }

    /**
     * Returns a cursor over every row and every column, and the caller must close it.
     */
    public Cursor getAllFavorites(String station) {
        return db.rawQuery("SELECT * FROM " + TABLE_FAVORITES, null);
    }

    public ArrayList<NStation> getAllFavorites() {
        Cursor mCursor = this.db.rawQuery("SELECT name, ecp, exp, _where FROM " + TABLE_FAVORITES, null);
        ArrayList<NStation> results = new ArrayList<NStation>();
        // A new cursor starts before the first row, so moveToNext steps through each row. An empty
        // table gives an empty list.
        while (mCursor.moveToNext()) {
            NStation mStation = new NStation();
            mStation.name = mCursor.getString(
                    mCursor.getColumnIndex(FAVORITES_NAME)
            );
            mStation.where = mCursor.getString(
                    mCursor.getColumnIndex("_where")
            );

            mStation.ecp = mCursor.getString(
                    mCursor.getColumnIndex(FAVORITES_ECP)
            );
            mStation.exp = mCursor.getString(
                    mCursor.getColumnIndex(FAVORITES_EXP)
            );
            // Every row in this table is a bookmark, so each station is flagged as bookmarked,
            // which sets the filled bookmark icon in the list.
            mStation.bookmarked = true;
            results.add(mStation);

            Log.e("DBG", mStation.name);

        }
        Log.e("DBG", "Count: " + mCursor.getCount());
        mCursor.close();
        return results;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {


        DatabaseHelper(Context context) {

            super(context, DATABASE_FAV_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String sqlTableCreate = "create table " + TABLE_FAVORITES + " (" +
                    FAVORITES_ROWID + " integer PRIMARY KEY AUTOINCREMENT, " +
                    FAVORITES_NAME + " text NOT NULL," +
                    "_where text NOT NULL, " +
                    FAVORITES_EXP + " text NOT NULL," +
                    FAVORITES_ECP + " text NOT NULL );";

            db.execSQL(sqlTableCreate);


        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
            onCreate(db);

        }
    }
}
