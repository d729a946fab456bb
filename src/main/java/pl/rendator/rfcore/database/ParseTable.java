/*
 * Defines the parse table's columns and derives its create statement once at class load, along
 * with fixed SQL strings for reading rows by class name or by _id. Each query's ? placeholder
 * takes the class name, or the _id for SELECT_BY_ID. The queries that order by date return the
 * oldest row first unless they order desc.
 */
package pl.rendator.rfcore.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import pl.rendator.rfcore.database.ColumnDef.ColumnType;

public class ParseTable {

	public static final ColumnDef ID = new ColumnDef("_id", ColumnType.LONG, "primary key autoincrement");

	public static final ColumnDef OBJECT_ID = new ColumnDef("objectId", ColumnType.STRING);
	public static final ColumnDef CLASS_NAME = new ColumnDef("className", ColumnType.STRING);
	public static final ColumnDef DATE = new ColumnDef("date", ColumnType.LONG, "not null");
	public static final ColumnDef DATA = new ColumnDef("data", ColumnType.STRING);
	public static final ColumnDef SAVED_DATA = new ColumnDef("savedData", ColumnType.STRING);

	public static final List<ColumnDef> COLUMNS = Arrays.asList(ID, CLASS_NAME, OBJECT_ID, DATE, DATA, SAVED_DATA);
	
	private static final String CREATE_SQL;
	
	static {
		StringBuilder builder = new StringBuilder();
		builder.append("create table ").append("parse").append(" (");
		
		// Same pattern as the measurment table: separators go only between column definitions.
		boolean first = true;
		for (ColumnDef column : COLUMNS) {
			if(first) {
				first = false;
			} else {
				builder.append(", ");
			}
			builder.append(column.describe());
		}
		
		builder.append(");");
		CREATE_SQL = builder.toString();
	}


	public static final String SELECT_BY_CLASS_ASC = "select * " +
			" from " + "parse" +
			" where " + CLASS_NAME.getName() + " = ? " +
			" order by " + DATE.getName() + " asc ";

	/**
	 * ifnull maps a null savedData to '', so rows with null and rows with empty values are both
	 * excluded.
	 */
	public static final String SELECT_WITH_SAVED_DATA = "select * " +
			" from " + "parse" +
			" where " + CLASS_NAME.getName() + " = ? " +
			" and ifnull(" + SAVED_DATA.getName() + ", '') != '' " +
			" order by " + DATE.getName() + " asc ";
			
	
	/**
	 * Newest row of a class; FIRST_BY_CLASS returns the oldest.
	 */
	public static final String LAST_BY_CLASS_DESC = "select * " +
			" from " + "parse" +
			" where " + CLASS_NAME.getName() + " = ? " +
			" order by " + DATE.getName() + " desc "+
			" limit 1 ";
	
	public static final String FIRST_BY_CLASS = "select * " +
			" from " + "parse" +
			" where " + CLASS_NAME.getName() + " = ? " +
			" order by " + DATE.getName() + " asc " +
			" limit 1 ";

	/**
	 * Yields a single row with the count in column 0.
	 */
	public static final String COUNT_BY_CLASS = "select count(*) " +
			" from " + "parse" +
			" where " + CLASS_NAME.getName() + " = ? ";
	
	public static final String SELECT_BY_ID = "select * " +
			" from " + "parse" +
			" where " + ID.getName() + " = ? ";

	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions below 7 lose all rows; from 7 on nothing is changed, so any new column would
		// need its own step here.
		if (oldVersion < 7) {
			Log.w(ParseTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + "parse");
			createTable(db);
			return;
		}
	}
	
}
