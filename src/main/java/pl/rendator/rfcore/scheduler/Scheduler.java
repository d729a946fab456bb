/*
 * Contract for running Runnable tasks at a given time or after a delay, and for cancelling them.
 */
package pl.rendator.rfcore.scheduler;

public interface Scheduler {
    public void scheduleAt(long runAt, long minimalDelayMillis, Runnable task);

    public void scheduleAt(long runAt, Runnable task);

    public void cancel(Runnable task);

    public void scheduleAfter(long millis, Runnable task);
}
