/*
 * Keeps the latest Snapshot as its held value. Once onStoreReady has supplied a MeasurementStore,
 * it also inserts each exported snapshot as a row and then calls incrementState; without a store
 * only the held value changes. update sets the state to the measurment table's row count, or to -1
 * when no open store is present. reset reloads the store's latest snapshot, or falls back to
 * Snapshot.empty().
 */
package pl.rendator.rfcore.database;

import android.database.DatabaseUtils;

import pl.rendator.rfcore.snapshot.Snapshot;
import pl.rendator.rfcore.holder.AbstractValueHolder;

public class MeasurementExporter extends AbstractValueHolder implements MeasurementCallback {

	public static final String TAG = MeasurementExporter.class.getSimpleName();
	
	private MeasurementStore source;
	
	public MeasurementExporter() {
		super(Snapshot.class);
	}

	private Snapshot getMeasurement() {
		if (source == null || !source.isOpen()) {
			return null;
		}

		return source.getLatest();
	}

	@Override
	public void onStoreReady(MeasurementStore store) {
		this.source = store;
		if (source == null) {
			setState(-1);
		}
	}
	
	public void exportMeasurement(Snapshot measurement) {
		storeValue(measurement);
		
		if (source == null) {
			return;
		}

		source.insertMeasurement(
				measurement.getTimestamp(),
				measurement.getNetwork(),
				measurement.getLocation(),
				measurement.getCell(),
				measurement.getSignal(),
				measurement.getSystem(),
				measurement.getTraffic()
				);
		incrementState();
	}

	@Override
	public void setValue(Object value) {
		exportMeasurement((Snapshot) value);
	}

	@Override
	public void reset() {
		Snapshot measurement = getMeasurement();
		storeValue((measurement == null ? Snapshot.empty() : measurement));
	}
	
	@Override
	public void update() {
		setState((source == null || !source.isOpen() ? -1 : (int) DatabaseUtils.queryNumEntries(source.getDatabase(), "measurment")));
	}
	
	/**
	 * Fixed at -1; the row count is reported through update instead.
	 */
	@Override
	public int getCount() {
		return -1;
	}

}
