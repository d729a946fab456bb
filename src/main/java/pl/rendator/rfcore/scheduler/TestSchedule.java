/*
 * Describes a repeated measurement plan: a test type run every interval, optionally capped by a
 * count, gated by a minimum travel distance and anchored at a start time that can repeat. Each
 * optional limit pairs a value with an enabled flag, which the Builder sets when the value is
 * given. getNextIterationTime and getNextSchedule derive the next repeat time from startAt and
 * repeatInterval. ScheduledRunnable lets a queued task carry the schedule it was queued for.
 */
package pl.rendator.rfcore.scheduler;

import java.util.Date;

import pl.rendator.rfcore.check.manager.TestType;

public class TestSchedule {

    /**
     * Unset values keep the defaults below; the limit flags start disabled, and the start time is
     * taken when the builder is created.
     */
    public static class Builder {
        private long interval = DEFAULT_TEST_INTERVAL_MS;
        private long maxCount = DEFAULT_TEST_COUNT;
        private boolean maxCountEnabled = false;
        private long minDistance = DEFAULT_TEST_MIN_DISTANCE_M;
        private boolean minDistanceEnabled = false;
        private long startAt = new Date().getTime();
        private boolean startAtEnabled = false;
        private long repeatInterval = 0;
        private boolean repeatEnabled = false;
        private boolean liveEnabled = false;
        private TestType testType = TestType.PING;

        public Builder() {
        }

        /**
         * Copies the source schedule's settings; a null source leaves the defaults in place.
         */
        public Builder(TestSchedule value) {
            if (value == null) return;
            this.interval = value.interval;
            this.maxCount = value.maxCount;
            this.maxCountEnabled = value.maxCountEnabled;
            this.minDistance = value.minDistance;
            this.minDistanceEnabled = value.minDistanceEnabled;
            this.startAt = value.startAt;
            this.startAtEnabled = value.startAtEnabled;
            this.repeatInterval = value.repeatInterval;
            this.repeatEnabled = value.repeatEnabled;
            this.testType = value.testType;
        }

        /**
         * Stored as given; the 15-second floor is applied only by setInterval.
         */
        public Builder interval(int interval) {
            this.interval = interval;
            return this;
        }

        public Builder startAt(long startAt) {
            this.startAt = startAt;
            this.startAtEnabled = true;
            return this;
        }

        public Builder testType(TestType testType) {
            this.testType = testType;
            return this;
        }

        public TestSchedule build() {
            return new TestSchedule(interval, maxCount, maxCountEnabled, minDistance, minDistanceEnabled, startAt, startAtEnabled, repeatInterval, repeatEnabled, testType);
        }

        public Builder maxCount(int maxCount) {
            this.maxCount = maxCount;
            this.maxCountEnabled = true;
            return this;
        }

        public Builder repeatInterval(long repeatInterval) {
            this.repeatInterval = repeatInterval;
            this.repeatEnabled = true;
            return this;
        }

        public Builder minDistance(int minDistance) {
            this.minDistance = minDistance;
            this.minDistanceEnabled = true;
            return this;
        }

    }

    /**
     * The defaults are 5 * 60000 = 300000 ms between tests, at most 100 tests and a minimum
     * distance of 100.
     */
    private static final long DEFAULT_TEST_INTERVAL_MS = 5 * 60000;
    private static final long DEFAULT_TEST_COUNT = 100;
    private static final long DEFAULT_TEST_MIN_DISTANCE_M = 100;

    private static final long MIN_TEST_INTERVAL_MS = 15000; // 15 seconds
    private static final long MIN_TEST_DISTANCE_M = 1; // 1 meter

    private long interval;
    private long maxCount;
    private boolean maxCountEnabled;
    private long minDistance;
    private boolean minDistanceEnabled;
    private long startAt;
    private boolean startAtEnabled;
    private long repeatInterval;
    private boolean repeatEnabled;
    private TestType testType;


    private TestSchedule(long interval, long maxCount, boolean maxCountEnabled, long minDistance, boolean minDistanceEnabled, long startAt, boolean startAtEnabled, long repeatInterval, boolean repeatEnabled, TestType testType) {
        this.interval = interval;
        this.maxCount = maxCount;
        this.maxCountEnabled = maxCountEnabled;
        this.minDistance = minDistance;
        this.minDistanceEnabled = minDistanceEnabled;
        this.startAt = startAt;
        this.startAtEnabled = startAtEnabled;
        this.repeatInterval = repeatInterval;
        this.repeatEnabled = repeatEnabled;
        this.testType = testType;
    }

    /**
     * True when no anchor time is set or the schedule does not repeat; in both cases the next run
     * is now.
     */
    private boolean startNextIterationImmediately() {
        return !isStartAtEnabled() || !hasNextIteration();
    }

    public long getInterval() {
        return interval;
    }

    public long getMaxCount() {
        return maxCount;
    }

    public long getMinDistance() {
        return minDistance;
    }

    /**
     * An anchor that lies ahead is returned as it is; otherwise the time moves to the first repeat
     * strictly after now. Example: startAt 1000, repeatInterval 600 and now 2500 give (2500 -
     * 1000) / 600 = 2 passed repeats, so the result is 1000 + 3 * 600 = 2800. The division cannot
     * hit zero, because startNextIterationImmediately has already returned for a repeatInterval of
     * 0 or less.
     */
    public long getNextIterationTime() {
        long currentTime = new Date().getTime();

        if (startNextIterationImmediately()) {
            return currentTime;
        }

        if (getStartAt() > currentTime) {
            return getStartAt();
        }

        long passedIterations = (currentTime - getStartAt()) / getRepeatInterval();
        return getStartAt() + (passedIterations + 1) * getRepeatInterval();
    }

    /**
     * Returns null for a schedule that does not repeat; otherwise returns a copy with startAt set
     * to the next repeat time and the anchor enabled, and this instance stays unchanged.
     */
    public TestSchedule getNextSchedule() {

        if (!hasNextIteration()) {
            return null;
        }

        TestSchedule next = new TestSchedule.Builder(this).build();
        next.setStartAtEnabled(true);
        next.setStartAt(getNextIterationTime());

        return next;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public long getStartAt() {
        return startAt;
    }

    public TestType getTestType() {
        return testType;
    }

    public boolean hasNextIteration() {
        return isRepeatEnabled() && repeatInterval > 0;
    }

    /**
     * maxCount works as a remaining-runs counter that is lowered through setMaxCount; the loop
     * ends once it reaches zero or below, and never while the cap is disabled.
     */
    public boolean isLoopFinished() {
        return isMaxCountEnabled() && getMaxCount() <= 0;
    }

    public boolean isMaxCountEnabled() {
        return maxCountEnabled;
    }

    public boolean isMinDistanceEnabled() {
        return minDistanceEnabled;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public boolean isStartAtEnabled() {
        return startAtEnabled;
    }

    /**
     * Raises any value below 15000 ms to that floor, so 5000 becomes 15000.
     */
    public void setInterval(long interval) {
        this.interval = Math.max(MIN_TEST_INTERVAL_MS, interval);
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    public void setMaxCountEnabled(boolean maxCountEnabled) {
        this.maxCountEnabled = maxCountEnabled;
    }

    /**
     * Raises any value below 1, such as 0, to 1.
     */
    public void setMinDistance(long minDistance) {
        this.minDistance = Math.max(MIN_TEST_DISTANCE_M, minDistance);
    }

    public void setMinDistanceEnabled(boolean minDistanceEnabled) {
        this.minDistanceEnabled = minDistanceEnabled;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public void setStartAtEnabled(boolean startAtEnabled) {
        this.startAtEnabled = startAtEnabled;
    }

    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    /**
     * Carries the schedule it was queued for; setSchedule returns the previous value, so
     * setSchedule(null) reads and clears it in one call.
     */
    public static abstract class ScheduledRunnable implements Runnable {


        private TestSchedule schedule;

        public TestSchedule getSchedule() {
            return schedule;
        }

        public TestSchedule setSchedule(TestSchedule schedule) {
            TestSchedule previous = this.schedule;
            this.schedule = schedule;
            return previous;
        }
    }
}
