// Stand-in for the Parse Android client's shortened exception type com.parse.be, the supertype of ParseException.
package com.parse;

public class be extends Exception {
    be(String message, Throwable cause) {
        super(message, cause);
    }
}
