/*
 * Starts work with an input and reports lifecycle events back to a listener, together with that
 * same input; callers can poll its state or cancel it.
 */
package pl.rendator.rfcore.task;

public interface Task<T> {

    <W extends T> boolean start(W input, TaskListener<W> listener);

    boolean isIdle();

    boolean isRunning();

    void cancel();

    interface TaskListener<X> {

        /**
         * Receives each event together with the input passed to start.
         */
        void onEvent(TaskEvent event, X input);

    }

    public enum TaskEvent {
        STARTED, PROGRESS, FINISHED, DONE, CANCEL
    }

}
