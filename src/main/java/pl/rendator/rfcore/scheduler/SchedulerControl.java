/*
 * Lets callers start a test schedule, query whether it runs and which schedule applies, and stop
 * it.
 */
package pl.rendator.rfcore.scheduler;

public interface SchedulerControl {

    public void start(TestSchedule testSchedule);

    public boolean isStarted();

    public TestSchedule getCurrentSchedule();

    public void stop();
}
