// Stand-in for the Parse Android client's background cloud call (callFunctionInBackground) under the shortened name com.parse.am.
package com.parse;

import java.util.Map;

import bolts.Task;

public class am {
    public static Task<Map<String, Object>> a(String name, Map<String, ?> params) {
        return Parse.background(() -> ParseCloud.callFunction(name, params));
    }
}
