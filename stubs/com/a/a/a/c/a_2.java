// Log hook (tag, message) of the stateless4j 2.5.0 adapter com.a.a.a.c_2, under the shortened name com.a.a.a.c.a_2; 2.5.0 itself logs through slf4j.
package com.a.a.a.c;

public interface a_2 {
    void a(String tag, String message);
}
