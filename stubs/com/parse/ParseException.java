// Stand-in for the Parse Android client's ParseException: a Parse error code (from the server's {"code","error"}
// answer, or 100 for a connection failure) with its message.
package com.parse;

public class ParseException extends Exception {
    private final int code;

    public ParseException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
