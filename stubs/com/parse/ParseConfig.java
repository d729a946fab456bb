// Stand-in for the Parse Android client's ParseConfig: the parameters fetched with GET /config, kept in the app's preferences.
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import bolts.Task;

public class ParseConfig {
    static volatile ParseConfig current;
    private final JSONObject params;

    ParseConfig(JSONObject params) {
        this.params = params;
    }

    public static ParseConfig getCurrentConfig() {
        ParseConfig config = current;
        return config != null ? config : new ParseConfig(new JSONObject());
    }

    public static void getInBackground(final ConfigCallback callback) {
        // The callback runs on the background executor here; the SDK's getInBackground delivers it
        // on the main thread.
        Task.BACKGROUND_EXECUTOR.execute(() -> {
            ParseConfig config;
            try {
                JSONObject params = Parse.call("GET", "config", null).optJSONObject("params");
                config = new ParseConfig(params != null ? params : new JSONObject());
            } catch (ParseException ex) {
                callback.done(null, ex);
                return;
            }
            current = config;
            Parse.store("currentConfig", config.params);
            callback.done(config, null);
        });
    }

    public String getString(String key) {
        Object value = params.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = params.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        JSONArray value = params.optJSONArray(key);
        return value != null ? value : defaultValue;
    }
}
