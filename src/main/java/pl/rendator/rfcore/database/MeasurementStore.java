/*
 * Wraps the SQLite database opened through StoreHelper and serves two tables: the measurement
 * table, which gets one row per sample from insertMeasurement and gives back its newest row as a
 * Snapshot, and the parse table, which stores ParseRecordBase objects by pin id and class name.
 * open() must be called first; each database method checks isOpen() and returns null, -1 or false
 * instead of touching a closed or never-opened database. Cursors are closed by the method that
 * reads them, and read errors are logged and turned into null or -1 rather than thrown.
 */
package pl.rendator.rfcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.CursorUtils;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.snapshot.LocationInfo;
import pl.rendator.rfcore.snapshot.NetworkState;
import pl.rendator.rfcore.snapshot.PowerState;
import pl.rendator.rfcore.snapshot.SignalInfo;
import pl.rendator.rfcore.snapshot.Snapshot;
import pl.rendator.rfcore.snapshot.TrafficInfo;
import pl.rendator.rfcore.cell.CellData;

public class MeasurementStore {

    public static final String tag = MeasurementStore.class.getSimpleName();

    /**
     * Null until open(); after close() it keeps the closed instance, which isOpen() detects
     * through db.isOpen().
     */
    private SQLiteDatabase db;
    private StoreHelper helper;

    public MeasurementStore(Context context) {
        helper = new StoreHelper(context);
        db = null;
    }

    /**
     * Sections are filled in order; an exception in one is logged and the rest are skipped, so the
     * snapshot can come back partly filled rather than null. The cell, power, subscriber and date
     * columns are not read here.
     */
    private static Snapshot fillRecord(Snapshot snapshot, Cursor cursor) {
        try {
            fillLocation(snapshot.getLocation(), cursor);
            fillNetwork(snapshot.getNetwork(), cursor);
            fillSignal(snapshot.getSignal(), cursor);
            fillTraffic(snapshot.getTraffic(), cursor);
        } catch (Exception e) {
            SdkLog.logError(tag, "Error reading from database", e);
        }
        return snapshot;
    }

    /**
     * Column positions come from MeasurementTable.COLUMNS.indexOf, so the cursor must hold its
     * columns in exactly the COLUMNS order; a query with another column list would read the wrong
     * values. The same holds for the other fill methods.
     */
    private static void fillTraffic(TrafficInfo traffic, Cursor cursor) {
        traffic.getTotalRx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_RX)));
        traffic.getTotalTx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_TX)));
        traffic.getMobileRx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_RX_MOBILE)));
        traffic.getMobileTx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_TX_MOBILE)));
        traffic.getSpeedRx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_RX_SPEED)));
        traffic.getSpeedTx().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.TRF_TX_SPEED)));
    }

    /**
     * Network type, connection state, connection type and service state were written from
     * getRawValue and are read back as integers through setValue; the other fields use setBoth
     * with a null second value.
     */
    private static void fillNetwork(NetworkState network, Cursor cursor) {
        network.getCountryIso().setBoth(CursorUtils.getString(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_COUNTRY)), null);
        network.getOperator().setBoth(CursorUtils.getString(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_OPERATOR)), null);
        network.getNetworkType().setValue(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_TYPE)));
        network.isRoaming().setBoth(CursorUtils.getBoolean(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_IS_ROAMING)), null);
        network.getCallState().setBoth(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_CALL_STATE)), null);
        network.getDataActivity().setBoth(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_DATA_ACTIVITY)), null);
        network.getDataState().setBoth(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_DATA_STATE)), null);
        network.getConnectionState().setValue(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_CONNECTION_STATE)));
        network.getConnectionType().setValue(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_CON_TYPE)));
        network.getServiceState().setValue(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.NET_SERVICE_STATE)));
    }

    private static void fillLocation(LocationInfo location, Cursor cursor) {
        location.getFixTime().setSingle(CursorUtils.getLong(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_DATE)));
        location.getLongitude().setSingle(CursorUtils.getDouble(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_LONGITUDE)));
        location.getLatitude().setSingle(CursorUtils.getDouble(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_LATITUDE)));
        location.getAccuracy().setSingle(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_ACCURACY)));
        location.isFromMock().setSingle(CursorUtils.getBoolean(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_IS_MOCK)));
        location.isMockEnabled().setSingle(CursorUtils.getBoolean(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.POS_MOCK_ENABLED)));
    }

    /**
     * The LTE arguments go in the order strength, CQI, RSSNR, RSRQ, RSRP; the overall strength
     * alone gets 0 rather than null as its second setBoth value.
     */
    private static void fillSignal(SignalInfo signal, Cursor cursor) {
        signal.updateCdma(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_CDMA_DBM)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_CDMA_ECIO)));
        signal.updateEvdo(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_EVDO_DBM)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_EVDO_ECIO)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_EVDO_SNR)));
        signal.updateGsm(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_GSM_SIGNAL_STRENGTH)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_GSM_BIT_ERROR_RATE)),
                CursorUtils.getBoolean(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_IS_GSM)));
        signal.updateLte(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_LTE_SIGNAL_STRENGTH)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_LTE_CQI)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_LTE_RSSNR)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_LTE_RSRQ)),
                CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_LTE_RSRP)));
        signal.getStrength().setBoth(CursorUtils.getInteger(cursor, MeasurementTable.COLUMNS.indexOf(MeasurementTable.SIG_DBM)), 0);
    }

    /**
     * Reads only the first row and closes any non-null cursor it is given, on success, on a row
     * with no class name and on error, so callers must not use the cursor afterwards. Without a
     * class name no object can be built, so null is returned.
     */
    private ParseRecordBase readRecord(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Any exception while building the state or the object is logged and gives null.
        try {
            if (!cursor.moveToNext()) {
                return null;
            }

            // Column positions 0 to 5 are fixed: id, className, objectId, createdTime (date), data, savedKeys
            // (savedData). The query must select them in this order.
            long id = cursor.getLong(0);
            String type = cursor.getString(1);
            if (type == null || type.length() == 0) {
                return null;
            }

            ParseRecordBase.ParseRecordState state = new ParseRecordBase.ParseRecordState();
            state.setPinId(id);
            state.setClassName(type);
            state.setObjectId(cursor.getString(2));
            state.setCreatedTime(cursor.getLong(3));
            state.setData(ParseHelper.parseJson(cursor.getString(4)));
            state.setSavedKeys(ParseHelper.splitString(cursor.getString(5)));

            return ParseHelper.createParseObject(state);
        } catch (Exception e) {
            Log.e(tag, "Error getting object from cursor", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Binds parameter as the query's single argument and collects column 0 of every row as a Long.
     * Returns an empty list when no row matches, and null when the store is not open, the query
     * yields no cursor, reading fails, or the database closes mid-loop, so callers must tell null
     * apart from empty.
     */
    private List<Long> queryIds(String query, String parameter) {

        if (!isOpen()) return null;

        Cursor cursor = db.rawQuery(query, new String[] {parameter});
        if (cursor == null) {
            return null;
        }

        List<Long> result = new ArrayList<Long>();
        try {
            // Rechecking isOpen on each row stops reading once the store is closed; leaving the
            // loop that way reaches the return null below.
            while (isOpen()) {
                if (!cursor.moveToNext()) {
                    return result;
                }
                long id = cursor.getLong(0);
                result.add(id);
            }
            return null;
        } catch (Exception e) {
            Log.e(tag, "Error getting id from cursor", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the ascending per-class query with name as its argument.
     */
    public List<Long> findIdsForKey(String name) {
        return queryIds(ParseTable.SELECT_BY_CLASS_ASC, name);
    }

    /**
     * All values are gathered before the open check, so every argument must be non-null even when
     * a closed store then returns -1. Otherwise returns the new row id from insert, which is -1 if
     * SQLite rejects the row.
     */
    public long insertMeasurement(long date, NetworkState network, LocationInfo location,
                                  CellData cell, SignalInfo signal, PowerState power,
                                  TrafficInfo traffic) {
        ContentValues values = new ContentValues();
        values.put(MeasurementTable.DATE.getName(), date);
        values.put(MeasurementTable.POS_DATE.getName(), location.getFixTime().getValue());
        values.put(MeasurementTable.POS_LATITUDE.getName(), location.getLatitude().getValue());
        values.put(MeasurementTable.POS_LONGITUDE.getName(), location.getLongitude().getValue());
        values.put(MeasurementTable.POS_ACCURACY.getName(), location.getAccuracy().getValue());
        values.put(MeasurementTable.POS_IS_MOCK.getName(), location.isFromMock().getValue());
        values.put(MeasurementTable.POS_MOCK_ENABLED.getName(), location.isMockEnabled().getValue());
        values.put(MeasurementTable.NET_COUNTRY.getName(), network.getCountryIso().getValue());
        values.put(MeasurementTable.NET_OPERATOR.getName(), network.getOperator().getValue());
        values.put(MeasurementTable.NET_TYPE.getName(), network.getNetworkType().getRawValue());
        values.put(MeasurementTable.NET_IS_ROAMING.getName(), network.isRoaming().getValue());
        values.put(MeasurementTable.NET_CALL_STATE.getName(), network.getCallState().getValue());
        values.put(MeasurementTable.NET_DATA_ACTIVITY.getName(), network.getDataActivity().getValue());
        values.put(MeasurementTable.NET_DATA_STATE.getName(), network.getDataState().getValue());
        values.put(MeasurementTable.NET_CONNECTION_STATE.getName(), network.getConnectionState().getRawValue());
        values.put(MeasurementTable.NET_CON_TYPE.getName(), network.getConnectionType().getRawValue());
        values.put(MeasurementTable.NET_SERVICE_STATE.getName(), network.getServiceState().getRawValue());
        String subsId = network.getSubscriberId().getValue();

        // The subscriber id is stored only when allowed, otherwise an empty string
        boolean allowed = RfCore.getInstance().isSubscriberAllowed(subsId);
        values.put(MeasurementTable.NET_SUBSCRIBER_ID.getName(), allowed ? subsId : "");
        values.put(MeasurementTable.SIG_CDMA_DBM.getName(), signal.getCdmaRssi().getValue());
        values.put(MeasurementTable.SIG_CDMA_ECIO.getName(), signal.getCdmaEcIo().getValue());
        values.put(MeasurementTable.SIG_EVDO_DBM.getName(), signal.getEvdoRssi().getValue());
        values.put(MeasurementTable.SIG_EVDO_ECIO.getName(), signal.getEvdoEcIo().getValue());
        values.put(MeasurementTable.SIG_EVDO_SNR.getName(), signal.getEvdoSnr().getValue());
        values.put(MeasurementTable.SIG_GSM_SIGNAL_STRENGTH.getName(), signal.getGsmStrength().getValue());
        values.put(MeasurementTable.SIG_GSM_BIT_ERROR_RATE.getName(), signal.getGsmBitErrorRate().getValue());
        values.put(MeasurementTable.SIG_IS_GSM.getName(), signal.isGsm().getValue());
        values.put(MeasurementTable.SIG_LTE_SIGNAL_STRENGTH.getName(), signal.getLteStrength().getValue());
        values.put(MeasurementTable.SIG_LTE_CQI.getName(), signal.getLteCqi().getValue());
        values.put(MeasurementTable.SIG_LTE_RSRP.getName(), signal.getLteRsrp().getValue());
        values.put(MeasurementTable.SIG_LTE_RSRQ.getName(), signal.getLteRsrq().getValue());
        values.put(MeasurementTable.SIG_LTE_RSSNR.getName(), signal.getLteRssnr().getValue());
        values.put(MeasurementTable.CELL_IS_GSM.getName(), cell.getGsm().getValue());
        values.put(MeasurementTable.CELL_CID.getName(), cell.getCidCi().getValue());
        values.put(MeasurementTable.CELL_LAC.getName(), cell.getLacTac().getValue());
        values.put(MeasurementTable.CELL_PSC.getName(), cell.getPsc().getValue());
        values.put(MeasurementTable.CELL_IS_CDMA.getName(), cell.getCdma().getValue());
        values.put(MeasurementTable.CELL_BASE_STATION_ID.getName(), cell.getBaseStationId().getValue());
        values.put(MeasurementTable.CELL_NETWORK_ID.getName(), cell.getNetworkId().getValue());
        values.put(MeasurementTable.CELL_SYSTEM_ID.getName(), cell.getSystemId().getValue());

        values.put(MeasurementTable.SYS_INTERACTIVE.getName(), power.getInteractive().getValue());
        values.put(MeasurementTable.SYS_POWER.getName(), power.getPower().getValue());

        values.put(MeasurementTable.SIG_DBM.getName(), signal.getStrength().getValue());

        values.put(MeasurementTable.TRF_RX.getName(), traffic.getTotalRx().getValue());
        values.put(MeasurementTable.TRF_TX.getName(), traffic.getTotalTx().getValue());
        values.put(MeasurementTable.TRF_RX_MOBILE.getName(), traffic.getMobileRx().getValue());
        values.put(MeasurementTable.TRF_TX_MOBILE.getName(), traffic.getMobileTx().getValue());
        values.put(MeasurementTable.TRF_RX_SPEED.getName(), traffic.getSpeedRx().getValue());
        values.put(MeasurementTable.TRF_TX_SPEED.getName(), traffic.getSpeedTx().getValue());

        // The whole cell list goes into one column as its toString text.
        values.put(MeasurementTable.CELL_ALL.getName(), cell.getCells().toString());
        values.put(MeasurementTable.CELL_ARFCN.getName(), cell.getArfcn().getValue());

        if (!isOpen()) return -1;

        return db.insert("measurment", null, values);
    }

    /**
     * Same lookup as findIdsForKey but with the saved-data query, binding type as its argument.
     */
    public List<Long> findIdsByType(String type) {
        return queryIds(ParseTable.SELECT_WITH_SAVED_DATA, type);
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * A record with no pin id counts as already deleted and gives true. After the delete the pin
     * id is cleared, so a later save omits the id column; the result is true even if no row
     * matched.
     */
    public boolean delete(ParseRecordBase object) {
        Long id = object.getPinId();
        if (id == null) {
            return true;
        }
        if (!isOpen()) return false;

        // The id is a Long taken from the record, so it is concatenated straight into the where
        // clause.
        db.delete("parse", ParseTable.ID.getName() + " = " + id, null);
        object.setPinIdValue(null);
        return true;
    }

    /**
     * Returns null when closed, when the query gives no cursor or no row, or on error; otherwise a
     * fresh Snapshot.empty() filled from the first row of LAST_DATE_QUERY.
     */
    public Snapshot getLatest() {
        if (!isOpen()) return null;

        Cursor cursor = db.rawQuery(MeasurementTable.LAST_DATE_QUERY, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (!cursor.moveToNext()) {
                return null;
            }

            return fillRecord(Snapshot.empty(), cursor);
        } catch (Exception e) {
            Log.e(tag, "Error getting object from cursor", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Null before open(), and still the closed instance after close().
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Returns the first row of LAST_BY_CLASS_DESC for name as a record, or null when there is
     * none; readRecord closes the cursor.
     */
    public ParseRecordBase findByName(String name) {
        if (!isOpen()) return null;

        Cursor cursor = db.rawQuery(ParseTable.LAST_BY_CLASS_DESC, new String[] {name});
        return readRecord(cursor);
    }

    /**
     * The id is bound as a string argument; readRecord turns the first row into a record or null.
     */
    public ParseRecordBase findById(long id) {
        if (!isOpen()) return null;
        Cursor cursor = db.rawQuery(ParseTable.SELECT_BY_ID, new String[] {Long.toString(id)});
        return readRecord(cursor);
    }

    /**
     * getWritableDatabase creates the file or runs StoreHelper's onCreate or onUpgrade as needed
     * and may throw if the database cannot be opened; once opened, further calls return the same
     * cached database.
     */
    public void open() {
        this.db = helper.getWritableDatabase();
    }

    /**
     * Does nothing if never opened; helper.close closes the database, and every method then treats
     * the store as closed until open() is called again.
     */
    public void close() {
        if (!isOpen()) {
            return;
        }
        helper.close();
    }

    /**
     * Returns column 0 of COUNT_BY_CLASS for className, and -1 when closed, with no cursor, no row
     * or an error, so -1 is never confused with a count of zero.
     */
    public int countFor(String className) {
        if (!isOpen()) return -1;

        Cursor cursor = db.rawQuery(ParseTable.COUNT_BY_CLASS, new String[] {className});
        if (cursor == null) {
            return -1;
        }

        try {
            if (!cursor.moveToNext()) {
                return -1;
            }

            return cursor.getInt(0);
        } catch (Exception e) {
            Log.e(tag, "Error getting " + className + " count", e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A record that already has a pin id is written with that id, and CONFLICT_REPLACE deletes any
     * row violating a uniqueness constraint before inserting. On success the returned row id
     * becomes the record's pin id; -1 from the insert logs a failure and returns false. A closed
     * store also gives false, leaving the record untouched.
     */
    public boolean save(ParseRecordBase record) {
        ParseRecordBase.ParseRecordState state = record.getState();
        ContentValues values = new ContentValues();
        if (state.getPinId() != null) {
            values.put(ParseTable.ID.getName(), state.getPinId());
        }
        values.put(ParseTable.CLASS_NAME.getName(), state.getClassName());
        values.put(ParseTable.OBJECT_ID.getName(), state.getObjectId());
        values.put(ParseTable.DATE.getName(), state.getCreatedTime());
        // The same pairing as the read in readRecord: data goes to DATA as JSON, and savedKeys go
        // to SAVED_DATA as a joined string.
        values.put(ParseTable.DATA.getName(), ParseHelper.jsonToString(state.getData()));
        values.put(ParseTable.SAVED_DATA.getName(), ParseHelper.joinStrings(state.getSavedKeys()));

        if (!isOpen()) return false;

        long opId = db.insertWithOnConflict("parse", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (opId == -1) {
            SdkLog.logError(tag, state.getClassName() + " pin failed");
            return false;
        } else {
            record.setPinIdValue(opId);
            return true;
        }
    }
}
