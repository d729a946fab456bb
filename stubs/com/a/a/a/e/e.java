// Adapts stateless4j 2.5.0 com.github.oxo42.stateless4j.triggers.TriggerWithParameters1 under the shortened name com.a.a.a.e.e.
package com.a.a.a.e;

public class e<TArg0, S, T> extends com.github.oxo42.stateless4j.triggers.TriggerWithParameters1<TArg0, S, T> {
    public e(T trigger, Class<TArg0> argClass) {
        super(trigger, argClass);
    }
}
