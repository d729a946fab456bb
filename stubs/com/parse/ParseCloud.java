// Stand-in for the Parse Android client's ParseCloud: runs a cloud function with POST /functions/<name>; objects in
// the result become registered subclasses, JSON objects maps and arrays lists.
package com.parse;

import java.util.Map;

public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        return (T) ParseObject.decode(Parse.call("POST", "functions/" + name, params).opt("result"), true);
    }
}
