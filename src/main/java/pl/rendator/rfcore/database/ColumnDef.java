/*
 * Describes one table column: its name, a ColumnType that supplies the SQL type keyword and reads
 * a cursor cell as a string, and an extra clause. describe() joins them for a column definition,
 * e.g. name "rx", LONG and extra "" give "rx integer " with a trailing space.
 */
package pl.rendator.rfcore.database;

import android.database.Cursor;

public class ColumnDef {

    /**
     * INTEGER and LONG share the SQL keyword "integer" but read with getInt and getLong, so only
     * LONG keeps values beyond the int range.
     */
    public enum ColumnType {
        INTEGER("integer") {
            @Override
            public String readValue(Cursor cursor, int index) {
                return Integer.toString(cursor.getInt(index));
            }
        },

        LONG("integer") {
            @Override
            public String readValue(Cursor cursor, int index) {
                return Long.toString(cursor.getLong(index));
            }
        },

        DOUBLE("real") {
            @Override
            public String readValue(Cursor cursor, int index) {
                return Double.toString(cursor.getDouble(index));
            }
        },

        STRING("text") {
            @Override
            public String readValue(Cursor cursor, int index) {
                return cursor.getString(index);
            }
        };

        private final String sqlType;

        ColumnType(String sqlType) {
            this.sqlType = sqlType;
        }

        protected abstract String readValue(Cursor cursor, int index);

        /**
         * Any exception from the read, such as a bad index, becomes an empty string, so a failed
         * read looks the same as empty text.
         */
        public String readSafely(Cursor cursor, int index) {
            try {
                return readValue(cursor, index);
            } catch (Exception e) {
                return "";
            }
        }
    }

    private final String name;
    private final ColumnType type;
    private final String extra;

    ColumnDef(String name, ColumnType type) {
        this(name, type, "");
    }

    ColumnDef(String name, ColumnType type, String extra) {
        this.name = name;
        this.type = type;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    public String describe() {
        return name + " " + type.sqlType + " " + extra;
    }
}
