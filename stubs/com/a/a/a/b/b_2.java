// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.Action1 under the shortened name com.a.a.a.b.b_2.
package com.a.a.a.b;

public interface b_2<T> extends com.github.oxo42.stateless4j.delegates.Action1<T> {
    void a(T arg);

    default void doIt(T arg) {
        a(arg);
    }
}
