/*
 * Caches schedule HTML by the hash that NHelpers.md5 gives for its URL. It uses its own SQLite
 * database, separate from CacheAdapter's, even though the table name is the same. addToCache and
 * getFromCache each open and close the database themselves. The lifetime comes from the activity's
 * shared preferences, read through the SP field set at construction, and getFromCache deletes
 * expired rows before its lookup.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.activities.ChugunkaActivity;
import com.zentarix.apps.chugunka.data.NScheduleCache;

public class DBScheduleAdapter {
    public static final String HTML = "html";
    public static final String UPDATE_TIME = "update_time";
    public static final String URL_HASH = "url_hash";
    private static final String TABLE_SCHEDULE_CACHE = "tblScheduleCache";
    Context mContext;
    SharedPreferences SP = null;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "schedule_cache";


    private SQLiteDatabase db;
    private DatabaseHelper DBHelper;

    /**
     * Takes the activity rather than any Context because it uses the activity's SharedPreferences
     * object.
     */
    public DBScheduleAdapter(ChugunkaActivity context) {
        this.mContext = context;
        SP = context.SP;
        DBHelper = new DatabaseHelper(context);
    }

    public DBScheduleAdapter open() throws SQLException {

        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    public void addToCache(NScheduleCache cache) {
        String url_hash = NHelpers.md5(cache.url);
        this.open();
        // Removes the earlier copy so that the insert below passes the UNIQUE url_hash rule, and
        // each URL keeps one row with a fresh time.
        this.db.delete(TABLE_SCHEDULE_CACHE, URL_HASH + "=?", new String[]{url_hash});
        ContentValues initialValues = new ContentValues();
        initialValues.put(URL_HASH, url_hash);
        initialValues.put(HTML, cache.html);
        initialValues.put(UPDATE_TIME, NHelpers.unixTime());


        this.db.insert(TABLE_SCHEDULE_CACHE, null, initialValues);
        this.close();


    }

    public NScheduleCache getFromCache(String url) {
        NScheduleCache mCacheItem = null;
        this.open();
        // sync_frequency is read as whole days. The default "5" gives 5 × 86400 = 432,000, so rows
        // older than five days are deleted before the lookup. A value that isn't a number makes
        // Integer.valueOf throw NumberFormatException.
        int CacheLifetime = Integer.valueOf(SP.getString("sync_frequency", "5")) * (24 * 60 * 60);
        this.db.delete(TABLE_SCHEDULE_CACHE, UPDATE_TIME + "<?", new String[]{String.valueOf(NHelpers.unixTime() - CacheLifetime)});


        Cursor mCursor = this.db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE_CACHE + " WHERE url_hash=?", new String[]{NHelpers.md5(url)});
        // Moves from before the first row onto the single match, if there is one.
        if (!mCursor.isFirst()) {
            mCursor.moveToNext();
        }
        this.close();

        if (mCursor.getCount() > 0) {
            // NScheduleCache gets only the html and the stored time, because this table does not
            // keep the URL.
            mCacheItem = new NScheduleCache(mCursor.getString(mCursor.getColumnIndex(HTML)), mCursor.getInt(mCursor.getColumnIndex(UPDATE_TIME))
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
            String createSQL = "CREATE TABLE " + TABLE_SCHEDULE_CACHE + " (" +
                    UPDATE_TIME + " integer NOT NULL, " + URL_HASH + " TEXT UNIQUE NOT NULL," +
                    HTML + " TEXT NOT NULL );";


            db.execSQL(createSQL);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULE_CACHE);
            onCreate(db);

        }
    }

}
