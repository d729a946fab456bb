// Stand-in for the Parse Android client's entry point (com.parse.Parse): keeps the configuration, talks to the
// Parse server at the configured URL over its REST API (JSON over HTTP) and keeps the current user, installation
// and config in the app's preferences.
package com.parse;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import bolts.Task;
import bolts.TaskCompletionSource;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Parse {
    private static final String TAG = "Parse";
    private static Configuration.Builder configuration;
    private static OkHttpClient client;
    private static int logLevel = Integer.MAX_VALUE;

    /** Objects taken as current before this are dropped, so the ones kept in preferences are used. */
    public static void initialize(Configuration configuration) {
        OkHttpClient.Builder builder = configuration.builder.clientBuilder != null
                ? configuration.builder.clientBuilder : new OkHttpClient.Builder();
        try {
            com.parse.b.a_2.b(builder);
        } catch (GeneralSecurityException | IOException ex) {
            log("Extra certificate not used", ex);
        }
        client = builder.build();
        Parse.configuration = configuration.builder;
        ParseUser.current = null;
        ParseInstallation.current = null;
        JSONObject config = load("currentConfig");
        ParseConfig.current = config == null ? null : new ParseConfig(config);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static void log(String message, Exception ex) {
        if (logLevel <= Log.ERROR) {
            Log.e(TAG, message, ex);
        }
    }

    /** One REST request; the body is a byte[] (file content) or a value to send as JSON. */
    static JSONObject call(String method, String path, Object body) throws ParseException {
        Configuration.Builder config = configuration;
        if (config == null) {
            throw new ParseException(109, "Parse is not initialized", null);
        }
        try {
            RequestBody content = body == null ? null : body instanceof byte[]
                    ? RequestBody.create(MediaType.parse("application/octet-stream"), (byte[]) body)
                    : RequestBody.create(MediaType.parse("application/json"), ParseObject.encode(body).toString());
            // Only the application id and client key go out as headers here; the Parse client also
            // sends the current user's session token, the installation id and its own version.
            Request request = new Request.Builder().url(config.server + path)
                    .header("X-Parse-Application-Id", config.applicationId)
                    .header("X-Parse-Client-Key", config.clientKey)
                    .method(method, content).build();
            // Each request is tried once here; the Parse client retries a failed connection a few
            // times before failing with code 100.
            try (Response response = client.newCall(request).execute()) {
                String text = response.body().string();
                JSONObject result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (!response.isSuccessful()) {
                    throw new ParseException(result.optInt("code", -1), result.optString("error", response.message()), null);
                }
                return result;
            }
        } catch (IOException ex) {
            ParseException error = new ParseException(100, method + " " + path + ": " + ex.getMessage(), ex);
            log(error.getMessage(), error);
            throw error;
        } catch (JSONException ex) {
            ParseException error = new ParseException(107, method + " " + path + ": " + ex.getMessage(), ex);
            log(error.getMessage(), error);
            throw error;
        }
    }

    static <T> Task<T> background(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Task.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception ex) {
                source.setError(ex);
            }
        });
        return source.getTask();
    }

    static JSONObject load(String key) {
        Configuration.Builder config = configuration;
        String text = config == null ? null : config.context.getSharedPreferences("com.parse", Context.MODE_PRIVATE).getString(key, null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException ex) {
            return null;
        }
    }

    static void store(String key, Object value) {
        Configuration.Builder config = configuration;
        if (config == null) {
            return;
        }
        try {
            // These values are kept in SharedPreferences here; the Parse client keeps its current
            // objects in its own files on disk.
            config.context.getSharedPreferences("com.parse", Context.MODE_PRIVATE).edit()
                    .putString(key, ParseObject.encode(value).toString()).apply();
        } catch (JSONException ex) {
            log("Cannot keep " + key, ex);
        }
    }

    static ParseObject restore(String key) {
        JSONObject json = load(key);
        return json == null ? null : (ParseObject) ParseObject.decode(json, false);
    }

    public static class Configuration {
        private final Builder builder;

        private Configuration(Builder builder) {
            this.builder = builder;
        }

        public static class Builder {
            private final Context context;
            private String applicationId;
            private String clientKey;
            private String server;
            private OkHttpClient.Builder clientBuilder;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server.endsWith("/") ? server : server + "/";
                return this;
            }

            public Builder clientBuilder(OkHttpClient.Builder clientBuilder) {
                this.clientBuilder = clientBuilder;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
