/*
 * Defines the measurment table's schema as a list of ColumnDef constants and derives three things
 * from it once at class load: the create statement, a projection of every column except _id, and a
 * newest-row query. createTable runs the create statement. upgrade either drops and rebuilds the
 * table or appends the columns added since the old version. readColumns and readId turn a cursor
 * row into strings and an id, and they rely on the cursor listing columns in COLUMNS order.
 */
package pl.rendator.rfcore.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.rendator.rfcore.database.ColumnDef.ColumnType;

public class MeasurementTable {

	public static final String TAG = MeasurementTable.class.getSimpleName();

	/**
	 * Listed first in COLUMNS, so it is column 0 of a select * row, which readId depends on.
	 */
	public static final ColumnDef ID = new ColumnDef("_id", ColumnType.INTEGER, "primary key autoincrement");

	// base data
	public static final ColumnDef DATE 							= new ColumnDef("date",                		ColumnType.LONG,    	"not null");
	
	// location
	public static final ColumnDef POS_DATE 						= new ColumnDef("posDate",                 	ColumnType.LONG);
	public static final ColumnDef POS_LONGITUDE 				= new ColumnDef("posLongitude",            	ColumnType.DOUBLE);
	public static final ColumnDef POS_LATITUDE 					= new ColumnDef("posLatitude",             	ColumnType.DOUBLE);
	public static final ColumnDef POS_ACCURACY 					= new ColumnDef("posAccuracy", 				ColumnType.INTEGER);
	public static final ColumnDef POS_IS_MOCK   				= new ColumnDef("posIsMock",              	ColumnType.INTEGER);
	public static final ColumnDef POS_MOCK_ENABLED 				= new ColumnDef("posMockEnabled",           ColumnType.INTEGER);
	
	// network
	public static final ColumnDef NET_COUNTRY 					= new ColumnDef("netCountry",              	ColumnType.STRING);
	public static final ColumnDef NET_OPERATOR 					= new ColumnDef("netOperator",             	ColumnType.STRING);
	public static final ColumnDef NET_TYPE 						= new ColumnDef("netType",                 	ColumnType.INTEGER);
	public static final ColumnDef NET_IS_ROAMING 				= new ColumnDef("netIsRoaming",            	ColumnType.INTEGER);
	public static final ColumnDef NET_CON_TYPE 					= new ColumnDef("netConType",            	ColumnType.INTEGER);
	public static final ColumnDef NET_CALL_STATE 				= new ColumnDef("netCallState",            	ColumnType.INTEGER);
	public static final ColumnDef NET_DATA_ACTIVITY 			= new ColumnDef("netDataActivity",         	ColumnType.INTEGER);
	public static final ColumnDef NET_DATA_STATE 				= new ColumnDef("netDataState",            	ColumnType.INTEGER);
	public static final ColumnDef NET_CONNECTION_STATE 			= new ColumnDef("netConnectionState",       ColumnType.INTEGER);
	public static final ColumnDef NET_SUBSCRIBER_ID 			= new ColumnDef("netSubscriberId",          ColumnType.STRING);
	public static final ColumnDef NET_SERVICE_STATE 			= new ColumnDef("netServiceState",          ColumnType.INTEGER);
		
	// signal 							
	public static final ColumnDef SIG_CDMA_DBM 					= new ColumnDef("sigCdmaDbm",              	ColumnType.INTEGER);
	public static final ColumnDef SIG_CDMA_ECIO 				= new ColumnDef("sigCdmaEcio",             	ColumnType.INTEGER);
	                                                           
	public static final ColumnDef SIG_EVDO_DBM 					= new ColumnDef("sigEvdoDbm",              	ColumnType.INTEGER);
	public static final ColumnDef SIG_EVDO_ECIO 				= new ColumnDef("sigEvdoEcio",             	ColumnType.INTEGER);
	public static final ColumnDef SIG_EVDO_SNR 					= new ColumnDef("sigEvdoSnr",              	ColumnType.INTEGER);
	                                                           
	public static final ColumnDef SIG_GSM_SIGNAL_STRENGTH 		= new ColumnDef("sigGsmSignalStrength",    	ColumnType.INTEGER);
	public static final ColumnDef SIG_GSM_BIT_ERROR_RATE 		= new ColumnDef("sigGsmBitErrorRate",      	ColumnType.INTEGER);
	public static final ColumnDef SIG_IS_GSM 					= new ColumnDef("sigIsGsm",                	ColumnType.INTEGER);
	public static final ColumnDef SIG_LTE_SIGNAL_STRENGTH 		= new ColumnDef("sigLteSignalStrength",    	ColumnType.INTEGER);
	public static final ColumnDef SIG_LTE_RSSNR 				= new ColumnDef("sigLteRssnr",              ColumnType.INTEGER);
	public static final ColumnDef SIG_LTE_RSRP 					= new ColumnDef("sigLteRsrp",               ColumnType.INTEGER);
	public static final ColumnDef SIG_LTE_RSRQ 					= new ColumnDef("sigLteRsrq",               ColumnType.INTEGER);
	public static final ColumnDef SIG_LTE_CQI 					= new ColumnDef("sigLteCqi",                ColumnType.INTEGER);
	public static final ColumnDef SIG_DBM 						= new ColumnDef("sigDbm", 					ColumnType.INTEGER);
	
	// gsm cell
	public static final ColumnDef CELL_IS_GSM 					= new ColumnDef("cellIsGsm",            	ColumnType.INTEGER);
	public static final ColumnDef CELL_CID 						= new ColumnDef("cellCid",            		ColumnType.INTEGER);
	public static final ColumnDef CELL_LAC 						= new ColumnDef("cellLac",           		ColumnType.INTEGER);
	public static final ColumnDef CELL_PSC 						= new ColumnDef("cellPsc",            		ColumnType.INTEGER);
	
	// cdma cell						
	public static final ColumnDef CELL_IS_CDMA 					= new ColumnDef("cellIsCdma",           	ColumnType.INTEGER);
	public static final ColumnDef CELL_BASE_STATION_ID 			= new ColumnDef("cellBaseStationId",        ColumnType.INTEGER);
	public static final ColumnDef CELL_NETWORK_ID 				= new ColumnDef("celLNetworkId",            ColumnType.INTEGER);
	public static final ColumnDef CELL_SYSTEM_ID 				= new ColumnDef("cellSystemId",             ColumnType.INTEGER);
	
	// system
	public static final ColumnDef SYS_INTERACTIVE 				= new ColumnDef("sysInteractive",        	ColumnType.INTEGER);
	public static final ColumnDef SYS_POWER 					= new ColumnDef("sysPower",        			ColumnType.INTEGER);
	
	// traffic
	public static final ColumnDef TRF_RX 						= new ColumnDef("trfRx",        			ColumnType.INTEGER);
	public static final ColumnDef TRF_TX 						= new ColumnDef("trfTx",        			ColumnType.INTEGER);
	public static final ColumnDef TRF_RX_MOBILE 				= new ColumnDef("trfRxMobile",        		ColumnType.LONG);
	public static final ColumnDef TRF_TX_MOBILE 				= new ColumnDef("trfTxMobile",        		ColumnType.LONG);
	public static final ColumnDef TRF_RX_SPEED 					= new ColumnDef("trfRxSpeed",        		ColumnType.LONG);
	public static final ColumnDef TRF_TX_SPEED 					= new ColumnDef("trfTxSpeed",        		ColumnType.LONG);

	public static final ColumnDef CELL_ALL 						= new ColumnDef("cellAll",        			ColumnType.STRING);
	public static final ColumnDef CELL_ARFCN					= new ColumnDef("cellArfcn",        		ColumnType.INTEGER);

	/**
	 * This order fixes both the column order of the created table and the cursor index readColumns
	 * uses for each column. A new column must therefore be appended at the end and also added in
	 * upgrade, where ALTER TABLE places it last. The upgrade steps add NET_SERVICE_STATE, the TRF
	 * columns, CELL_ALL and CELL_ARFCN in this same trailing order.
	 */
	public static final List<ColumnDef> COLUMNS = Arrays.asList(
		ID,
		DATE, POS_DATE, POS_LATITUDE, POS_LONGITUDE, POS_ACCURACY, POS_IS_MOCK, POS_MOCK_ENABLED,
		NET_COUNTRY, NET_OPERATOR, NET_TYPE, NET_IS_ROAMING, NET_CALL_STATE, NET_DATA_ACTIVITY, NET_DATA_STATE, 
		SIG_CDMA_DBM, SIG_CDMA_ECIO, SIG_EVDO_DBM, SIG_EVDO_ECIO, SIG_EVDO_SNR, 
		SIG_GSM_SIGNAL_STRENGTH, SIG_GSM_BIT_ERROR_RATE, SIG_IS_GSM,
		SIG_LTE_SIGNAL_STRENGTH, SIG_LTE_RSRP, SIG_LTE_RSRQ, SIG_LTE_RSSNR, SIG_LTE_CQI,
		CELL_IS_GSM, CELL_CID, CELL_LAC, CELL_PSC,			
		CELL_IS_CDMA, CELL_BASE_STATION_ID, CELL_NETWORK_ID, CELL_SYSTEM_ID,
		SYS_INTERACTIVE, SYS_POWER, SIG_DBM, NET_CONNECTION_STATE, NET_CON_TYPE, NET_SUBSCRIBER_ID, NET_SERVICE_STATE, 
		TRF_RX, TRF_TX, TRF_RX_MOBILE, TRF_TX_MOBILE, TRF_RX_SPEED, TRF_TX_SPEED,
		CELL_ALL, CELL_ARFCN
		);

	/**
	 * Same as COLUMNS without ID, in the same order; every entry must also be in COLUMNS, since
	 * readColumns looks up its cursor index there and a missing entry would give -1.
	 */
	public static final List<ColumnDef> READABLE_COLUMNS = Arrays.asList(
		DATE, POS_DATE, POS_LATITUDE, POS_LONGITUDE, POS_ACCURACY, POS_IS_MOCK, POS_MOCK_ENABLED,
		NET_COUNTRY, NET_OPERATOR, NET_TYPE, NET_IS_ROAMING, NET_CALL_STATE, NET_DATA_ACTIVITY, NET_DATA_STATE, 
		SIG_CDMA_DBM, SIG_CDMA_ECIO, SIG_EVDO_DBM, SIG_EVDO_ECIO, SIG_EVDO_SNR, 
		SIG_GSM_SIGNAL_STRENGTH, SIG_GSM_BIT_ERROR_RATE, SIG_IS_GSM,
		SIG_LTE_SIGNAL_STRENGTH, SIG_LTE_RSRP, SIG_LTE_RSRQ, SIG_LTE_RSSNR, SIG_LTE_CQI,
		CELL_IS_GSM, CELL_CID, CELL_LAC, CELL_PSC,			
		CELL_IS_CDMA, CELL_BASE_STATION_ID, CELL_NETWORK_ID, CELL_SYSTEM_ID,
		SYS_INTERACTIVE, SYS_POWER, SIG_DBM, NET_CONNECTION_STATE, NET_CON_TYPE, NET_SUBSCRIBER_ID, NET_SERVICE_STATE,
		TRF_RX, TRF_TX, TRF_RX_MOBILE, TRF_TX_MOBILE, TRF_RX_SPEED, TRF_TX_SPEED,
		CELL_ALL, CELL_ARFCN
	);

	
	private static final String CREATE_SQL;
	
	
	static {
		StringBuilder builder = new StringBuilder();
		// The literal name "measurment" is repeated in the upgrade SQL, in LAST_DATE_QUERY and in
		// MeasurementExporter.update, so all of them must change together.
		builder.append("create table ").append("measurment").append(" (");
		
		// The flag puts ", " only between column definitions, giving "create table measurment (d1,
		// d2, ...);" where each dN is that column's describe() text.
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

	public static final String[] PROJECTION;
	
	static {
		// Names follow READABLE_COLUMNS order, so PROJECTION[0] is "date" while DATE sits at index
		// 1 in COLUMNS.
		PROJECTION = new String[READABLE_COLUMNS.size()];
		for (int i = 0; i < READABLE_COLUMNS.size(); i++) {
			PROJECTION[i] = READABLE_COLUMNS.get(i).getName();
		}	
	}
	
	/**
	 * Returns at most one row, the one with the largest date; select * yields the columns in table
	 * order, which is what readColumns and readId expect.
	 */
	public static final String LAST_DATE_QUERY = "select * " +
			" from " + "measurment" +
			" order by " + DATE.getName() + " desc "+
			" limit 1 ";

	public static void createTable(SQLiteDatabase db) {
		// Throws an SQLException if the table already exists, since the statement has no if not
		// exists clause.
		db.execSQL(CREATE_SQL);
	}
	
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below 14 the table is dropped and recreated with the full current schema, and the method
		// returns so none of the column steps run. For example, oldVersion 15 skips the first two
		// branches and adds the TRF columns, CELL_ALL and CELL_ARFCN, while 14 adds
		// NET_SERVICE_STATE first and then the same columns. Version 19 and above change nothing.
		if (oldVersion < 14) {
			Log.w(MeasurementTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// All existing rows are lost here; createTable then builds the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + "measurment");
			createTable(db);
			return;
		} else if (oldVersion == 14) {
			addColumn(db, NET_SERVICE_STATE);
		}
		if (oldVersion < 16) {
			addColumn(db, TRF_RX);
			addColumn(db, TRF_TX);
			addColumn(db, TRF_RX_MOBILE);
			addColumn(db, TRF_TX_MOBILE);
			addColumn(db, TRF_RX_SPEED);
			addColumn(db, TRF_TX_SPEED);
		}
		if (oldVersion < 18) {
			addColumn(db, CELL_ALL);
		}
		if (oldVersion < 19) {
			addColumn(db, CELL_ARFCN);
		}
	}
	
	private static void addColumn(SQLiteDatabase db, ColumnDef column) {
		// A failing ALTER TABLE, such as one for a column the table already has, is logged and
		// swallowed so the remaining upgrade steps still run.
		try {
			db.execSQL("ALTER TABLE " + "measurment" + " ADD COLUMN " + column.describe());
		} catch (SQLException ex) {
			Log.i(TAG, "Column " + column.getName() + " already exists");
		}
	}

	public static String[] readColumns(Cursor cursor) {
		List<String> res = new ArrayList<String>();
		for(ColumnDef column : READABLE_COLUMNS) {
			// Each value is found by the column's position in COLUMNS, not in READABLE_COLUMNS:
			// for DATE that is index 1, because index 0 holds _id.
			res.add(column.getType().readSafely(cursor, COLUMNS.indexOf(column)));
		}

		// The returned array lines up with PROJECTION entry by entry.
		return res.toArray(new String[res.size()]);
	}
    
	public static long readId(Cursor cursor) {
		// Index 0 is _id only for cursors whose columns start with it, such as those from select
		// *.
		return cursor.getLong(0);
	}
}
