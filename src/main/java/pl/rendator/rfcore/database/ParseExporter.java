/*
 * Holds one record of type T for the given objectId and passes each saved record to
 * ParseHelper.pinObject, calling incrementState only when pinning succeeds. update sets the state
 * from ParseHelper.countPinned for the objectId. getCount returns countPinnedByClass after
 * refreshing that state, or returns -1 if either lookup throws a NullPointerException.
 */
package pl.rendator.rfcore.database;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.holder.AbstractValueHolder;

public class ParseExporter<T extends ParseRecordBase> extends AbstractValueHolder {

	public static final String TAG = ParseExporter.class.getSimpleName();
	
	private String objectId;

	public ParseExporter(Class<T> type, String objectId) {
		super(type);
		this.objectId = objectId;
	}

	public void save(T record) {
		ParseRecordBase previous = (ParseRecordBase) getValue();
		// Stored before pinning, so a record that fails to pin still becomes the held value.
		storeValue(record);
		
		if(!ParseHelper.pinObject(record)) {
			return;
		}
		
		incrementState();
	}

	@Override
	public void setValue(Object value) {
		save((T) value);
	}

	@Override
	public void reset() {
		// Reloads the pinned record for this objectId and passes it through save; with nothing
		// pinned the held record is kept.
		T retrieved = ParseHelper.getPinnedObject(getObjectId(), (Class<T>) getType());
		if (retrieved != null)
			save(retrieved);
	}
	
	@Override
	public void update() {
		int i = ParseHelper.countPinned(getObjectId());
		setState(i == -1 ? -1 : i);
	}
	
	@Override
	public int getCount() {
		try {
			int i = ParseHelper.countPinnedByClass(getObjectId());
			update();
			return i;
		} catch(NullPointerException e) {
			SdkLog.logError(TAG, "Error exporting: ", e);
			return -1;
		}
	}

	public final String getObjectId() {
		return objectId;
	}

}
