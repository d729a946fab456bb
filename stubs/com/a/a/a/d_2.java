// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.StateMachineConfig under the shortened name com.a.a.a.d_2.
package com.a.a.a;

import com.github.oxo42.stateless4j.StateMachineConfig;

public class d_2<S, T> extends StateMachineConfig<S, T> {
    public b_2<S, T> c(S state) {
        return new b_2<>(configure(state));
    }
}
