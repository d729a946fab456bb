package pl.rendator.rfcore.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rendator.SdkConfig;
import pl.rendator.SdkLog;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.check.manager.TestRunner.TestOrigin;
import pl.rendator.rfcore.snapshot.NetworkState;
import pl.rendator.rfcore.parse.AppUsage;
import pl.rendator.rfcore.parse.BaseParseObject;
import pl.rendator.rfcore.parse.BaseParseReport;
import pl.rendator.rfcore.parse.Device;
import pl.rendator.rfcore.parse.Installation;
import pl.rendator.rfcore.parse.Measurement;
import pl.rendator.rfcore.parse.ParseObjectRecord;
import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.parse.ParseRecordBase.ParseRecordState;
import pl.rendator.rfcore.parse.Report;
import pl.rendator.rfcore.parse.Target;
import pl.rendator.rfcore.parse.check.BaseMultiTest;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.parse.check.BestTarget;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.parse.check.Download;
import pl.rendator.rfcore.parse.check.Latency;
import pl.rendator.rfcore.parse.check.Streaming;
import pl.rendator.rfcore.parse.check.Upload;
import pl.rendator.rfcore.parse.check.WarmUp;
import pl.rendator.rfcore.parse.check.Youtube;
import pl.rendator.rfcore.parse.check.template.DownloadTemplate;
import pl.rendator.rfcore.parse.check.template.LatencyTemplate;
import pl.rendator.rfcore.parse.check.template.UploadTemplate;
import pl.rendator.rfcore.parse.live.Command;
import pl.rendator.rfcore.database.MeasurementStore;

/**
 * Helper class for operations on Parse objects
 */
public class ParseHelper {
    /**
     * Class tag
     */
    public static final String TAG = ParseHelper.class.getSimpleName();

    /**
     * Initialization flag
     */
    private static boolean initialized = false;

    /**
     * Null string
     */
    private static final String nullString = null;

    /**
     * Null file
     */
    private static final File nullFile = null;

    /**
     * Resaves all dirty pinned {@link pl.rendator.rfcore.parse.Device} objects whose resave
     * version is lower than the given one.
     *
     * @param resaveVersion resave version number (can be used as flag)
     * @return resaved devices count, -1 if the store is not available
     */
    public static int updatePinnedDevices(int resaveVersion) {
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            // -1 separates "store not available" from "nothing resaved", which returns 0.
            return -1;
        }
        int resaved = 0;
        List<Long> ids = store.findIdsForKey("Device");
        if (ids == null) {
            return resaved;
        }
        for (Long id : ids) {
            if (!isDatabaseReady(store)) {
                return -1;
            }
            ParseRecordBase pinned = store.findById(id);
            if (pinned == null) {
                SdkLog.logWarning(TAG, "Corrupted (null) pinned object at pinId " + id);
                continue;
            }
            if (!pinned.isDirty()) {
                continue;
            }
            if (pinned instanceof Device) {
                Device device = (Device) pinned;
                // Skips devices already resaved at this version or later. For example, a device
                // marked 3 is skipped for resaveVersion 3 and resaved for 4.
                if (resaveVersion <= device.getResaved()) {
                    continue;
                }
                // Stored before saving so the persisted record carries the new version, and a
                // repeated call with the same number skips it.
                device.setResaved(resaveVersion);
                device.afterSave();
                saveObject(device);
            }
            else {
                SdkLog.logWarning(TAG, "Corrupted (not parse) pinned object " + pinned.getClassName());
            }
            // The count also includes entries that were logged as not being a Device.
            resaved++;
        }
        return resaved;
    }

    /**
     * Returns the current logged in ParseUser
     */
    public static ParseUser currentUser() {
        // Null until initParse has succeeded, so callers must handle null before initialization.
        if (!initialized) {
            return null;
        }
        else {
            return ParseUser.getCurrentUser();
        }
    }

    /**
     * Parse files are not read from json; always returns null.
     *
     * @param object json object
     * @param key    field name
     * @return <code>null</code>
     */
    public static ParseFile getParseFileFromJson(JSONObject object, String key) {
        return null;
    }

    /**
     * Gets a Parse file which is a field of this object.
     *
     * @param obj a ParseObjectRecord object
     * @param key field name
     * @return a {@link ParseFile} stored in the {@link ParseObjectRecord}
     */
    public static ParseFile getParseFile(ParseObjectRecord obj, String key) {
        return obj.getParseFile(key);
    }

    /**
     * Reads a ParseObject reference stored in the json object and casts it to the given class.
     *
     * @param json     json object
     * @param key      key associated with the object
     * @param classRef class name
     * @param <T>      object type
     * @return the value associated with the key, or null if no value is associated with the key.
     */
    public static <T extends ParseObject> T getObjectFromJson(JSONObject json, String key, Class<T> classRef) {
        return castOrNull(getParseObjectFromJson(json, key), classRef);
    }

    /**
     * Gets a ParseObject field and casts it to the given class.
     *
     * @param obj      a ParseObjectRecord object
     * @param key      key associated with the object
     * @param classRef class name
     * @param <T>      object type
     * @return the value associated with the key, or null if no value is associated with the key.
     */
    public static <T extends ParseObject> T getObjectField(ParseObjectRecord obj, String key, Class<T> classRef) {
        return castOrNull(((ParseObject) obj).getParseObject(key), classRef);
    }

    /**
     * Compares two ParseObjects. Returns true if both are the same instance, false if only one of
     * them is null or both have different object ids, null otherwise.
     *
     * @param first  parse object
     * @param second second parse object
     */
    public static Boolean compareParseObjects(ParseObject first, ParseObject second) {
        // Three-way result. Null means "cannot tell": both are non-null and either their ids match
        // or at least one has no id yet, as with an unsaved object. Callers must handle null
        // separately from false; unboxing null into a primitive boolean throws
        // NullPointerException.
        if (first == second) {
            return true;
        }
        else if (first == null || second == null) {
            return false;
        }
        else if (first.getObjectId() != null && second.getObjectId() != null && !equalsSafe(first.getObjectId(), second.getObjectId())) {
            return false;
        }
        return null;
    }

    /**
     * Encodes a reference to a ParseObject (object id, class name and pin id) as a JSONObject.
     *
     * @param obj obj to convert as JSONObject
     * @return a JSONObject, or {@link JSONObject#NULL} if the object is null or neither saved nor pinned
     */
    private static Object encodeParseObject(ParseObject obj) {
        if (obj == null) {
            return JSONObject.NULL;
        }
        String objectId = obj.getObjectId();
        Long pinId = null;
        if (obj instanceof ParseObjectRecord) {
            pinId = ((ParseObjectRecord) obj).getPinId();
        }
        // A reference needs at least a server id or a local pin id; with neither it could not be
        // resolved when read back.
        if (objectId == null && pinId == null) {
            SdkLog.logError(TAG, "Converting ParseObject that was neither saved nor pinned: " + obj.toString());
            return JSONObject.NULL;
        }
        String className = obj.getClassName();
        JSONObject output = new JSONObject();
        // These three key names are the ones getParseObjectFromJson reads back; keep both sides in
        // step. org.json drops a key whose value is null, so an unsaved pinned object has no
        // objectId key, and an unpinned one has no pId key.
        putJsonValue(output, "objectId", objectId);
        putJsonValue(output, "className", className);
        putJsonValue(output, "pId", pinId);
        return output;
    }

    /**
     * @return null if the object is not an instance of that class
     */
    public static <T> T castOrNull(Object obj, Class<T> classRef) {
        // Class.cast returns null for a null argument, so a null result does not tell a missing
        // value apart from one of another class.
        try {
            return classRef.cast(obj);
        }
        catch (ClassCastException ex) {
            return null;
        }
    }

    /**
     * Deserializes a json object field with Gson.
     *
     * @param json     json object
     * @param jsonName key associated with the object
     * @param theType  class type
     * @param <T>      object type
     * @return the value associated with the key, or null if no value is associated with the key.
     */
    public static <T> T parseJsonField(JSONObject json, String jsonName, Type theType) {
        // A missing key, or a value that is not a JSON object (such as an array), returns null
        // without calling Gson.
        JSONObject jsonObject = json.optJSONObject(jsonName);
        if (jsonObject == null) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonObject.toString(), theType);
        }
        catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * Deserializes a json field of a Parse object with Gson.
     *
     * @param record   a ParseObjectRecord object
     * @param jsonName key associated with the object
     * @param theType  class type
     * @param <T>      object type
     * @return the value associated with the key, or null if no value is associated with the key.
     */
    public static <T> T parseObjectField(ParseObjectRecord record, String jsonName, Type theType) {
        JSONObject jsonObject =  record.getJsonObject(jsonName);
        if (jsonObject == null) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonObject.toString(), theType);
        }
        catch (JsonSyntaxException ex) {
            return null;
        }
    }

    public static String joinStrings(List<String> strings) {
        StringBuilder builder = new StringBuilder();
        String separator = "";
        // Elements are joined with "," and no escaping. For example, ["a","b"] gives "a,b", and an
        // element that contains a comma will not split back the same way.
        for (String string : strings) {
            builder.append(separator);
            builder.append(string);
            separator = ",";
        }
        return builder.toString();
    }

    /**
     * JSONObject to Java String conversion, null safe
     */
    public static String jsonToString(JSONObject json) {
        if (json == null) {
            return null;
        }
        else {
            return json.toString();
        }
    }

    public static JSONObject parseJson(String value) {
        try {
            return new JSONObject(value);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates and fills {@link pl.rendator.rfcore.parse.Device} object with data obtained from
     * the device at the time of creation.
     *
     * @param context android application context
     * @param installation installation to link, can be null
     * @param networkState object holding network state, can be null
     * @param withSub whether to store the subscriber id
     * @return created device
     */
    public static Device createDevice(Context context, Installation installation, NetworkState networkState, boolean withSub) {
        Device device = new Device();
        device.setAppName(getAppName(context));
        device.setAppVersion(getAppVersionName(context));
        device.setSdk(Build.VERSION.SDK_INT);
        device.setRelease(Build.VERSION.RELEASE);
        device.setDevice(Build.DEVICE);
        device.setHardware(Build.HARDWARE);
        device.setRadio(getRadioVersion());
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setProduct(Build.PRODUCT);
        device.setSerial(Build.SERIAL);
        // Without a network state, the device id, SIM operator and subscriber id stay unset.
        if (networkState != null) {
            device.setDeviceId((String) networkState.getDeviceId().getValue());
            device.setSimOperator((String) networkState.getSimOperator().getValue());
            // The subscriber id is stored only when the caller asks for it.
            if (withSub) {
                device.setSubscriberId((String) networkState.getSubscriberId().getValue());
            }
        }
        if (installation != null) {
            device.setInstallationId(installation.getInstallationId());
        }
        return device;
    }

    /**
     * Creates {@link Measurement} instance from the session data
     *
     * @param state Instance of the session state
     */
    public static Measurement createMeasurement(RfCore.SessionState state) {
        Measurement measurement = new Measurement();
        // The number passed to fillReport is stored as the record's schema version. Each create
        // method uses its own value (8 for latency, download, upload and composite; 5 for best
        // target; 3 for app usage; 1 for the others).
        fillReport(state, measurement, 1);
        // Preparation time is the moment of creation, not of saving.
        measurement.setPreparedAt(new Date());
        return measurement;
    }

    public static Latency createLatency(RfCore.SessionState state, TestOrigin origin) {
        Latency latency = new Latency();
        fillTest(state, latency, 8, origin);
        return latency;
    }

    public static ParseRecordBase findPinnedObject(Long pinId) {
        if (pinId == null) {
            return null;
        }
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            return null;
        }
        ParseRecordBase pinned = store.findById(pinId);
        if (pinned == null) {
            return null;
        }
        // Null is also returned for records that exist but are not dirty, so null does not mean
        // the id is unknown.
        if (!pinned.isDirty()) {
            return null;
        }
        return pinned;
    }

    /**
     * Finds a pinned object by name and casts it to the given class. Returns null if there is no
     * such object, it is not dirty or it is of another class.
     */
    public static <T extends ParseRecordBase> T getPinnedObject(String pin, Class<T> classRef) {
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            return null;
        }
        ParseRecordBase pinned = store.findByName(pin);
        if (pinned == null) {
            return null;
        }
        // Only dirty records are returned, as in findPinnedObject.
        if (!pinned.isDirty()) {
            return null;
        }
        return castOrNull(pinned, classRef);
    }

    /**
     * Creates a ParseObject of the state's class and restores the state into it.
     */
    public static ParseRecordBase createParseObject(ParseRecordState state) {

        ParseObject parse = ParseObject.create(state.getClassName());
        // Only BaseParseObject can restore a snapshot. Classes that were not registered as such
        // subclasses in initParse give null.
        if (!(parse instanceof BaseParseObject)) {
            return null;
        }

        BaseParseObject result = (BaseParseObject) parse;
        result.restoreSnapshot(state);
        return result;
    }

    /**
     * Stores the parse link for future init usage
     */
    public static void saveParseLink(Context context, String parseLink) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = RfCore.getPreferences(context);
        if (settings == null) {
            return;
        }

        editor = settings.edit();
        editor.putString("parseLink", parseLink);
        // commit writes synchronously. The key must match the one getParseLink reads.
        editor.commit();
    }

    /**
     * Synchronously saves the given file.
     */
    public static void saveFile(ParseFile parseFile) throws ParseException {
        SdkLog.logDebug(TAG, "File save");
        parseFile.save();
    }

    /**
     * Stores a reference to a ParseObject under the given key.
     *
     * @param json json object
     * @param key  key associated with the object
     * @param obj  object to reference
     */
    public static void putParseObject(JSONObject json, String key, ParseObject obj) {
        putJsonValue(json, key, encodeParseObject(obj));
    }

    /**
     * Stores a double under the given key; null, infinite and NaN values are stored as null.
     *
     * @param json json object
     * @param key  key associated with the object
     * @param d    value to store
     */
    public static void putDouble(JSONObject json, String key, Double d) {
        // JSONObject.put rejects NaN and infinite doubles with a JSONException. Mapping them to
        // NULL keeps the key present instead of leaving it out after putJsonValue swallows the
        // error.
        if(d == null || d.isInfinite() || d.isNaN()) {
            putJsonValue(json, key, JSONObject.NULL);
        }
        else {
            putJsonValue(json, key, d);
        }
    }

    /**
     * Stores a value under the given key, null as {@link JSONObject#NULL}.
     *
     * @param json json object
     * @param key  key associated with the object
     * @param obj  object to associate with json object
     */
    public static void putObject(JSONObject json, String key, Object obj) {
        // Null is stored as JSONObject.NULL rather than passed to put, which would remove the key.
        putJsonValue(json, key, obj == null ? JSONObject.NULL : obj);
    }

    /**
     * Serializes a value with Gson and stores it under the given key.
     *
     * @param json json object
     * @param key  key associated with the object
     * @param obj  object to associate with json object
     */
    public static void putGsonObject(JSONObject json, String key, Object obj, Type theType) {
        // Only JSON objects survive this path. A value that Gson writes as an array or a primitive
        // (for example a List becoming "[1,2]") makes the JSONObject constructor throw, and the
        // key is stored as NULL.
        if (obj != null) {
            Gson gson = new Gson();
            String inputsJson = gson.toJson(obj, theType);
            try {
                JSONObject jsonObjectParsed = new JSONObject(inputsJson);
                putJsonValue(json, key, jsonObjectParsed);
                return;
            }
            catch (JSONException ex) {
            }
        }
        putJsonValue(json, key, JSONObject.NULL);
    }

    /**
     * Stores a date as milliseconds under the given key.
     *
     * @param json json object
     * @param key  key associated with the object
     * @param date date to store
     */
    public static void putDate(JSONObject json, String key, Date date) {
        // Stored as epoch milliseconds so getDateFromJson can rebuild the same Date.
        putJsonValue(json, key, date == null ? JSONObject.NULL : date.getTime());
    }

    private static void fillReport(RfCore.SessionState state, BaseParseReport result, int schemaVersion) {
        result.setDevice(state.getDevice());
        result.setUser(state.getCurrentUser());
        result.setVersion(schemaVersion);
    }

    private static void fillTest(RfCore.SessionState state, BaseMultiTest<?, ?> result, int schemaVersion, TestOrigin origin) {
        // The cast makes the call resolve to the BaseParseTest overload. Without it the call would
        // pick this more specific overload again and recurse until the stack overflows.
        fillTest(state, (BaseParseTest) result, schemaVersion, origin);
        result.setCallback(state.getCheckFilter());
    }

    private static void fillTest(RfCore.SessionState state, BaseParseTest result, int schemaVersion, TestOrigin origin) {
        fillReport(state, result, schemaVersion);
        result.setOriginator(origin);
    }

    /**
     * Puts a value into a Parse object field, null as {@link JSONObject#NULL}.
     *
     * @param obj:   instance of {@link ParseObjectRecord}
     * @param key:   key as a string
     * @param value: object to be added
     */
    public static void putField(ParseObjectRecord obj, String key, Object value) {
        // Null is replaced by JSONObject.NULL so the field is set explicitly instead of being left
        // unset.
        obj.setField(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Serializes a value with Gson and puts it into a Parse object field.
     *
     * @param obj:   instance of {@link ParseObjectRecord}
     * @param key:   key as a string
     * @param value: object to be added
     */
    public static void putFieldGson(ParseObjectRecord obj, String key, Object value, Type theType) {
        // As in putGsonObject, anything that Gson does not serialize as a JSON object ends up
        // stored as NULL.
        if (value != null) {
            Gson gson = new Gson();
            String inputsJson = gson.toJson(value, theType);
            try {
                JSONObject jsonObjectParsed = new JSONObject(inputsJson);
                obj.setField(key, jsonObjectParsed);
                return;
            }
            catch (JSONException ex) {
            }
        }
        obj.setField(key, JSONObject.NULL);
    }

    /**
     * Initialize Parse framework.
     *
     * @param context the context object
     */
    public static synchronized boolean initParse(Context context) {
        if (initialized) {
            return true;
        }
        // This may write the single configured server into preferences, so getParseLink below can
        // find a link even on first start.
        if (!hasParseLink(context)) {
            return false;
        }
        String parseLink;
        // All subclasses are registered before Parse.initialize, so objects created later get the
        // registered class.
        ParseInstallation.registerSubclass(pl.rendator.rfcore.parse.Installation.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.Device.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.Measurement.class);
        ParseObject.registerSubclass(Latency.class);
        ParseObject.registerSubclass(Download.class);
        ParseObject.registerSubclass(Upload.class);
        ParseObject.registerSubclass(Composite.class);
        ParseObject.registerSubclass(Report.class);
        ParseObject.registerSubclass(Youtube.class);
        ParseObject.registerSubclass(BestTarget.class);
        ParseObject.registerSubclass(Target.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.Average.class);
        ParseObject.registerSubclass(WarmUp.class);
        ParseObject.registerSubclass(Youtube.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.check.Streaming.class);
        ParseObject.registerSubclass(DownloadTemplate.class);
        ParseObject.registerSubclass(UploadTemplate.class);
        ParseObject.registerSubclass(LatencyTemplate.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.Export.class);
        ParseObject.registerSubclass(Command.class);
        ParseObject.registerSubclass(pl.rendator.rfcore.parse.AppUsage.class);
        parseLink = getParseLink(context);
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(context)
                .applicationId(context.getString(SdkConfig.parseAppId))
                .clientKey(context.getString(SdkConfig.parseClientKey))
                .server(parseLink);
        builder.clientBuilder(new OkHttpClient.Builder());
        Parse.initialize(builder.build());
        ParseUser.enableAutomaticUser();
        Parse.setLogLevel(6);
        Target.initDefaults();
        // Set only after every step has finished, so an exception earlier leaves the flag false
        // and a later call tries again. Together with synchronized, this makes repeated calls
        // return true without initializing twice.
        initialized = true;
        return true;
    }

    /**
     * Check if user is already logged in.
     *
     * @param parseUser a {@link com.parse.ParseUser} object
     */
    public static boolean isUserLoggedIn(ParseUser parseUser) {
        if (parseUser == null) {
            return false;
        }
        if (parseUser.getObjectId() == null) {
            return false;
        }
        // Logged in means the user has a non-empty id, which an object gets once it has been saved
        // on the server.
        return parseUser.getObjectId().length() != 0;
    }

    public static boolean equalsSafe(Object a, Object b) {
        // Two nulls are equal; null never equals a non-null value.
        if (a == null) {
            return b == null;
        }
        else {
            return a.equals(b);
        }
    }

    private static boolean isDatabaseReady(MeasurementStore store) {
        // getDatabase may yield null, so every store access goes through this check.
        return store != null;
    }

    /**
     * Synchronously saves ParseObject with all its children If store object is already saved in
     * parse server, only updates its fields.
     *
     * @return <code>true</code> if object was saved successfully, <code>false</code> otherwise
     */
    public static boolean saveObject(ParseObjectRecord obj) {
        if (obj == null) {
            // Null counts as success because there is nothing to save.
            return true;
        }
        if (!obj.prepareSave(-1)) {
            SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed (preparation)");
            return false;
        }
        try {
            obj.save();
        }
        catch (ParseException ex) {
            SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed (" + ex.getCode() + ")", ex);
            return false;
        }
        catch (Exception ex) {
            SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed with unexpected exception", ex);
            return false;
        }
        // The fields are not read back from the Parse object: a record restored from its pin holds
        // there only the keys it had to save, so the copy pinned again keeps every value.
        if (obj.isPinned()) {
            pinObject((ParseRecordBase) obj);
        }
        return true;
    }

    /**
     * Saves ParseObject in background and waits for the result up to the given timeout in
     * milliseconds (without limit if not positive).
     *
     * @return <code>false</code> if preparation failed, waiting timed out or was interrupted, or
     * the save failed, <code>true</code> otherwise
     */
    public static boolean saveObjectWithTimeout(ParseObjectRecord obj, int timeout) {
        if (obj == null) {
            return true;
        }
        if (!obj.prepareSave(timeout)) {
            SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed (preparation)");
            return false;
        }
        try {
            Task future = obj.saveInBackground();
            // A timeout of zero or less waits for the task without limit.
            if (timeout <= 0) {
                future.waitForCompletion();
            }
            else if (!future.waitForCompletion(timeout, TimeUnit.MILLISECONDS)) {
                SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed with " +
                        "because of timeout");
                return false;

            }
            if (future.isFaulted()) {
                SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed with exception, " +
                        "because: " + AnalyticsHelper.getExceptionMessage(future.getError()));
                return false;
            }
            if (obj.isPinned()) {
                pinObject((ParseRecordBase) obj);
            }
        }
        catch (InterruptedException exception) {
            // An interruption while waiting is reported as a failed save, even though the
            // background task may still finish.
            SdkLog.logWarning(TAG, "Save " + obj.getClassName() + " failed with exception, " +
                    "because: " + AnalyticsHelper.getExceptionMessage(exception));
            return false;
        }
        return true;
    }

    /**
     * Pins the object in the local store
     *
     * @return <code>true</code> if object was pinned successfully, <code>false</code> otherwise
     */
    public static boolean pinObject(ParseRecordBase obj) {
        if (obj == null) {
            return false;
        }
        // Returns false on null input, failed preparation or missing store; only the store decides
        // the result otherwise.
        if (!obj.preparePin()) {
            SdkLog.logWarning(TAG, "Pin " + obj.getClassName() + " failed (preparation)");
            return false;
        }
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            return false;
        }
        return store.save(obj);
    }

    /**
     * Saves all dirty pinned objects with given pin ids
     */
    private static int saveAllPinned(List<Long> ids) {
        int saved = 0;
        if (ids == null) {
            return saved;
        }
        MeasurementStore store = getDatabase();
        for (Long id : ids) {
            if (!isDatabaseReady(store)) {
                // -1 means the store was not available; when ids is null the result is 0.
                return -1;
            }
            ParseRecordBase pinned = store.findById(id);
            if (pinned == null) {
                SdkLog.logWarning(TAG, "Corrupted (null) pinned object at pinId " + id);
                continue;
            }
            if (!pinned.isDirty()) {
                continue;
            }
            if (pinned instanceof ParseObjectRecord) {
                saveObject((ParseObjectRecord) pinned);
            }
            else {
                SdkLog.logWarning(TAG, "Corrupted (not parse) pinned object " +
                        pinned.getClassName());
            }
            // Counts save attempts: objects whose save failed and objects that were only logged
            // are counted too.
            saved++;
        }
        return saved;
    }

    /**
     * Gets a ParseUser field.
     *
     * @param obj a ParseObjectRecord instance
     */
    public static ParseUser getUserField(ParseObjectRecord obj, String key) {
        return obj.getUser(key);
    }

    public static ParseObject getParseObjectFromJson(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL. Any other value must be a
        // JSON object in the shape written by putParseObject.
        if (object.isNull(key)) {
            return null;
        }
        JSONObject value = object.optJSONObject(key);
        String objectId = value.optString("objectId", null);
        String className = value.optString("className", null);
        if (className == null) {
            return null;
        }

        ParseObject result = ParseObject.createWithoutData(className, objectId);
        if (result instanceof ParseObjectRecord) {
            ((BaseParseObject) result).setPinIdValue(value.has("pId") && !value.isNull("pId")
                    ? value.optLong("pId") : null);
        }
        return result;
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // "unknown" is stored when the package cannot be looked up.
            versionName = "unknown";
        }
        return versionName;
    }

    public static List<String> splitString(String value) {
        // The returned list is fixed-size, so add and remove throw. String.split drops trailing
        // empty parts: "a,b," gives [a, b]. A null value throws NullPointerException.
        return Arrays.asList(value.split(","));
    }

    private static MeasurementStore getDatabase() {
        return RfCore.getInstance().getState().getDataStore();
    }

    public static AppUsage createAppUsage(RfCore.SessionState state) {
        AppUsage result = new AppUsage();
        fillReport(state, result, 3);
        return result;
    }

    public static Download createDownload(RfCore.SessionState state, TestOrigin origin) {
        Download result = new Download();
        fillTest(state, result, 8, origin);
        return result;
    }

    private static void putJsonValue(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    public static boolean unpinObject(ParseRecordBase obj) {
        if (obj == null) {
            return false;
        }
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            return false;
        }
        return store.delete(obj);
    }

    /**
     * Counts pinned objects with given pin name
     */
    public static <T extends ParseRecordBase> int countPinned(String pin) {
        SdkLog.logDebug(TAG, "Count for " + pin);
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            // -1 separates "store not available" from a count of zero.
            return -1;
        }
        else {
            return store.countFor(pin);
        }
    }

    private static String getRadioVersion() {
        // Build.getRadioVersion exists from API 14 (Ice Cream Sandwich) on; older releases only
        // have the static Build.RADIO field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return Build.RADIO;
        }
        else {
            return Build.getRadioVersion();
        }
    }

    public static String getAppName(Context context) {
        // Requires the application label to be a string resource. A literal label leaves labelRes
        // at 0, and getString then throws Resources.NotFoundException.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Gets JSON Date field.
     *
     * @param json JSONObject containing Date fields
     * @param key  field name
     */
    public static Date getDateFromJson(JSONObject json, String key) {
        // The value is read as epoch milliseconds, matching what putDate writes.
        return json.isNull(key) ? null : new Date(json.optLong(key));
    }

    /**
     * Gets parse date parse field.
     */
    public static Date getDateField(ParseObjectRecord obj, String key) {
        return obj.getDate(key);
    }

    public static Upload createUpload(RfCore.SessionState state, TestOrigin origin) {
        Upload result = new Upload();
        fillTest(state, result, 8, origin);
        return result;
    }

    /**
     * Saves all dirty pinned objects of the given class and returns their count (-1 if the store
     * is not available)
     */
    public static int countPinnedByClass(String theClass) {
        MeasurementStore store = getDatabase();
        if (!isDatabaseReady(store)) {
            return -1;
        }
        else {
            List<Long> allPinned = store.findIdsByType(theClass);
            // Dirty pinned objects of this class are saved here, not just counted.
            return saveAllPinned(allPinned);
        }
    }

    public static String getStringFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        else {
            // The isNull check has to come first: org.json's optString returns the text "null" for
            // JSONObject.NULL.
            return json.optString(key, nullString);
        }
    }

    /**
     * Gets a String field.
     */
    public static String getStringField(ParseObjectRecord obj, String key) {
        return obj.getString(key);
    }

    public static Composite createComposite(RfCore.SessionState state, TestOrigin origin) {
        Composite result = new Composite();
        fillTest(state, result, 8, origin);
        return result;
    }

    private static boolean hasParseLink(Context context) {
        String parseLink = getParseLink(context);
        if (parseLink != null && parseLink.length() > 0) {
            return true;
        }
        else if (SdkConfig.parseServer != null && SdkConfig.parseServer.length == 1) {
            saveParseLink(context, SdkConfig.parseServer[0]);
            return true;
        }
        else {
            return false;
        }
    }

    public static int getIntFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return 0;
        }
        else {
            // Missing, NULL and stored zero all give 0. optInt also converts numeric strings and
            // truncates doubles, so "5" gives 5 and 3.9 gives 3.
            return json.optInt(key, 0);
        }
    }

    /**
     * Gets an int field.
     */
    public static int getIntField(ParseObjectRecord obj, String key) {
        return obj.getInt(key);
    }

    private static String getParseLink(Context context) {
        SharedPreferences settings;
        settings = RfCore.getPreferences(context);
        if (settings == null) {
            return null;
        }
        else {
            return settings.getString("parseLink", null);
        }
    }

    public static Youtube createYoutube(RfCore.SessionState state, TestOrigin origin) {
        Youtube result = new Youtube();
        fillTest(state, result, 1, origin);
        result.setStreamFactory(state.getCheckTemplate());
        return result;
    }

    public static Streaming createStreaming(RfCore.SessionState state, TestOrigin origin) {
        Streaming result = new Streaming();
        fillTest(state, result, 1, origin);
        // The traffic source and view host come from the session; they must be set before populate.
        result.setTrafficSource(state.getSpeedMeterProvider().getSource());
        result.setViewHost(state.getViewHost());
        return result;
    }

    /**
     * Gets a JSON Boolean.
     *
     * @param json json object
     * @param key  field name
     * @return <code>false</code> if the object is null or the field is missing, the field value otherwise
     */
    public static boolean getBooleanFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return false;
        }
        else {
            // Missing, NULL and stored false all give false; the strings "true" and "false" are
            // converted as well.
            return json.optBoolean(key, false);
        }
    }

    /**
     * Gets a boolean field.
     *
     * @param obj a parse instance
     * @param key field name
     */
    public static boolean getBooleanField(ParseObjectRecord obj, String key) {
        return obj.getBoolean(key);
    }

    /**
     * Gets a JSON Double.
     */
    public static double getDoubleFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return 0;
        }
        else {
            // Missing, NULL and stored zero all give 0; numeric strings are converted.
            return json.optDouble(key, 0);
        }
    }

    /**
     * Gets a double field.
     */
    public static double getDoubleField(ParseObjectRecord obj, String key) {
        return obj.getDouble(key);
    }

    public static BestTarget createBestTarget(RfCore.SessionState state, TestOrigin origin) {
        BestTarget result = new BestTarget();
        fillTest(state, result, 5, origin);
        return result;
    }

    /**
     * Gets a JSON long.
     */
    public static long getLongFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return 0;
        }
        else {
            // Missing, NULL and stored zero all give 0; doubles are truncated toward zero.
            return json.optLong(key, 0);
        }
    }

    /**
     * Gets a long field.
     */
    public static long getLongField(ParseObjectRecord obj, String key) {
        return obj.getLong(key);
    }

    public static WarmUp createWarmUp(RfCore.SessionState state, TestOrigin origin) {
        WarmUp result = new WarmUp();
        fillTest(state, result, 1, origin);
        return result;
    }

    /**
     * Gets a File from a JSON path field.
     */
    public static File getFile(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return nullFile;
        }
        else {
            String value = object.optString(key);
            // An empty path is treated like a missing one. A relative path resolves against the
            // process working directory.
            if (value == null || value.length() == 0) {
                return nullFile;
            }
            else {
                return new File(value);
            }
        }
    }
}
