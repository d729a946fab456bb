// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.Action2 under the shortened name com.a.a.a.b.c_2.
package com.a.a.a.b;

public interface c_2<T1, T2> extends com.github.oxo42.stateless4j.delegates.Action2<T1, T2> {
    void a(T1 arg1, T2 arg2);

    default void doIt(T1 arg1, T2 arg2) {
        a(arg1, arg2);
    }
}
