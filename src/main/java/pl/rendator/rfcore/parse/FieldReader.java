/*
 * Reads values by key from a map that may be null; each getter returns null, or false for
 * hasField, when the map is null or the key is absent.
 */
package pl.rendator.rfcore.parse;

import java.util.Map;

public class FieldReader {
    private Map<String, Object> fields;

    public FieldReader(Map<String, Object> fields) {
        this.fields = fields;
    }

    protected Object getRaw(String key) {
        if (this.fields == null) {
            return null;
        }
        return this.fields.get(key);
    }

    /**
     * A stored value of another type gives null instead of a ClassCastException; an Integer 5 read
     * as String gives null, whereas getText returns "5".
     */
    protected <T> T getTyped(String key, Class<T> clz) {
        Object value = getRaw(key);
        if (value != null && clz.isAssignableFrom(value.getClass())) {
            return clz.cast(value);
        }
        return null;
    }

    protected String getText(String key) {
        Object value = getRaw(key);
        return value == null ? null : value.toString();
    }

    protected boolean hasField(String field) {
        if (this.fields == null) {
            return false;
        }
        return this.fields.containsKey(field);
    }
}
