// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.StateConfiguration under the shortened name com.a.a.a.b_2 (wrapped: it is only reached through d_2.c).
package com.a.a.a;

import com.github.oxo42.stateless4j.StateConfiguration;

import com.a.a.a.b.d;
import com.a.a.a.b.f;

public class b_2<S, T> {
    private final StateConfiguration<S, T> config;

    b_2(StateConfiguration<S, T> config) {
        this.config = config;
    }

    public b_2<S, T> a(T trigger, S destination) {
        config.permit(trigger, destination);
        return this;
    }

    public b_2<S, T> a(T trigger, f guard) {
        config.permitReentryIf(trigger, guard);
        return this;
    }

    public b_2<S, T> a(T trigger, d<S> selector) {
        config.permitDynamic(trigger, selector);
        return this;
    }

    public b_2<S, T> a(T trigger, d<S> selector, f guard) {
        config.permitDynamicIf(trigger, selector, guard);
        return this;
    }

    public <A> b_2<S, T> a(com.a.a.a.e.e<A, S, T> trigger, com.a.a.a.b.e<A, S> selector) {
        config.permitDynamic(trigger, selector);
        return this;
    }

    public <A> b_2<S, T> a(com.a.a.a.e.e<A, S, T> trigger, com.a.a.a.b.b_2<A> action, Class<A> argClass) {
        config.onEntryFrom(trigger, action, argClass);
        return this;
    }

    public b_2<S, T> a(com.a.a.a.b.a_2 action) {
        config.onEntry(action);
        return this;
    }

    public b_2<S, T> b(com.a.a.a.b.a_2 action) {
        config.onExit(action);
        return this;
    }

    public b_2<S, T> b(S superstate) {
        config.substateOf(superstate);
        return this;
    }
}
