// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.FuncBoolean under the shortened name com.a.a.a.b.f.
package com.a.a.a.b;

public interface f extends com.github.oxo42.stateless4j.delegates.FuncBoolean {
    boolean a();

    default boolean call() {
        return a();
    }
}
