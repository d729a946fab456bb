package pl.rendator.rfcore.parse;

import com.google.gson.reflect.TypeToken;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.parse.check.Youtube;
import pl.rendator.rfcore.usage.ApplicationUsage;

/**
 * Field in parse. Parse object have fields.
 * Regular fields have primitive types, but some
 * fields reference to other Parse objects.
 *
 * @param <T>
 *            The java type for field content.
 */

public abstract class ParseField<T> {

    /**
     * Interface for fields value storage.
     *
     * @param <T>
     *            value type.
     */
    public interface ValueSource<T> {

        /**
         * @return field or record value.
         */
        abstract T getValue();

        /**
         * Set new field value.
         *
         * @param value
         *            The new value.
         */
        void setValue(T value);
    }

    /**
     * Simple implementation of holder.
     *
     * @param <T>
     *            value type.
     */
    public static class ValueHolder<T> implements ValueSource<T> {
        /** Current value. */
        private T value;

        /** Default value used when null is assigned. */
        private T defaultValue;

        /**
         * Create holder with null as default value.
         */
        public ValueHolder() {
            // With a null default, assigning null leaves the holder empty.
            this(null);
        }

        /**
         * Create holder with default value. Default value is used when set null.
         *
         * @param defaultValue
         *            default, reset value.
         */
        public ValueHolder(T defaultValue) {
            this.defaultValue = defaultValue;
            // The value starts at the default, so getValue before any set returns it. For example,
            // new ValueHolder<Integer>(0) yields 0.
            this.value = this.defaultValue;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            // Null is replaced by the default, so with a non-null default the holder never holds
            // null. For example, ValueHolder<Integer>(0) set to null returns 0.
            this.value = null == value ? defaultValue : value;
        }

        @Override
        public boolean equals(Object o) {
            // The held value is compared with o itself, not with another holder's value. A holder
            // of 5 equals Integer.valueOf(5), and an empty holder equals only null.
            return null == value ? null == o : value.equals(o); // value is used as 'this'
        }

        @Override
        public int hashCode() {
            // An empty holder hashes to 0. Otherwise the hash is the held value's own, which keeps
            // it consistent with equals.
            return null == value ? 0 : value.hashCode();
        }
    }

    /** Value holder. */
    private ValueSource<T> holder = null;

    /** Parse object holding this field. */
    private ParseObjectRecord parseObject;

    /** Field key (name). */
    private final String key;

    /**
     * Create new field.
     *
     * @param holder
     *            Value holder.
     * @param parseObject
     *            The parse object.
     * @param key
     *            The field id/key in parse objecr.
     */
    protected ParseField(ValueSource<T> holder, ParseObjectRecord parseObject, String key) {
        this.holder = holder;
        this.parseObject = parseObject;
        this.key = key;
        // This registration runs inside the base constructor, before any subclass constructor
        // body. Subclass fields such as ParseObjectField's type are still null when setMeta
        // receives this field. parseObject must not be null here, or this call throws
        // NullPointerException.
        parseObject.setMeta(this);
    }

    /**
     * @return current value of this field.
     */
    public T getValue() {
        return holder.getValue();
    }

    /**
     * Reads field from JSON.
     *
     * @param json
     *            The JSON object.
     * @param key
     *            The field key.
     * @return Field value.
     */
    protected abstract T readFromJson(JSONObject json, String key);

    /**
     * Read field from parse object record.
     *
     * @param record
     *            The parse object.
     * @param key
     *            The field key.
     * @return field value.
     */
    protected abstract T readFromParse(ParseObjectRecord record, String key);

    /**
     * Set new field value and save it to parse.
     *
     * @param value
     *            the new value.
     */
    public void setValue(T value) {
        // This always writes to the record as well. Use setValueAndSave with false to change only
        // the holder.
        setValueAndSave(value, true);
    }

    /**
     * Set new field value.
     *
     * @param value
     *            the new value.
     * @param saveToParse
     *            true when parse should be updated.
     */
    public void setValueAndSave(T value, boolean saveToParse) {
        // The holder is updated before the record, and the record gets the value as passed, not
        // the holder's. Setting null therefore writes null to the record while the holder falls
        // back to its default. For example, an IntegerField after setValueAndSave(null, true)
        // holds 0, but its record field receives null.
        holder.setValue(value);
        if (saveToParse) {
            saveToParse(value);
        }
    }

    /**
     * Write field content to JSON.
     *
     * @param jsonObjectToWriteTo
     *            the JSON.
     */
    public void writeToJson(JSONObject jsonObjectToWriteTo) {
        writeField(jsonObjectToWriteTo, key, holder.getValue());
    }

    /**
     * Set value in given JSON object.
     *
     * @param json
     * @param key
     * @param value
     */
    public abstract void writeField(JSONObject json, String key, T value);

    /**
     * Set field content form JSON and save it to parse when key is listed on fields to write.
     *
     * @param json
     *            JSON to read field from.
     * @param fieldList
     *            Field list to save as parse object field.
     */
    public void writeIfListed(JSONObject json, List<String> fieldList) {
        // A null list means every field is written to the record. The holder is updated from JSON
        // whether or not the key is listed.
        setValueAndSave(readFromJson(json, key), fieldList == null || fieldList.contains(key));
    }

    /**
     * Write field value to parse object.
     *
     * @param record
     *            Record to save to.
     * @param key
     *            Key for field.
     * @param source
     *            Source in record.
     */
    protected abstract void writeToParse(ParseObjectRecord record, String key, T source);

    /**
     * Refresh field in parse object. Makes ready object to send to back-end.
     *
     * @param timeout
     *            milliseconds to wait for server.
     * @return true when value has been saved.
     */
    public abstract boolean isValidFor(int timeout);

    /**
     * Key used to identify this field in parse object.
     *
     * @return the field key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Update the value in associated parse object.
     *
     * @param source
     *            New value to write.
     */
    protected void saveToParse(T source) {
        // The key is the one fixed at construction, so every record write for this field uses it.
        writeToParse(parseObject, key, source);
    }

    /**
     * Checks the field is set.
     */
    public boolean isSet() {
        // Without a record the field is never set. Otherwise this reports whether the record has
        // the key, not what the holder contains. A field still holding its default can therefore
        // be unset.
        if (parseObject == null) {
            return false;
        }
        return parseObject.hasValue(key);
    }

    /**
     * Check field is valid for save to parse. In case of parse object checks the object
     * is readt for operation ie. is pinned in dp.
     *
     * @return true when object is valid, false otherwise.
     */
    public abstract boolean isValidState();

    /**
     * Try to make valid field from invalid value.
     *
     * @return true when field has been repaired.
     */
    public abstract boolean repair();

    /**
     * Refresh object from parse back-end.
     */
    public void refresh() {
        // A null read from the record makes the holder take its default. For FileField the read is
        // always null, so refresh resets the file to null.
        holder.setValue(readFromParse(parseObject, key));
    }

    /**
     * Save current value in parse object.
     */
    public void saveValue() {
        // This writes the holder's value, so after an earlier null assignment the default is
        // written rather than null. For example, an IntegerField writes 0.
        saveToParse(holder.getValue());
    }

    /**
     * Get Id of baked parse object.
     *
     * @return id string.
     */
    protected String getParseId() {
        // The id is taken from the owning record and used to identify it in warnings.
        return parseObject.getObjectId();
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through the holder. With a ValueHolder, a field equals the bare value it
        // holds, so an IntegerField holding 3 equals Integer.valueOf(3).
        return null == holder ? null == o : holder.equals(o);
    }

    @Override
    public int hashCode() {
        // The hash comes from the holder, so fields holding equal values hash alike, matching
        // equals above.
        return null == holder ? 0 : holder.hashCode();
    }

    @Override
    public String toString() {
        // For example, a field with key count holding 0 prints as "count: 0".
        return new StringBuffer().append(getKey()).append(": ").append(getValue()).toString();
    }

    /**
     * Base class for all fields providing simple type values, string, integers ect.
     *
     * @param <T>
     *            Field value type.
     */
    public static abstract class SimpleParseField<T> extends ParseField<T> {

        /**
         * Create simple value field.
         *
         * @param source
         *            Value holder.
         * @param parseObject
         *            Object where field is kept.
         * @param key
         *            The key/name of field in parse.
         */
        public SimpleParseField(ValueSource<T> source, ParseObjectRecord parseObject, String key) {
            super(source, parseObject, key);
        }

        @Override
        public boolean isValidFor(int timeout) {
            return true; // no waiting required
        }

        @Override
        public boolean isValidState() {
            return true; // nothing to check
        }

        @Override
        public boolean repair() {
            // There is nothing to repair, so callers always proceed.
            return true;
        }
    }

    /**
     * Field kept as parse object.
     *
     * @param <T>
     *            The actual parse object type.
     */
    public static class ParseObjectField<T extends BaseParseObject> extends ParseField {

        /** The parse object class. */
        private Class<T> type;

        /**
         * Create new field with null value.
         *
         * @param type
         *            The parse object class.
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public ParseObjectField(Class<T> type, ParseObjectRecord parseObject, String key) {
            // A fresh holder with a null default means assigning null clears the field.
            this(type, new ValueHolder<T>(), parseObject, key);
        }

        /**
         * Create new field.
         *
         * @param type
         *            The parse object class.
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public ParseObjectField(Class<T> type, ValueSource<T> source, ParseObjectRecord parseObject, String key) {
            super(source, parseObject, key);
            // The type is assigned only after super returns. Anything reached from the base
            // constructor, such as setMeta, sees it as null.
            this.type = type;
        }

        @Override
        protected T readFromJson(JSONObject json, String key) {
            return readObjectFromJson(json, key);
        }

        @Override
        protected T readFromParse(ParseObjectRecord record, String key) {
            return readObjectFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object typedObject) {
            // The base class is used as a raw type, so the base class's calls arrive through this
            // Object overload. The cast is checked only against the bound BaseParseObject, and it
            // forwards to the typed overload.
            writeField(json, key, (T) typedObject);
        }

        /**
         * Set value in given JSON object.
         *
         * @param json
         *            JSON object.
         * @param key
         *            The key name used reference field in JSON object.
         * @param value
         *            The new field value.
         */
        public void writeField(JSONObject json, String key, T value) {
            ParseHelper.putParseObject(json, key, value);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            // This is the raw-type entry point, narrowed and forwarded like writeField above.
            writeToParse(record, key, (T) source);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        protected void writeToParse(ParseObjectRecord record, String key, T source) {
            ParseHelper.putField(record, key, source);
        }

        /**
         * Check field is valid for save to parse. In case of parse object refresh it,
         * store object in parse back-end.
         *
         * @param timeout
         *            milliseconds to wait for server.
         * @return true when object is valid, false otherwise.
         */
        @Override
        public boolean isValidFor(int timeout) {
            // getValue is raw here, so the held value is cast to ParseObjectRecord before it is
            // checked.
            ParseObjectRecord value = (ParseObjectRecord) getValue();
            // Null values and values that are not loaded pass without contacting the server. Only
            // a loaded object is saved, waiting at most timeout milliseconds, and the save result
            // becomes the answer.
            return null == value || !value.isLoaded() || ParseHelper.saveObjectWithTimeout(value, timeout);
        }

        /**
         * Read a parse object from JSON object.
         *
         * @param json
         *            The JSON object.
         * @param key
         *            The key of field to read.
         * @return Parse object stored in the field.
         */
        protected T readObjectFromJson(JSONObject json, String key) {
            // The read uses the class given at construction, and the result is cast unchecked to
            // T.
            return (T) ParseHelper.getObjectFromJson(json, key, type);
        }

        /**
         * Read field from parse object record.
         *
         * @param record
         *            The parse object.
         * @param key
         *            The field key.
         * @return Parse object stored in the field.
         */
        protected T readObjectFromParse(ParseObjectRecord record, String key) {
            // This reads with the same class as the JSON path, so both sources yield the same
            // type.
            return (T) ParseHelper.getObjectField(record, key, type);
        }

        /**
         * Check field is valid for save to parse. In case of parse object checks the object
         * is readt for operation ie. is pinned in dp.
         *
         * @return true when object is valid, false otherwise.
         */
        @Override
        public boolean isValidState() {
            // The held value is cast to ParseObjectRecord in the same way as in isValidFor.
            ParseObjectRecord value = (ParseObjectRecord) getValue();
            // A value counts as valid when it is absent or pinned. The database check is consulted
            // only for an unpinned value.
            return null == value || value.isPinned() || ParseHelper.pinObject((ParseRecordBase) value);
        }

        /**
         * Try to make value from invalid value.
         *
         * @return true when field has been repaired.
         */
        @Override
        public boolean repair() {
            ParseObjectRecord value = (ParseObjectRecord) getValue();
            if (null != value && value.isPinned()) {
                // The pinned copy is looked up again by its pin id and replaces the held value.
                ParseRecordBase record = ParseHelper.findPinnedObject(value.getPinId());
                // Anything found that is not a ParseObjectRecord, including null, becomes null.
                // The holder then falls back to its default, which is null except in TargetField,
                // where it is the default target.
                T newValue = record instanceof ParseObjectRecord ? (T) record : null;
                // The record is rewritten only when the key already holds a value, so repair never
                // adds a field that was absent before. The holder is updated in either case.
                ParseObjectField.this.setValueAndSave(newValue, isSet());
            }
            // This reports success even when no pinned copy was found.
            return true;
        }
    }

    /**
     * Field kept as parse user object.
     */
    public static class UserField extends ParseField {

        /** Log tag. */
        private static final String TAG = UserField.class.getSimpleName();

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public UserField(ParseObjectRecord parseObject, String key) {
            // The holder has a null default, so clearing the user leaves the holder empty.
            super(new ValueHolder<ParseUser>(), parseObject, key);
        }

        @Override
        protected ParseUser readFromJson(JSONObject json, String key) {
            return readUserFromJson(json, key);
        }

        @Override
        protected ParseUser readFromParse(ParseObjectRecord record, String key) {
            return readUserFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object typedObject) {
            // This raw-type entry point casts to ParseUser, so any other type fails with
            // ClassCastException.
            writeField(json, key, (ParseUser) typedObject);
        }

        /**
         * Set value in given JSON object.
         *
         * @param json
         *            JSON object.
         * @param key
         *            The key name used reference field in JSON object.
         * @param value
         *            The new field value.
         */
        public void writeField(JSONObject json, String key, ParseUser value) {
            ParseHelper.putParseObject(json, key, value);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            // This narrows to ParseUser and forwards to the typed write.
            writeToParse(record, key, (ParseUser) source);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        protected void writeToParse(ParseObjectRecord record, String key, ParseUser source) {
            ParseHelper.putField(record, key, source);
        }

        /**
         * Check field is valid for save to parse. A corrupted user is cleared in parse.
         *
         * @param timeout
         *            milliseconds to wait for server.
         * @return true when object is valid, false otherwise.
         */
        @Override
        public boolean isValidFor(int timeout) {
            ParseUser value = (ParseUser) getValue();
            // A set user that is not logged in is cleared in the record only. The held value stays
            // as it was, so getValue still returns that user.
            if (null != value && !ParseHelper.isUserLoggedIn(value)) {
                saveToParse(null);
                // The warning names the owning record's id so the affected object can be found.
                SdkLog.logWarning(TAG, "Corrupted user found in " + getParseId());
            }
            // This returns true whether or not the user was cleared, so a corrupted user never
            // blocks the owner's save.
            return true;
        }

        /**
         * Read a parse object from JSON object.
         *
         * @param json
         *            The JSON object.
         * @param key
         *            The key of field to read.
         * @return User reference.
         */
        protected ParseUser readUserFromJson(JSONObject json, String key) {
            return ParseHelper.getObjectFromJson(json, key, ParseUser.class);
        }

        /**
         * Read field from parse object record.
         *
         * @param record
         *            The parse object.
         * @param key
         *            The field key.
         * @return user reference.
         */
        protected ParseUser readUserFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getUserField(record, key);
        }

        /**
         * Logs a warning when a corrupted user is found.
         *
         * @return always true.
         */
        @Override
        public boolean isValidState() {
            ParseUser value = (ParseUser) getValue();
            // This only logs the problem. Unlike isValidFor, the record is left untouched.
            if (null != value && !ParseHelper.isUserLoggedIn(value)) {
                SdkLog.logWarning(TAG, "Corrupted user found in " + getParseId());
            }
            return true;
        }

        /**
         * Try to make value from invalid value. Does nothing.
         *
         * @return true when field has been repaired.
         */
        @Override
        public boolean repair() {
            return true;
        }
    }

    /**
     * Field kept as a Parse library object.
     */
    public static class ParseAclField extends ParseField {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public ParseAclField(ParseObjectRecord parseObject, String key) {
            // The holder has a null default, so an absent value stays null.
            super(new ValueHolder<ParseFile>(), parseObject, key);
        }

        @Override
        protected ParseFile readFromJson(JSONObject json, String key) {
            return readValueFromJson(json, key);
        }

        @Override
        protected ParseFile readFromParse(ParseObjectRecord record, String key) {
            return readValueFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object typedObject) {
            // This raw-type entry point narrows and forwards to the typed overload.
            writeField(json, key, (ParseFile) typedObject);
        }

        /**
         * Set value in given JSON object.
         *
         * @param json
         *            JSON object.
         * @param key
         *            The key name used reference field in JSON object.
         * @param value
         *            The new field value.
         */
        public void writeField(JSONObject json, String key, ParseFile value) {
            ParseHelper.putObject(json, key, value);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            // This narrows and forwards to the typed record write.
            writeToParse(record, key, (ParseFile) source);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        protected void writeToParse(ParseObjectRecord record, String key, ParseFile source) {
            ParseHelper.putField(record, key, source);
        }

        /**
         * Check field is valid for save to parse. Nothing to check.
         *
         * @param timeout
         *            milliseconds to wait for server.
         * @return always true.
         */
        @Override
        public boolean isValidFor(int timeout) {
            return true;
        }

        /**
         * Read the value from JSON object.
         *
         * @param json
         *            The JSON object.
         * @param key
         *            The key of field to read.
         * @return the field value.
         */
        protected ParseFile readValueFromJson(JSONObject json, String key) {
            return ParseHelper.getParseFileFromJson(json, key);
        }

        /**
         * Read field from parse object record.
         *
         * @param record
         *            The parse object.
         * @param key
         *            The field key.
         * @return the field value.
         */
        protected ParseFile readValueFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getParseFile(record, key);
        }

        /**
         * Check field is valid for save to parse. Nothing to check.
         *
         * @return always true.
         */
        @Override
        public boolean isValidState() {
            return true;
        }

        /**
         * Try to make value from invalid value. Does nothing.
         *
         * @return true when field has been repaired.
         */
        @Override
        public boolean repair() {
            return true;
        }
    }

    /**
     * Field kept as a local file, only its path is written to JSON.
     */
    public static class FileField extends ParseField {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public FileField(ParseObjectRecord parseObject, String key) {
            // The holder has a null default, which is also what every refresh produces.
            super(new ValueHolder<File>(), parseObject, key);
        }

        @Override
        protected File readFromJson(JSONObject json, String key) {
            return readFileFromJson(json, key);
        }

        @Override
        protected File readFromParse(ParseObjectRecord record, String key) {
            return readFileFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object typedObject) {
            writeField(json, key, (File) typedObject);
        }

        /**
         * Set value in given JSON object.
         *
         * @param json
         *            JSON object.
         * @param key
         *            The key name used reference field in JSON object.
         * @param value
         *            The new field value.
         */
        public void writeField(JSONObject json, String key, File value) {
            // Only the absolute path reaches JSON, and a null file stays null. readFileFromJson
            // rebuilds the File from that path.
            ParseHelper.putObject(json, key, null == value ? null : value.getAbsolutePath());
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            // This forwards to the typed overload, which writes nothing, so saveToParse never
            // changes the record.
            writeToParse(record, key, (File) source);
        }

        /**
         * Write field value to parse object. Does nothing.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        protected void writeToParse(ParseObjectRecord record, String key, File source) {
            // files are not written to the parse record
        }

        /**
         * Check field is valid for save to parse. Nothing to check.
         *
         * @param timeout
         *            milliseconds to wait for server.
         * @return always true.
         */
        @Override
        public boolean isValidFor(int timeout) {
            return true;
        }

        /**
         * Read a file object from JSON object.
         *
         * @param json
         *            The JSON object.
         * @param key
         *            The key of field to read.
         * @return the file.
         */
        protected File readFileFromJson(JSONObject json, String key) {
            return ParseHelper.getFile(json, key);
        }

        /**
         * Read field from parse object record.
         *
         * @param record
         *            The parse object.
         * @param key
         *            The field key.
         * @return always null.
         */
        protected File readFileFromParse(ParseObjectRecord record, String key) {
            // Any refresh therefore clears the held file, since the holder's default is null.
            return null; // files are not read from the parse record
        }

        /**
         * Check field is valid for save to parse. Nothing to check.
         *
         * @return always true.
         */
        @Override
        public boolean isValidState() {
            return true;
        }

        /**
         * Try to make value from invalid value. Does nothing.
         *
         * @return true when field has been repaired.
         */
        @Override
        public boolean repair() {
            return true;
        }
    }

    /**
     * Field keeping a complex java type, serialised with the given type.
     */
    public static abstract class TypedParseField<T> extends SimpleParseField<T> {

        /**
         * The same type drives reading and writing in both JSON and the record, so it must
         * describe T.
         */
        private Type type;

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         * @param type
         *            The type used to serialise object to
         *            JSON and Parse.
         */
        public TypedParseField(ParseObjectRecord parseObject, String key, Type type) {
            this(new ValueHolder<T>(), parseObject, key, type);
        }

        /**
         * Create new field.
         *
         * @param holder
         *            The value holder.
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         * @param type
         *            The type used to serialise object to
         *            JSON and Parse.
         */
        public TypedParseField(ValueSource<T> holder, ParseObjectRecord parseObject, String key, Type type) {
            super(holder, parseObject, key);
            this.type = type;
        }

        @Override
        protected T readFromJson(JSONObject json, String key) {
            // The helper's result is used as T without a check, so a type that does not match T
            // surfaces only where the value is used.
            return ParseHelper.<T> parseJsonField(json, key, type);
        }

        @Override
        protected T readFromParse(ParseObjectRecord record, String key) {
            T value = ParseHelper.<T> parseObjectField(record, key, type);
            return value;
        }

        @Override
        public void writeField(JSONObject json, String key, T value) {
            ParseHelper.putGsonObject(json, key, value, type);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, T source) {
            // This writes with the same type as readFromParse, so a value can round-trip through
            // the record.
            ParseHelper.putFieldGson(record, key, source, type);
        }
    }

    @SuppressWarnings("unchecked")
    public static class ApplicationUsageField extends TypedParseField<ApplicationUsage> {
        /**
         * The Type is built once per class and shared by every ApplicationUsageField.
         */
        private static Type usageType = new TypeToken<ApplicationUsage>() {
        }.getType();

        public ApplicationUsageField(ParseObjectRecord parseObject, String key) {
            // The value starts as null, because this constructor creates a holder with no default.
            super(parseObject, key, usageType);
        }
    }

    /**
     * Simple class hiding serialisation of parse field of simple string type.
     */
    public static class StringField extends SimpleParseField {
        /**
         * Create field holding a string.
         *
         * @param record
         *            Parse object keeping this field.
         * @param key
         *            The field key/name.
         */
        public StringField(ParseObjectRecord record, String key) {
            this(new ValueHolder<String>(), record, key);
        }

        /**
         * This accepts only a ValueHolder, whereas IntegerField and DoubleField accept any
         * ValueSource.
         */
        public StringField(ValueHolder<String> holder, ParseObjectRecord record, String key) {
            super(holder, record, key);
        }

        @Override
        protected String readFromJson(JSONObject json, String key) {
            return readStringFromJson(json, key);
        }

        @Override
        protected String readFromParse(ParseObjectRecord record, String key) {
            return readStringFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            // A non-String value fails here with ClassCastException before it reaches the helper.
            writeField(json, key, (String) value);
        }

        public void writeField(JSONObject json, String key, String value) {
            ParseHelper.putObject(json, key, value);
        }

        protected void writeToParse(ParseObjectRecord record, String key, String source) {
            ParseHelper.putField(record, key, source);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            writeToParse(record, key, (String) source);
        }

        protected String readStringFromJson(JSONObject json, String key) {
            return ParseHelper.getStringFromJson(json, key);
        }

        protected String readStringFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getStringField(record, key);
        }
    }

    /**
     * Simple class hiding serialisation of parse field of signed
     * integer type.
     */
    public static class IntegerField extends SimpleParseField {
        /**
         * Create field holding integer number, 0 by default.
         *
         * @param record
         *            Parse object keeping this field.
         * @param key
         *            The field key/name.
         */
        public IntegerField(ParseObjectRecord record, String key) {
            // With a default of 0, a null from JSON or the record reads back as 0 in the holder.
            this(new ValueHolder<Integer>(0), record, key);
        }

        /**
         * A caller-supplied holder replaces the 0 default with whatever that holder does on null.
         */
        public IntegerField(ValueSource holder, ParseObjectRecord record, String key) {
            super(holder, record, key);
        }

        @Override
        protected Integer readFromJson(JSONObject json, String key) {
            return readIntegerFromJson(json, key);
        }

        @Override
        protected Integer readFromParse(ParseObjectRecord record, String key) {
            return readIntegerFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            // A non-Integer value, such as a Long, fails here with ClassCastException.
            writeField(json, key, (Integer) value);
        }

        public void writeField(JSONObject json, String key, Integer value) {
            ParseHelper.putObject(json, key, value);
        }

        protected void writeToParse(ParseObjectRecord record, String key, Integer source) {
            ParseHelper.putField(record, key, source);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            writeToParse(record, key, (Integer) source);
        }

        protected Integer readIntegerFromJson(JSONObject json, String key) {
            return ParseHelper.getIntFromJson(json, key);
        }

        protected Integer readIntegerFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getIntField(record, key);
        }
    }

    /**
     * Simple class hiding serialisation of parse field of signed
     * long integer type.
     */
    public static class LongField extends SimpleParseField {
        /**
         * Create field holding long number, 0 by default.
         *
         * @param record
         *            Parse object keeping this field.
         * @param key
         *            The field key/name.
         */
        public LongField(ParseObjectRecord record, String key) {
            // There is no holder-taking constructor, so a LongField always defaults to 0L.
            super(new ValueHolder<Long>(0L), record, key);
        }

        @Override
        protected Long readFromJson(JSONObject json, String key) {
            return readLongFromJson(json, key);
        }

        @Override
        protected Long readFromParse(ParseObjectRecord record, String key) {
            return readLongFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            // A non-Long value, such as an Integer, fails here with ClassCastException.
            writeField(json, key, (Long) value);
        }

        public void writeField(JSONObject json, String key, Long value) {
            ParseHelper.putObject(json, key, value);
        }

        protected void writeToParse(ParseObjectRecord record, String key, Long source) {
            ParseHelper.putField(record, key, source);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            writeToParse(record, key, (Long) source);
        }

        protected Long readLongFromJson(JSONObject json, String key) {
            return ParseHelper.getLongFromJson(json, key);
        }

        protected Long readLongFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getLongField(record, key);
        }
    }

    /**
     * Simple class hiding serialisation of parse field of double.
     */
    public static class DoubleField extends SimpleParseField {
        /**
         * Create field holding double, 0.0 by default.
         *
         * @param record
         *            Parse object keeping this field.
         * @param key
         *            The field key/name.
         */
        public DoubleField(ParseObjectRecord record, String key) {
            // The raw holder defaults to 0.0, so a null read yields 0.0.
            this(new ValueHolder(Double.valueOf(0.0)), record, key);
        }

        public DoubleField(ValueSource holder, ParseObjectRecord record, String key) {
            super(holder, record, key);
        }

        @Override
        protected Double readFromJson(JSONObject json, String key) {
            return readDoubleFromJson(json, key);
        }

        @Override
        protected Double readFromParse(ParseObjectRecord record, String key) {
            return readDoubleFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            // A non-Double value fails here with ClassCastException.
            writeField(json, key, (Double) value);
        }

        public void writeField(JSONObject json, String key, Double value) {
            // Doubles go through putDouble, unlike the other simple fields, which use putObject.
            ParseHelper.putDouble(json, key, value);
        }

        protected void writeToParse(ParseObjectRecord record, String key, Double source) {
            ParseHelper.putField(record, key, source);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            writeToParse(record, key, (Double) source);
        }

        protected Double readDoubleFromJson(JSONObject json, String key) {
            return ParseHelper.getDoubleFromJson(json, key);
        }

        protected Double readDoubleFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getDoubleField(record, key);
        }
    }

    /**
     * Field kept as Boolean java type. Using type directly from
     * Java Class library instead of primitive boolean because
     * field is used as generic in @see {@link SimpleParseField}
     * and generic does not support primitive types.
     */
    public static class BooleanField extends SimpleParseField {

        /**
         * Create new field with false as default value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public BooleanField(ParseObjectRecord parseObject, String key) {
            // With a false default, a null read or assignment leaves the field false, never null.
            super(new ValueHolder<Boolean>(false), parseObject, key);
        }

        @Override
        protected Boolean readFromJson(JSONObject json, String key) {
            return readBooleanFromJson(json, key);
        }

        @Override
        protected Boolean readFromParse(ParseObjectRecord record, String key) {
            return readBooleanFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            // A non-Boolean value fails here with ClassCastException.
            writeField(json, key, (Boolean) value);
        }

        public void writeField(JSONObject json, String key, Boolean value) {
            ParseHelper.putObject(json, key, value);
        }

        protected void writeToParse(ParseObjectRecord record, String key, Boolean source) {
            ParseHelper.putField(record, key, source);
        }

        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            writeToParse(record, key, (Boolean) source);
        }

        protected Boolean readBooleanFromJson(JSONObject json, String key) {
            return ParseHelper.getBooleanFromJson(json, key);
        }

        protected Boolean readBooleanFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getBooleanField(record, key);
        }
    }

    /**
     * Field kept as Date java type.
     */
    public static class DateField extends SimpleParseField {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public DateField(ParseObjectRecord parseObject, String key) {
            // With a null default, an absent date stays null.
            super(new ValueHolder<Date>(), parseObject, key);
        }

        @Override
        protected Date readFromJson(JSONObject json, String key) {
            return readDateFromJson(json, key);
        }

        @Override
        protected Date readFromParse(ParseObjectRecord record, String key) {
            return readDateFromParse(record, key);
        }

        @Override
        public void writeField(JSONObject json, String key, Object value) {
            writeField(json, key, (Date) value);
        }

        /**
         * Set value in given JSON object.
         *
         * @param json
         *            JSON object.
         * @param key
         *            The key name used reference field in JSON object.
         * @param value
         *            The new field value.
         */
        public void writeField(JSONObject json, String key, Date value) {
            // Dates are written through putDate and read back through getDateFromJson.
            ParseHelper.putDate(json, key, value);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        @Override
        protected void writeToParse(ParseObjectRecord record, String key, Object source) {
            // This narrows to Date and forwards to the typed write.
            writeToParse(record, key, (Date) source);
        }

        /**
         * Write field value to parse object.
         *
         * @param record
         *            Record to save to.
         * @param key
         *            Key for field.
         * @param source
         *            Source in record.
         */
        protected void writeToParse(ParseObjectRecord record, String key, Date source) {
            ParseHelper.putField(record, key, source);
        }

        protected Date readDateFromJson(JSONObject json, String key) {
            return ParseHelper.getDateFromJson(json, key);
        }

        protected Date readDateFromParse(ParseObjectRecord record, String key) {
            return ParseHelper.getDateField(record, key);
        }
    }

    /**
     * Field kept as Youtube check object.
     */
    public static class YoutubeField extends ParseObjectField<Youtube> {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public YoutubeField(ParseObjectRecord parseObject, String key) {
            // The value starts as null, and the field reads and writes Youtube objects.
            super(Youtube.class, parseObject, key);
        }

    }

    /**
     * Field kept as Composite.
     */
    public static class CompositeField extends ParseObjectField<Composite> {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public CompositeField(ParseObjectRecord parseObject, String key) {
            // The value starts as null, and the field reads and writes Composite objects.
            super(Composite.class, parseObject, key);
        }

    }

    /**
     * Field kept as Target.
     */
    public static class TargetField extends ParseObjectField<Target> {

        /**
         * Create new field with the default target as default value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public TargetField(ParseObjectRecord parseObject, String key) {
            // The holder keeps Target.defaultTarget as its default, so assigning null, or a failed
            // repair, restores that same shared reference.
            super(Target.class, new ValueHolder<Target>(Target.defaultTarget), parseObject, key);
        }

    }

    /**
     * Field kept as Device.
     */
    public static class DeviceField extends ParseObjectField<Device> {

        /**
         * Create new field with null value.
         *
         * @param parseObject
         *            The parse object.
         * @param key
         *            The field key.
         */
        public DeviceField(ParseObjectRecord parseObject, String key) {
            // The value starts as null, and the field reads and writes Device objects.
            super(Device.class, parseObject, key);
        }

    }
}
