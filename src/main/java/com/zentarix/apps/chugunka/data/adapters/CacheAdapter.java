/*
 * Keeps downloaded HTML pages in a local SQLite table, looked up by the hash that NHelpers.md5
 * gives for their URL, so a page can be read back instead of fetched again. addToCache and
 * getFromCache each open the database themselves and close it before returning, so callers need no
 * open or close around them. getFromCache first deletes rows older than the lifetime set in
 * preferences and then looks up the URL, so an expired page is never returned. A new entry
 * replaces an old one by deleting it first, not by updating it.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.zentarix.apps.chugunka.NHelpers;

public class CacheAdapter {
    public static final String HTML = "html";
    public static final String SYNONIMS = "syn";
    public static final String NAME = "name";
    public static final String ENG_NAME = "eng_name";
    public static final String URL = "url";
    public static final String GROUP = "gr";
    public static final String UPDATE_TIME = "update_time";
    public static final String URL_HASH = "url_hash";
    private static final String TABLE_CACHE = "tblScheduleCache";
    Context mContext;
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "html_cache";


    private SQLiteDatabase db;
    private DatabaseHelper DBHelper;

    public CacheAdapter(Context context) {
        this.mContext = context;
        DBHelper = new DatabaseHelper(context);
    }

    public CacheAdapter open() throws SQLException {

        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * The old row for the same hash is deleted before the insert because url_hash is UNIQUE, and a
     * second row for it would be rejected. The url and name columns are UNIQUE too. If the name is
     * already stored under another URL, insert fails and returns -1, and nothing is cached for
     * this URL.
     */
    public void addToCache(URLCacheItem item) {
        String url_hash = NHelpers.md5(item.url);
        this.open();
        this.db.delete(TABLE_CACHE, URL_HASH + "=?", new String[]{url_hash});
        ContentValues initialValues = new ContentValues();
        initialValues.put(URL_HASH, url_hash);
        initialValues.put(URL, item.url);
        initialValues.put(HTML, item.html);
        // The stored time comes from NHelpers.unixTime() at insert, not from the item.
        // getFromCache ages rows by this value.
        initialValues.put(UPDATE_TIME, NHelpers.unixTime());
        initialValues.put(NAME, item.name);


        this.db.insert(TABLE_CACHE, null, initialValues);
        this.close();


    }

    public URLCacheItem getFromCache(String url) {
        URLCacheItem mCacheItem = null;
        this.open();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference holds a number of days as a string. With the default "30" the lifetime is
        // 30 × 86400 = 2,592,000, so update_time is compared in seconds. A value that isn't a
        // whole number makes Integer.valueOf throw NumberFormatException.
        int CacheLifetime = Integer.valueOf(SP.getString("cache_lifetime", "30")) * (24 * 60 * 60);   //30 days
        // Every row stored before now minus the lifetime is deleted, not only the row being asked
        // for.
        this.db.delete(TABLE_CACHE, UPDATE_TIME + "<?", new String[]{String.valueOf(NHelpers.unixTime() - CacheLifetime)});


        Cursor mCursor = this.db.rawQuery("SELECT * FROM " + TABLE_CACHE + " WHERE url_hash=?", new String[]{NHelpers.md5(url)});
        // A fresh cursor sits before the first row, so this moves it onto the first match. With no
        // match it moves past the end, and getCount() below is 0.
        if (!mCursor.isFirst()) {
            mCursor.moveToNext();
        }
        this.close();

        // Only the current row is read, and the UNIQUE url_hash allows at most one row per URL.
        if (mCursor.getCount() > 0) {
            mCacheItem = new URLCacheItem(mCursor.getString(mCursor.getColumnIndex(HTML)), mCursor.getInt(mCursor.getColumnIndex(UPDATE_TIME)),
                    mCursor.getString(mCursor.getColumnIndex(URL)), mCursor.getString(mCursor.getColumnIndex(NAME))
            );
        }
        mCursor.close();
        return mCacheItem;
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createSQL = "CREATE TABLE " + TABLE_CACHE + " (" +
                    UPDATE_TIME + " integer NOT NULL, " + URL_HASH + " TEXT UNIQUE NOT NULL," +
                    URL + " TEXT UNIQUE NOT NULL," +
                    NAME + " TEXT UNIQUE NOT NULL," +
                    HTML + " TEXT NOT NULL );";


            db.execSQL(createSQL);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
            onCreate(db);

        }
    }


    /**
     * Holds one cached page. update_time is the insert time read back from the table.
     */
    public static class URLCacheItem {
        public String html = null;
        public int update_time = 0;
        public String name;
        public String url = null;


        public URLCacheItem(String html, int update_time, String url, String name) {
            this.html = html;
            this.update_time = update_time;
            this.url = url;
            this.name = name;

        }
    }
}
