// Stand-in for the Parse Android client's ParseCloud: runs a cloud function with POST /functions/<name>, at once or
// in the background; objects in the result become registered subclasses, JSON objects maps and arrays lists.
package com.parse;

import java.util.Map;

import bolts.Task;

public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        return (T) ParseObject.decode(Parse.call("POST", "functions/" + name, params).opt("result"), true);
    }

    public static <T> Task<T> callFunctionInBackground(String name, Map<String, ?> params) {
        return Parse.background(() -> ParseCloud.<T>callFunction(name, params));
    }
}
