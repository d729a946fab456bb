// Stand-in for the Parse Android client's GetCallback under the shortened name com.parse.j.
package com.parse;

public interface j<T extends ParseObject> {
    void done(T object, ParseException e);
}
