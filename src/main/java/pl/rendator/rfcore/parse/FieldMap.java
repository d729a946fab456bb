/*
 * Holds named field values in a map that getFields returns directly, not as a copy.
 */
package pl.rendator.rfcore.parse;

import java.util.HashMap;
import java.util.Map;

public class FieldMap {
    private Map<String, Object> fields = new HashMap();

    public Map<String, Object> getFields() {
        return this.fields;
    }

    /**
     * A null value is skipped, which leaves any earlier entry for the key in place.
     */
    protected void putField(String key, Object value) {
        if (value != null) {
            this.fields.put(key, value);
        }
    }
}
