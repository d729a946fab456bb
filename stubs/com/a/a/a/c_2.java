// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.StateMachine under the shortened name com.a.a.a.c_2, feeding each fired trigger to the c.a_2 log hook.
package com.a.a.a;

import com.github.oxo42.stateless4j.StateMachine;

public class c_2<S, T> extends StateMachine<S, T> {
    private com.a.a.a.c.a_2 logger;

    public c_2(S initialState, d_2<S, T> config) {
        super(initialState, config);
    }

    public c_2(S initialState, com.a.a.a.b.d<S> stateAccessor, com.a.a.a.b.b_2<S> stateMutator, d_2<S, T> config) {
        super(initialState, stateAccessor, stateMutator, config);
    }

    @Override
    protected void publicFire(T trigger, Object... args) {
        if (logger != null) {
            logger.a("StateMachine", "Firing " + trigger);
        }
        super.publicFire(trigger, args);
    }

    public void a(T trigger) {
        fire(trigger);
    }

    public <A> void a(com.a.a.a.e.e<A, S, T> trigger, A arg) {
        fire(trigger, arg);
    }

    public void a(com.a.a.a.b.c_2<S, T> action) {
        onUnhandledTrigger(action);
    }

    public void a(com.a.a.a.c.a_2 logger) {
        this.logger = logger;
    }

    public S a() {
        return getState();
    }

    public boolean b(S state) {
        return isInState(state);
    }
}
