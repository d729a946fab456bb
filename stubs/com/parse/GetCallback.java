// Stand-in for the Parse Android client's GetCallback.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
