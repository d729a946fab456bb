// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.Action under the shortened name com.a.a.a.b.a_2.
package com.a.a.a.b;

public interface a_2 extends com.github.oxo42.stateless4j.delegates.Action {
    void a();

    default void doIt() {
        a();
    }
}
