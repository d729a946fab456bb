package pl.rendator.rfcore.analytics;

import android.database.Cursor;

/**
 * Wrapper for getting the values from the cursor in a null-safe way.
 */
public class CursorUtils {

    /**
     * Returns a double field value on specified column or null.
     */
    public static Double getDouble(Cursor cursor, int columnIndex) {
        // A negative index, such as the -1 that getColumnIndex gives for a missing column, yields
        // null instead of an exception. A SQL NULL value also yields null.
        if (cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        } else {
            return cursor.getDouble(columnIndex);
        }
    }

    /**
     * Returns a string field value on specified column or null.
     */
    public static String getString(Cursor cursor, int columnIndex) {
        return cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)
                ? null
                : cursor.getString(columnIndex);
    }

    /**
     * Returns an integer field value on specified column or null.
     */
    public static Integer getInteger(Cursor cursor, int columnIndex) {
        return cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)
                ? null
                : cursor.getInt(columnIndex);
    }

    /**
     * Returns a long field value on specified column or null.
     */
    public static Long getLong(Cursor cursor, int columnIndex) {
        return cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)
                ? null
                : cursor.getLong(columnIndex);
    }

    /**
     * Returns a boolean field value on specified column or null.
     */
    public static Boolean getBoolean(Cursor cursor, int columnIndex) {
        // Any nonzero stored integer reads as true, for example 1 or 2. Only 0 reads as false.
        return cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)
                ? null
                : cursor.getInt(columnIndex) != 0;
    }
}
