/*
 * Base for Parse records whose fields are ParseField descriptors added through setMeta to one
 * ordered list. Every bulk operation walks that list in order. getState encodes all fields plus
 * the dirty keys, and restoreSnapshot feeds that back. prepareSave, preparePin and isDirty stop at
 * the first field that fails and log a warning. A local pin id and a creation time sit beside the
 * Parse data and travel in the state object.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseObject;
import pl.rendator.SdkLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseParseObject extends ParseObject implements ParseObjectRecord {

    public static final String TAG = BaseParseObject.class.getSimpleName();

    /**
     * Field descriptors in setMeta call order, shared by every walk below.
     */
    private List<ParseField> properties = new ArrayList<>();

    /**
     * Null means not pinned, and isPinned tests exactly this.
     */
    private Long localId = null;

    /**
     * Epoch milliseconds at construction. restoreSnapshot replaces it with the snapshot's
     * created time.
     */
    private Long createdTime = new Date().getTime();

    /**
     * Copies the key set into an array, then keeps the keys that ParseObject.isDirty(key) reports
     * as changed. No dirty keys gives an empty list, not null.
     */
    private List<String> getKeysToSave() {
        Set<String> keySet = keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            if (isDirty(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Passes the snapshot JSON and key list to every field; writeIfListed decides per field
     * whether it writes.
     */
    private void encodeFields(JSONObject extra, List<String> keys) {
        for (ParseField field : properties) {
            field.writeIfListed(extra, keys);
        }
    }

    private JSONObject encodeToJson() {
        JSONObject object = new JSONObject();
        for (ParseField field : properties) {
            field.writeToJson(object);
        }
        return object;
    }

    @Override
    public Long getPinId() {
        return localId;
    }

    @Override
    public boolean isPinned() {
        return localId != null;
    }

    @Override
    public void reset() {
        for (ParseField field : getProperties()) {
            field.refresh();
        }

    }

    public void afterSave() {
        for (ParseField field : getProperties()) {
            field.saveValue();
        }
    }

    @Override
    public void setPinIdValue(Long pinId) {
        this.localId = pinId;
    }

    /**
     * A null snapshot leaves the object unpinned. A snapshot with a null objectId keeps the current
     * one.
     */
    public void restoreSnapshot(ParseRecordBase.ParseRecordState state) {
        if (state == null) {
            setObjectId(null);
            setPinIdValue((Long) null);
            return;
        }
        if (state.getObjectId() != null) {
            setObjectId(state.getObjectId());
        }
        // The pin id and created time are copied even when null, so a snapshot without them clears
        // the local values.
        setPinIdValue(state.getPinId());
        setCreatedTime(state.getCreatedTime());
        // Only keys listed in the snapshot's savedKeys are written back from data.
        encodeFields(state.getData(), state.getSavedKeys());
    }

    @Override
    public void setMeta(ParseField field) {
        properties.add(field);
    }

    /**
     * Returns false at the first field that fails isValidFor(timeout), and later fields are not
     * checked. An object with no fields returns true.
     */
    @Override
    public boolean prepareSave(int timeout) {
        for (ParseField field : getProperties()) {
            if (!field.isValidFor(timeout)) {
                SdkLog.logWarning(TAG, "Property " + field.getKey() + " (" + field.getClass().getName() + ") save preparation failed");
                return false;
            }
        }
        return true;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public List<ParseField> getProperties() {
        return properties;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    /**
     * Same first-failure rule as prepareSave, using isValidState.
     */
    @Override
    public boolean preparePin() {
        for (ParseField field : getProperties()) {
            if (!field.isValidState()) {
                SdkLog.logWarning(TAG, "Property " + field.getKey() + " (" + field.getClass().getName() + ") pin preparation failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Restored by restoreSnapshot: the createdTime, data and savedKeys written here are read back there.
     */
    public ParseRecordBase.ParseRecordState getState() {
        ParseRecordBase.ParseRecordState state = new ParseRecordBase.ParseRecordState();
        state.setClassName(getClassName());
        state.setObjectId(getObjectId());
        state.setPinId(getPinId());
        state.setCreatedTime(getCreatedTime());
        state.setData(encodeToJson());
        // Only keys that are dirty since the last fetch or save are listed, so a restore writes
        // back just those fields.
        state.setSavedKeys(getKeysToSave());
        return state;
    }

    /**
     * True only when repair() succeeds on every field; the first failure is logged and ends the
     * walk.
     */
    @Override
    public boolean isDirty() {
        for (ParseField field : getProperties()) {
            if (!field.repair()) {
                SdkLog.logWarning(TAG, "Property " + field.getKey() + " (" + field.getClass().getName() + ") after pin failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Every field is followed by ", ", including the last one, and an object with no fields gives
     * an empty string.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (ParseField field : getProperties()) {
            buffer.append(field.toString());
            buffer.append(", ");
        }
        return buffer.toString();
    }

}
