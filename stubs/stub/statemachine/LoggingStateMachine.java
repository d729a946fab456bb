// A stateless4j 2.5.0 StateMachine that also hands "Firing <trigger>" to a StateMachineLogger, a hook 2.5.0 lacks.
package stub.statemachine;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Func;

public class LoggingStateMachine<S, T> extends StateMachine<S, T> {
    private StateMachineLogger logger;

    public LoggingStateMachine(S initialState, StateMachineConfig<S, T> config) {
        super(initialState, config);
    }

    public LoggingStateMachine(S initialState, Func<S> stateAccessor, Action1<S> stateMutator, StateMachineConfig<S, T> config) {
        super(initialState, stateAccessor, stateMutator, config);
    }

    @Override
    protected void publicFire(T trigger, Object... args) {
        if (logger != null) {
            logger.log("StateMachine", "Firing " + trigger);
        }
        super.publicFire(trigger, args);
    }

    public void setLogger(StateMachineLogger logger) {
        this.logger = logger;
    }
}
