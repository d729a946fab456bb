// Stand-in for the Parse Android client's ConfigCallback.
package com.parse;

public interface ConfigCallback {
    void done(ParseConfig config, ParseException e);
}
