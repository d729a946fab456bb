/*
 * Tells SQLiteOpenHelper the file name and schema version, and creates or upgrades the measurement
 * table and then the parse table.
 */
package pl.rendator.rfcore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StoreHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the next open call onUpgrade with the old and new versions; ExportJob
     * also stores it on each exported measurement.
     */
    static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "measurment.db";

    public static final String tag = SQLiteOpenHelper.class.getSimpleName();

    public StoreHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MeasurementTable.createTable(db);
        ParseTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MeasurementTable.upgrade(db, oldVersion, newVersion);
        ParseTable.upgrade(db, oldVersion, newVersion);
    }

    /**
     * The empty override replaces the default, which throws, so a file with a higher version opens
     * unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
