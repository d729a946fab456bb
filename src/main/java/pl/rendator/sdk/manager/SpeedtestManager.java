/*
 * Drives single speed tests and a repeating test loop through the RfCore session. The setters only
 * edit a locally held TestSchedule, and startTestLoop hands the scheduler a schedule built from
 * it. While a loop runs, the getters read the scheduler's current schedule instead, so edits made
 * mid-loop show up only after the loop stops. Calls that touch the session first require isReady.
 */
package pl.rendator.sdk.manager;

import android.content.Intent;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.RfCore.SessionState;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.scheduler.SchedulerControl;
import pl.rendator.rfcore.scheduler.TestSchedule;
import pl.rendator.rfcore.service.ServiceBinder;
import pl.rendator.sdk.ISpeedtestManager;
import pl.rendator.sdk.TestType;

public class SpeedtestManager implements ISpeedtestManager {

    private ServiceBinder serviceBinder;

    /**
     * Holds the local loop settings. It starts with the Builder defaults and is changed only by
     * the setters.
     */
    private TestSchedule schedule;

    public SpeedtestManager(ServiceBinder serviceBinder) {
        this.serviceBinder = serviceBinder;
        this.schedule = new TestSchedule.Builder().build();
    }

    /**
     * The shared binder must be bound and the session context initialized. If either check fails,
     * run, startTestLoop, isRunning and isTestLoopStarted return false and stopTestLoop does
     * nothing.
     */
    private boolean isReady() {
        return serviceBinder.isBound() && getSession().isContextInitialized();
    }

    private SchedulerControl getScheduler() {
        return getSession().getScheduler();
    }

    // Uses the running loop's schedule if there is one, else the locally configured one.
    private TestSchedule getActiveSchedule() {
        if (isTestLoopStarted()) {
            TestSchedule activeSchedule = getScheduler().getCurrentSchedule();
            if (activeSchedule != null) {
                return activeSchedule;
            }
        }
        return this.schedule;
    }

    public SessionState getSession() {
        return RfCore.getInstance().getState();
    }

    @Override
    public long getTestLoopCount() {
        return getActiveSchedule().getMaxCount();
    }

    @Override
    public long getTestLoopInterval() {
        return getActiveSchedule().getInterval();
    }

    @Override
    public long getTestLoopMinDistance() {
        return getActiveSchedule().getMinDistance();
    }

    @Override
    public TestType getTestType(Intent intent) {

        if (intent == null) {
            return TestType.UNKNOWN;
        }

        // The extra must be a BaseParseTest.TestType. A missing extra gives null, which maps to
        // UNKNOWN.
        BaseParseTest.TestType testType = (BaseParseTest.TestType) intent.getSerializableExtra("testType");

        if (testType == null) {
            return TestType.UNKNOWN;
        }

        switch (testType) {
            case DOWNLOAD:
                return TestType.DOWNLOAD;

            case UPLOAD:
                return TestType.UPLOAD;

            case LATENCY:
                return TestType.LATENCY;

            // Both preparatory stages map to the single PREPARE value, so callers cannot tell them
            // apart.
            case WARM_UP:
            case BEST_TARGET:
                return TestType.PREPARE;

            case COMPOSITE:
                return TestType.COMPOSITE;

            default:
                return TestType.UNKNOWN;
        }
    }

    @Override
    public boolean isPingOnly() {
        // Any type other than PING, including FULL, reads as false.
        return getActiveSchedule().getTestType() == pl.rendator.rfcore.check.manager.TestType.PING;
    }

    @Override
    public boolean isRunning() {
        if (!isReady()) {
            return false;
        }

        return getSession().getCheckFilter().isRunning();
    }

    @Override
    public boolean isTestLoopCountEnabled() {
        return getActiveSchedule().isMaxCountEnabled();
    }

    @Override
    public boolean isTestLoopMinDistanceEnabled() {
        return getActiveSchedule().isMinDistanceEnabled();
    }

    @Override
    public boolean isTestLoopStarted() {
        if (!isReady()) {
            return false;
        }

        return getScheduler().isStarted();
    }

    @Override
    public boolean run() {
        if (!isReady()) {
            return false;
        }

        SessionState session = getSession();

        // Only one test runs at a time: a busy filter makes run return false instead of queueing
        // the test.
        if (!session.getCheckFilter().isIdle()) {
            return false;
        }

        // Each call builds a fresh basic composite tagged with USER origin, and start receives
        // null as its second argument.
        Composite composite = session.getCheckTemplate().createBasicComposite(TestRunner.TestOrigin.USER);

        if (session.getCheckFilter().start(composite, null)) {
            return true;
        }

        return false;
    }

    /**
     * Like the other setters, this edits only the local schedule. A running loop keeps its
     * settings until stopTestLoop and then startTestLoop.
     */
    @Override
    public void setPingOnly(boolean pingOnly) {
        schedule.setTestType(pingOnly ? pl.rendator.rfcore.check.manager.TestType.PING : pl.rendator.rfcore.check.manager.TestType.FULL);
    }

    @Override
    public void setTestLoopCount(int count) {
        schedule.setMaxCount(count);
    }

    @Override
    public void setTestLoopCountEnabled(boolean enabled) {
        schedule.setMaxCountEnabled(enabled);
    }

    /**
     * For example, setTestLoopInterval(30) stores 30000, and getTestLoopInterval then returns
     * 30000. The long multiply keeps Integer.MAX_VALUE from overflowing.
     */
    @Override
    public void setTestLoopInterval(int seconds) {
        // The value is in seconds, the schedule's in ms. No range check happens here.
        schedule.setInterval(seconds * 1000L);
    }

    @Override
    public void setTestLoopMinDistance(int meters) {
        schedule.setMinDistance(meters);
    }

    @Override
    public void setTestLoopMinDistanceEnabled(boolean enabled) {
        schedule.setMinDistanceEnabled(enabled);
    }

    @Override
    public boolean startTestLoop() {
        if (!isReady()) {
            return false;
        }

        SchedulerControl controller = getScheduler();

        // An already started loop is left unchanged, so it must be stopped first before new
        // settings can apply.
        if (controller.isStarted()) {
            return false;
        }

        // The scheduler receives a schedule built by a Builder seeded with the local schedule, not
        // the local field itself.
        controller.start(new TestSchedule.Builder(this.schedule).build());
        return true;
    }

    @Override
    public void stopTestLoop() {
        // isTestLoopStarted also checks readiness, so with the service unbound this returns
        // without stopping anything.
        if (!isTestLoopStarted()) {
            return;
        }

        getScheduler().stop();
    }
}
