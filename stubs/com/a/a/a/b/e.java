// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.Func2 under the shortened name com.a.a.a.b.e.
package com.a.a.a.b;

public interface e<T1, R> extends com.github.oxo42.stateless4j.delegates.Func2<T1, R> {
    R a(T1 arg);

    default R call(T1 arg) {
        return a(arg);
    }
}
