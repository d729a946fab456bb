// Stand-in for the Parse Android client's ParseObject (com.parse), under its public names: typed fields kept in
// memory (null kept as JSONObject.NULL), subclasses registered by class name, saved and fetched over the Parse REST API.
// isDirty() is n() here, because the SDK's subclasses declare an isDirty() of their own.
package com.parse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import bolts.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseObject {
    private static final Map<String, Class<? extends ParseObject>> subclasses = new HashMap<>();

    static {
        subclasses.put("_User", ParseUser.class);
        subclasses.put("_Installation", ParseInstallation.class);
    }

    private final String className;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new HashSet<>();
    private String objectId;
    private boolean loaded = true;

    protected ParseObject() {
        className = nameOf(getClass());
    }

    ParseObject(String className) {
        this.className = className;
    }

    private static String nameOf(Class<?> type) {
        ParseClassName name = type.getAnnotation(ParseClassName.class);
        return name != null ? name.value()
                : type == ParseUser.class ? "_User" : type == ParseInstallation.class ? "_Installation" : null;
    }

    public static void registerSubclass(Class<? extends ParseObject> type) {
        // A class without @ParseClassName, other than ParseUser and ParseInstallation, is
        // registered under a null name here, while the SDK's registerSubclass throws
        // IllegalArgumentException for such a class.
        subclasses.put(nameOf(type), type);
    }

    public static ParseObject create(String className) {
        Class<? extends ParseObject> type = subclasses.get(className);
        if (type == null) {
            return new ParseObject(className);
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + className, ex);
        }
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = create(className);
        object.objectId = objectId;
        object.loaded = false;
        return object;
    }

    public String getClassName() {
        return className;
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public synchronized void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public synchronized void put(String key, Object value) {
        // Any value type is taken and null is stored, whereas the SDK's put throws
        // IllegalArgumentException for a null value or a type it cannot encode.
        values.put(key, value == null ? JSONObject.NULL : value);
        changed.add(key);
    }

    public void setACL(ParseACL acl) {
        put("ACL", acl);
    }

    public synchronized boolean has(String key) {
        return values.containsKey(key);
    }

    public synchronized Set<String> keySet() {
        return new HashSet<>(values.keySet());
    }

    public synchronized boolean isDirty(String key) {
        return changed.contains(key);
    }

    /** New, changed, or holding a changed object. */
    public synchronized boolean n() {
        if (objectId == null || !changed.isEmpty()) {
            return true;
        }
        for (Object value : values.values()) {
            if (value instanceof ParseObject && ((ParseObject) value).loaded && ((ParseObject) value).n()) {
                return true;
            }
        }
        return false;
    }

    private synchronized <T> T typed(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    private Number number(String key) {
        Number value = typed(key, Number.class);
        return value == null ? Integer.valueOf(0) : value;
    }

    public ParseObject getParseObject(String key) {
        return typed(key, ParseObject.class);
    }

    /** Saves unsaved files and changed objects held in fields, then sends the changed fields. */
    public void save() throws ParseException {
        List<Object> held;
        synchronized (this) {
            held = new ArrayList<>(values.values());
        }
        for (Object value : held) {
            if (value instanceof ParseFile && ((ParseFile) value).getUrl() == null) {
                ((ParseFile) value).save();
            } else if (value instanceof ParseObject && ((ParseObject) value).loaded && ((ParseObject) value).n()) {
                ((ParseObject) value).save();
            }
        }
        Map<String, Object> body = new HashMap<>();
        String id;
        synchronized (this) {
            for (String key : changed) {
                body.put(key, values.get(key));
            }
            id = objectId;
        }
        if (id != null && body.isEmpty()) {
            return;
        }
        JSONObject result = Parse.call(id == null ? "POST" : "PUT", path(id), body);
        synchronized (this) {
            if (objectId == null) {
                objectId = result.optString("objectId", null);
            }
            for (Map.Entry<String, Object> sent : body.entrySet()) {
                if (values.get(sent.getKey()) == sent.getValue()) {
                    changed.remove(sent.getKey());
                }
            }
        }
        if (this == ParseUser.current) {
            persist("currentUser");
        } else if (this == ParseInstallation.current) {
            persist("currentInstallation");
        }
    }

    public Task<Void> saveInBackground() {
        return Parse.background(() -> {
            save();
            return null;
        });
    }

    /** Saved like saveInBackground; a failed save is retried by the caller's next save. */
    public Task<Void> saveEventually() {
        // Nothing is queued or retried here, while the SDK's saveEventually keeps a failed save
        // pending and sends it again once the network is back.
        return saveInBackground();
    }

    String path(String id) {
        String base = "_User".equals(className) ? "users" : "_Installation".equals(className) ? "installations" : "classes/" + className;
        return id == null ? base : base + "/" + id;
    }

    /** Takes the fields of a REST object; locally changed fields are kept. */
    synchronized void merge(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("objectId")) {
                objectId = json.isNull(key) ? null : json.optString(key);
            } else if (!key.equals("__type") && !key.equals("className") && !key.equals("createdAt")
                    && !key.equals("updatedAt") && !changed.contains(key)) {
                values.put(key, decode(json.opt(key), false));
            }
        }
        loaded = true;
    }

    synchronized void persist(String key) {
        Map<String, Object> json = new HashMap<>(values);
        json.put("__type", "Object");
        json.put("className", className);
        json.put("objectId", objectId);
        Parse.store(key, json);
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Value as sent in a REST body: Dates, files and objects (as pointers) in their __type forms. */
    static Object encode(Object value) throws JSONException {
        if (value instanceof Date) {
            return new JSONObject().put("__type", "Date").put("iso", isoFormat().format((Date) value));
        } else if (value instanceof ParseFile) {
            ParseFile file = (ParseFile) value;
            return new JSONObject().put("__type", "File").put("name", file.name).put("url", file.getUrl());
        } else if (value instanceof ParseObject) {
            ParseObject object = (ParseObject) value;
            return new JSONObject().put("__type", "Pointer").put("className", object.className).put("objectId", object.getObjectId());
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return json;
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(encode(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Value from a REST answer. Object fields keep JSON objects, arrays and NULL as they are; cloud results
     * (plain) become maps, lists and null.
     */
    static Object decode(Object value, boolean plain) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!plain) {
                return array;
            }
            List<Object> list = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                list.add(decode(array.opt(n), true));
            }
            return list;
        } else if (!(value instanceof JSONObject)) {
            return plain && value == JSONObject.NULL ? null : value;
        }
        JSONObject json = (JSONObject) value;
        switch (json.optString("__type")) {
            case "Date":
                try {
                    return isoFormat().parse(json.optString("iso"));
                } catch (java.text.ParseException ex) {
                    return null;
                }
            case "File":
                return new ParseFile(json.optString("name"), json.optString("url", null));
            case "Pointer":
                return createWithoutData(json.optString("className"), json.optString("objectId"));
            case "Object":
                ParseObject object = create(json.optString("className"));
                object.merge(json);
                return object;
            default:
                if (!plain) {
                    return json;
                }
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, decode(json.opt(key), true));
                }
                return map;
        }
    }

    // The SDK calls the following by the names its ParseObjectRecord interface declares.

    public String getString(String key) {
        return typed(key, String.class);
    }

    public JSONObject getJsonObject(String key) {
        return typed(key, JSONObject.class);
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(typed(key, Boolean.class));
    }

    public Date getDate(String key) {
        return typed(key, Date.class);
    }

    public ParseUser getUser(String key) {
        return typed(key, ParseUser.class);
    }

    public ParseFile getParseFile(String key) {
        return typed(key, ParseFile.class);
    }

    public ParseFile getFile(String key) {
        return typed(key, ParseFile.class);
    }

    public boolean hasValue(String key) {
        return has(key);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setField(String key, Object value) {
        put(key, value);
    }
}
