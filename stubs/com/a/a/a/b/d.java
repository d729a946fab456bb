// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.delegates.Func under the shortened name com.a.a.a.b.d.
package com.a.a.a.b;

public interface d<R> extends com.github.oxo42.stateless4j.delegates.Func<R> {
    R a();

    default R call() {
        return a();
    }
}
