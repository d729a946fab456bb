/*
 * Declares control of single speed tests and a repeating test loop, along with string constants
 * that name scheduler and test notifications. Count and distance limits each have a value and a
 * separate enabled flag, and getTestType maps an Intent to the SDK's TestType.
 */
package pl.rendator.sdk;

import android.content.Intent;

public interface ISpeedtestManager {

    String NOTIFICATION_SCHEDULER_STARTED = "pl.rendator.sdk.scheduler.START";
    String NOTIFICATION_SCHEDULER_STOPPED = "pl.rendator.sdk.scheduler.STOP";
    String NOTIFICATION_SCHEDULER_UPDATED = "pl.rendator.sdk.scheduler.UPDATED";

    String NOTIFICATION_TESTS_DONE = "pl.rendator.sdk.tests.DONE";

    String NOTIFICATION_TEST_END = "pl.rendator.sdk.test.END";
    String NOTIFICATION_TEST_PROGRESS = "pl.rendator.sdk.test.PROGRESS";
    String NOTIFICATION_TEST_START = "pl.rendator.sdk.test.START";

    long getTestLoopCount();
    long getTestLoopInterval();
    long getTestLoopMinDistance();
    TestType getTestType(Intent intent);
    boolean isPingOnly();
    boolean isRunning();
    boolean isTestLoopCountEnabled();
    boolean isTestLoopMinDistanceEnabled();
    boolean isTestLoopStarted();

    boolean run();

    void setPingOnly(boolean value);
    void setTestLoopCount(int count);
    void setTestLoopCountEnabled(boolean value);
    /**
     * This takes seconds, but SpeedtestManager's getTestLoopInterval returns milliseconds.
     */
    void setTestLoopInterval(int seconds);
    void setTestLoopMinDistance(int meters);
    void setTestLoopMinDistanceEnabled(boolean value);
    boolean startTestLoop();
    void stopTestLoop();
}
