// Adapts gson 2.8.9 com.google.gson.JsonSyntaxException under the shortened name com.b.a.r (that class is final, so r carries its cause).
package com.b.a;

import com.google.gson.JsonParseException;

public class r extends JsonParseException {
    r(Throwable cause) {
        super(cause);
    }
}
