// Adapts gson 2.8.9 com.google.gson.Gson under the shortened name com.b.a.e (Gson is final, so it is wrapped).
package com.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class e {
    private final Gson gson = new Gson();

    public String a(Object src, Type type) {
        return gson.toJson(src, type);
    }

    public <T> T a(String json, Class<T> classOfT) throws r {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException ex) {
            throw new r(ex);
        }
    }

    public <T> T a(String json, Type type) throws r {
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            throw new r(ex);
        }
    }
}
