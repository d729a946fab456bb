// The (tag, message) log hook of LoggingStateMachine; stateless4j 2.5.0 itself has none and logs fired triggers only through slf4j.
package stub.statemachine;

public interface StateMachineLogger {
    void log(String tag, String message);
}
