/*
 * Stores messages, each with a title, HTML body, image and URL, in a SQLite table and returns them
 * newest first. addToCache and getAll open and close the database on every call, so no outside
 * open is needed. Unlike the page caches, this class never replaces or expires a message: each
 * call to addToCache adds a row.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentarix.apps.chugunka.NHelpers;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter {
    public static final String HTML = "html";
    public static final String IMAGE = "image";
    public static final String TITLE = "title";
    public static final String UPDATE_TIME = "update_time";
    public static final String URL = "url";
    private static final String TABLE_MESSAGES_CACHE = "tblMessagesCache";
    Context mContext;
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "url_cache";


    private SQLiteDatabase db;
    private DatabaseHelper DBHelper;

    public MessagesAdapter(Context context) {
        this.mContext = context;
        DBHelper = new DatabaseHelper(context);
    }

    public MessagesAdapter open() throws SQLException {

        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * The stored time is taken at insert, not from item.update_time. All five columns are NOT
     * NULL, so an item with a null field is not stored and the insert returns -1 without any error
     * being raised.
     */
    public void addToCache(MsgCacheItem item) {
        this.open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(TITLE, item.title);
        initialValues.put(HTML, item.html);
        initialValues.put(IMAGE, item.image);
        initialValues.put(URL, item.url);
        initialValues.put(UPDATE_TIME, NHelpers.unixTime());

        this.db.insert(TABLE_MESSAGES_CACHE, null, initialValues);
        this.close();
    }


    public List<MsgCacheItem> getAll() {
        List<MsgCacheItem> messages = new ArrayList<MsgCacheItem>();

        this.open();

        // Sorting on the insert time puts the latest message first. Rows stored in the same second
        // come back in no set order.
        Cursor mCursor = this.db.rawQuery("SELECT * FROM " + TABLE_MESSAGES_CACHE + " ORDER BY " + UPDATE_TIME + " DESC", null);
        if (mCursor.moveToFirst()) {
            // moveToFirst has already placed the cursor on a row, so the loop reads the row before
            // moving and stops once it is past the last row.
            while (!mCursor.isAfterLast()) {
                // The stored update_time is not read back. The item's time is set by its
                // constructor instead.
                MsgCacheItem msg = new MsgCacheItem(
                        mCursor.getString(mCursor.getColumnIndex(TITLE)),
                        mCursor.getString(mCursor.getColumnIndex(HTML)),
                        mCursor.getString(mCursor.getColumnIndex(IMAGE)),
                        mCursor.getString(mCursor.getColumnIndex(URL))
                );
                messages.add(msg);
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        // The cursor is closed before the database, after every row has been copied into the list.
        this.close();


        return messages;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createSQL = "CREATE TABLE " + TABLE_MESSAGES_CACHE + " (" +
                    UPDATE_TIME + " integer NOT NULL, " +
                    TITLE + " TEXT NOT NULL," +
                    HTML + " TEXT NOT NULL," +
                    IMAGE + " TEXT NOT NULL," +
                    URL + " TEXT NOT NULL );";


            db.execSQL(createSQL);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES_CACHE);
            onCreate(db);

        }
    }

    /**
     * One message held in memory. update_time is the moment this object was built.
     */
    public static class MsgCacheItem {
        public int update_time = 0;
        public String html = null;
        public String title = null;
        public String url = null;
        public String image = null;

        public MsgCacheItem(String title, String html, String image, String url) {
            this.html = html;
            this.update_time = NHelpers.unixTime();
            this.title = title;
            this.url = url;
            this.image = image;
        }
    }
}
