/*
 * Drives looped tests through a hierarchical state machine. start moves it from INITIALIZED into
 * substates of STARTED, where timers, optional location checks and test runs alternate until the
 * count runs out or STOP arrives. Timed work uses three ScheduledRunnable instances on a
 * main-looper HandlerScheduler, and every trigger is posted through that scheduler rather than
 * fired directly. The shared fields currentSchedule, runningSchedule and baseSchedule tell the
 * machine which schedule is pending, running or was first given. init must come before start, stop
 * or restore, because it creates the scheduler, preferences and broadcast manager they use.
 */
package pl.rendator.rfcore.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.location.LocationTracker;

import stub.statemachine.LoggingStateMachine;
import stub.statemachine.StateMachineLogger;

public class TestScheduler implements SchedulerControl {


    public static final String TAG = TestScheduler.class.getSimpleName();

    /**
     * The machine stays in NEW until init and is idle in INITIALIZED. The last three states are
     * substates of STARTED, so entering one from outside runs STARTED's entry action, and leaving
     * for INITIALIZED runs its exit action.
     */
    private enum State {
        NEW,
        INITIALIZED,
        STARTED,
        WAITING_FOR_TIMER,
        WAITING_FOR_LOCATION,
        RUNNING,
    }

    private enum Trigger {
        INIT,
        START,
        TIMER,
        LOCATION,
        DONE,
        STOP,
        TIMEOUT,

    }

    /**
     * Location taken at the last test run; null means no run has happened yet, which lets the
     * first run skip the distance check.
     */
    private LocationSnapshot lastLocation;
    private Scheduler scheduler;
    private LocalBroadcastManager localBroadcastManager;
    private SharedPreferences prefs;
    private BroadcastReceiver locationReceiver;

    /**
     * START, DONE and TIMEOUT carry the TestSchedule they apply to as a parameter.
     */
    private TriggerWithParameters1<TestSchedule, State, Trigger> startTrigger = new TriggerWithParameters1<>(Trigger.START, TestSchedule.class);
    private TriggerWithParameters1<TestSchedule, State, Trigger> doneTrigger = new TriggerWithParameters1<>(Trigger.DONE, TestSchedule.class);
    private TriggerWithParameters1<TestSchedule, State, Trigger> timeoutTrigger = new TriggerWithParameters1<>(Trigger.TIMEOUT, TestSchedule.class);
    private LoggingStateMachine<State, Trigger> stateMachine;

    private LocationTracker locationProvider;
    private TestRunner testManager;
    private TestSchedule currentSchedule;
    private TestSchedule runningSchedule;
    private TestSchedule baseSchedule;


    /**
     * Target state for TIMER: once a previous run has stored a location and the schedule has a
     * distance limit, the machine waits for movement; otherwise it runs the test at once.
     */
    private Func<State> runningStateProvider = new Func() {
        public State computeState() {
            if (lastLocation != null && currentSchedule.isMinDistanceEnabled()) {
                return State.WAITING_FOR_LOCATION;
            }

            return State.RUNNING;
        }

        @Override
        public Object call() {
            return computeState();
        }

    };

    /**
     * Guard for TIMER; without a pending schedule the trigger is refused and logged as unhandled.
     */
    private FuncBoolean hasCurrentSchedule = new FuncBoolean() {
        @Override
        public boolean call() {
            return currentSchedule != null;
        }
    };

    /**
     * 10 * 60 * 1000 = 600000 ms, the longest a test may run before TIMEOUT.
     */
    private int timeoutMs = 10 * 60 * 1000;
    private TestSchedule.ScheduledRunnable timeoutRunnable = new TestSchedule.ScheduledRunnable() {

        @Override
        public void run() {
            SdkLog.logDebug(TAG, "Fire timeout runnable");
            fireEvent(timeoutTrigger, setSchedule(null));
        }
    };

    /**
     * Interval timer within one iteration. It takes its schedule out, and drops the tick if a
     * schedule is already pending or running; otherwise the schedule becomes current and TIMER is
     * posted.
     */
    private volatile TestSchedule.ScheduledRunnable timerRunnable = new TestSchedule.ScheduledRunnable() {
        @Override
        public void run() {
            SdkLog.logDebug(TAG, "Fire test runnable");
            TestSchedule schedule = setSchedule(null);
            if (currentSchedule != null) {
                return;
            }
            currentSchedule = schedule;
            fire(Trigger.TIMER);
        }
    };

    /**
     * Fires at the start of each iteration. It makes its schedule current, queues the following
     * repeat from a copy that still holds the full count, because no test of this iteration has
     * lowered it yet, and posts TIMER.
     */
    private volatile TestSchedule.ScheduledRunnable nextIterationRunnable = new TestSchedule.ScheduledRunnable() {

        @Override
        public void run() {
            SdkLog.logDebug(TAG, "Fire next test runnable");
            TestSchedule schedule = setSchedule(null);
            currentSchedule = schedule;
            if (schedule.hasNextIteration()) {
                scheduleNextIteration(schedule.getNextSchedule());
            }
            fire(Trigger.TIMER);
        }
    };


    public TestScheduler(TestRunner testManager, LocationTracker locationTracker) {
        this.testManager = testManager;
        this.locationProvider = locationTracker;
        this.stateMachine = createStateMachine();
    }

    /**
     * Ends one run for DONE or TIMEOUT. It stops the pending timers and lowers a capped count;
     * maxCount 3 becomes 2, then 1, then 0 after the third run, which finishes the loop. A
     * finished loop waits if a later iteration is queued, or else clears everything and returns to
     * INITIALIZED, leaving STARTED. Otherwise the next test is timed by the interval. After a
     * timeout a copy is used, so a late completion of the old run no longer matches
     * runningSchedule on the next run.
     */
    private State finishSchedule(TestSchedule schedule, boolean reschedule) {
        scheduler.cancel(timeoutRunnable);
        scheduler.cancel(timerRunnable);
        runningSchedule = null;
        if (schedule.isMaxCountEnabled()) {
            schedule.setMaxCount(schedule.getMaxCount() - 1);
        }

        if (schedule.isLoopFinished()) {
            if (nextIterationRunnable.getSchedule() != null) {
                return State.WAITING_FOR_TIMER;
            } else {
                cancelAll();
                return State.INITIALIZED;
            }
        }

        scheduleTest(reschedule ? new TestSchedule.Builder(schedule).build() : schedule);

        return State.WAITING_FOR_TIMER;
    }

    /**
     * Posts the parameterised trigger with zero delay, so the machine handles it in a later
     * main-looper message rather than inside the caller, which may itself be a transition.
     */
    private <T> void fireEvent(final TriggerWithParameters1<T, State, Trigger> signal, final T value) {
        scheduler.scheduleAfter(0, new TestSchedule.ScheduledRunnable() {
            @Override
            public void run() {
                stateMachine.fire(signal, value);
            }
        });
    }

    /**
     * Posts a trigger without a parameter in the same way as fireEvent.
     */
    private void fire(final Trigger trigger) {
        scheduler.scheduleAfter(0, new TestSchedule.ScheduledRunnable() {
            @Override
            public void run() {
                stateMachine.fire(trigger);
            }
        });
    }

    /**
     * The started flag is always written, but the schedule JSON only when started is true; after a
     * stop the old string stays, and only the flag keeps restoreState from using it.
     */
    private void saveState(boolean started, TestSchedule testSchedule) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("TestScheduler.started", started);

        if (started) {
            String scheduleStr = "";
            if (testSchedule != null) {
                scheduleStr = new Gson().toJson(testSchedule, TestSchedule.class);
            }
            SdkLog.logDebug(TAG, "Saving " + scheduleStr);
            edit.putString("TestScheduler.schedule", scheduleStr);
        }

        edit.apply();

    }

    private void scheduleTimeout(TestSchedule schedule) {
        timeoutRunnable.setSchedule(schedule);
        scheduler.scheduleAfter(timeoutMs, timeoutRunnable);
    }

    /**
     * The timer counts the schedule's interval from now, not from the anchor time.
     */
    private void scheduleTest(TestSchedule schedule) {

        timerRunnable.setSchedule(schedule);
        scheduler.scheduleAfter(schedule.getInterval(), timerRunnable);
    }

    /**
     * A null schedule, as getNextSchedule gives when there is no repeat, queues nothing and
     * returns false. Otherwise the schedule is anchored at its next run time, which is now when it
     * has no anchor or does not repeat, so later getNextSchedule calls count repeats from that
     * anchor.
     */
    private boolean scheduleNextIteration(TestSchedule schedule) {
        if(schedule == null) {
            return false;
        }

        long nextTime = schedule.getNextIterationTime();
        schedule.setStartAt(nextTime);
        schedule.setStartAtEnabled(true);
        nextIterationRunnable.setSchedule(schedule);
        scheduler.scheduleAt(nextTime, nextIterationRunnable);
        return true;
    }


    private LoggingStateMachine<State, Trigger> createStateMachine() {

        StateMachineConfig<State, Trigger> builder = new StateMachineConfig<>();

        builder.configure(State.NEW)
                .permit(Trigger.INIT, State.INITIALIZED);

        /**
         * Prepare schedule
         */
        builder.configure(State.INITIALIZED).permitDynamic(startTrigger, new Func2<TestSchedule, State>() {
            @Override
            public State call(TestSchedule val) {

                // A start clears all timers and the last location, keeps the given schedule as the
                // fallback for getCurrentSchedule and queues its first iteration; a null schedule
                // stays in INITIALIZED. START is permitted only in this state, so a running loop
                // must be stopped before a new start.
                cancelAll();
                lastLocation = null;
                baseSchedule = val;
                if(!scheduleNextIteration(val)) {
                    return State.INITIALIZED;
                }

                if(val.isMinDistanceEnabled()) {
                    registerLocationReceiver();
                }


                return State.WAITING_FOR_TIMER;
            }
        });

        /**
         * Send start broadcast; on stop clear saved state and send stop broadcast
         */
        builder.configure(State.STARTED)
                .onEntry(new Action() {
                    @Override
                    public void doIt() {
                        SdkLog.logDebug(TAG, "Scheduler started");
                        sendStartBroadcast();
                    }
                })
                .onExit(new Action() {
                    @Override
                    public void doIt() {
                        // Runs whenever a STARTED substate is left for INITIALIZED, by STOP or by
                        // a finished loop, so both paths clear the timers and saved state and
                        // broadcast the stop.
                        unregisterLocationReceiver();
                        cancelAll();
                        saveState(false, null);
                        SdkLog.logDebug(TAG, "Scheduler stopped");
                        sendStopBroadcast();
                    }
                })
                .permit(Trigger.STOP, State.INITIALIZED)
        ;
        /**
         * Waiting for scheduled timer
         */
        builder.configure(State.WAITING_FOR_TIMER)
                .substateOf(State.STARTED)
                .onEntry(new Action() {
                    @Override
                    public void doIt() {
                        // Clearing currentSchedule lets the timer runnables through again. The
                        // saved schedule is whatever getCurrentSchedule reports, so a restore
                        // resumes from the pending timer or iteration.
                        currentSchedule = null;
                        sendUpdatedBroadcast();

                        saveState(true, getCurrentSchedule());
                    }
                })
                .permitDynamicIf(Trigger.TIMER, runningStateProvider, hasCurrentSchedule);

        /**
         * Waiting for location update
         */
        builder.configure(State.WAITING_FOR_LOCATION)
                .substateOf(State.STARTED)
                .onEntry(new Action() {
                    @Override
                    public void doIt() {
                        // The state is entered only with a pending schedule; registering a second
                        // time does nothing, because registerLocationReceiver returns when a
                        // receiver already exists.
                        if(currentSchedule.isMinDistanceEnabled()) {
                            registerLocationReceiver();
                        }
                    }
                })

                // In case we have full current schedule
                .permitDynamicIf(Trigger.TIMER, runningStateProvider, hasCurrentSchedule)
                .permitDynamic(Trigger.LOCATION, new Func() {
                    @Override
                    public Object call() {
                        return computeState();
                    }

                    public State computeState() {
                        // Moves on only once the newest fix is at least getMinDistance from the
                        // last run's location; 80 against a limit of 100 keeps waiting, and so
                        // does a missing fix. lastLocation is set here, since runningStateProvider
                        // picks this state only then.
                        LocationSnapshot currentLocation = locationProvider.getLastLocation();
                        if (currentLocation == null) {
                            return State.WAITING_FOR_LOCATION;
                        }

                        if (lastLocation.distanceTo(currentLocation) < currentSchedule.getMinDistance()) {
                            return State.WAITING_FOR_LOCATION;
                        }

                        lastLocation = currentLocation;

                        return State.RUNNING;
                    }
                })
        ;

        /**
         * Running single test
         */
        builder.configure(State.RUNNING)
                .substateOf(State.STARTED)
                .onEntry(new Action() {
                    @Override
                    public void doIt() {
                        // runningSchedule marks the run in flight; the completion callback posts
                        // DONE only while it still refers to this run's schedule, so a callback
                        // that comes after a timeout has finished the run is dropped.
                        final TestSchedule schedule = runningSchedule = currentSchedule;
                        // If runTest starts the test, its location is kept for the next distance
                        // check and a timeout is armed; if it refuses, DONE is posted at once so
                        // the loop moves on.
                        if(testManager.runTest(runningSchedule.getTestType(), TestRunner.TestOrigin.LOOP, new TestRunner.Completion() {
                            @Override
                            public void onDone() {
                                if (schedule == runningSchedule) {
                                    fireEvent(doneTrigger, runningSchedule);
                                }
                            }

                        }) == true) {
                            lastLocation = locationProvider.getLastLocation();
                            scheduleTimeout(schedule);
                        } else {
                            fireEvent(doneTrigger, runningSchedule);
                        }
                    }
                })

                .permitDynamic(doneTrigger, new Func2<TestSchedule, State>() {
                    @Override
                    public State call(TestSchedule val) {
                        return finishSchedule(val, false);
                    }
                })

                .permitDynamic(timeoutTrigger, new Func2<TestSchedule, State>() {
                    @Override
                    public State call(TestSchedule val) {
                        return finishSchedule(val, true);
                    }
                });

        // A trigger that a state does not permit is only logged as a warning, not thrown.
        LoggingStateMachine<State, Trigger> stateMachine = new LoggingStateMachine<>(State.NEW, builder);
        stateMachine.onUnhandledTrigger(new Action2<State, Trigger>() {
            @Override
            public void doIt(State state, Trigger trigger) {
                SdkLog.logWarning(TAG, "State " + state + " does not support trigger " + trigger);
            }
        });
        stateMachine.setLogger(new StateMachineLogger() {
            @Override
            public void log(String tag, String message) {
                SdkLog.logDebug(TAG, message);
            }
        });

        return stateMachine;
    }

    /**
     * Resumes a loop saved as started by posting START with the decoded schedule; malformed JSON
     * is logged and ignored.
     */
    private void restoreState() {

        if (!prefs.getBoolean("TestScheduler.started", false)) return;
        String scheduleStr = prefs.getString("TestScheduler.schedule", null);

        if (scheduleStr == null) {
            return;
        }

        Gson gson = new Gson();
        try {
        	SdkLog.logDebug(TAG, "Restoring " + scheduleStr);
            TestSchedule testSchedule = gson.fromJson(scheduleStr, TestSchedule.class);
            fireEvent(startTrigger, testSchedule);
        } catch (JsonSyntaxException e) {
        	SdkLog.logDebug(TAG, "Loading state failed");
        }

    }

    /**
     * At most one receiver exists, and each "newLocationData" broadcast posts LOCATION. Before
     * init there is no broadcast manager, so nothing is registered.
     */
    private void registerLocationReceiver() {
        if (locationReceiver == null && localBroadcastManager != null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fire(Trigger.LOCATION);
                }
            };
            localBroadcastManager.registerReceiver(locationReceiver, new IntentFilter("newLocationData"));
        }
    }

    private void unregisterLocationReceiver() {
        if (locationReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }

    /**
     * Cancels all three timed runnables and clears their schedules, which also empties two of the
     * sources that getCurrentSchedule reads.
     */
    private void cancelAll() {
        scheduler.cancel(timeoutRunnable);
        scheduler.cancel(timerRunnable);
        scheduler.cancel(nextIterationRunnable);
        timerRunnable.setSchedule(null);
        nextIterationRunnable.setSchedule(null);
        timeoutRunnable.setSchedule(null);
    }

    @Override
    public void stop() {
        fire(Trigger.STOP);
    }

    public void init(Context context, SharedPreferences prefs) {

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Every timer and posted trigger runs on the main looper thread, so each state machine
        // transition happens on that thread.
        this.scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
        this.prefs = prefs;

        fire(Trigger.INIT);
    }

    @Override
    public void start(TestSchedule schedule) {
        fireEvent(startTrigger, schedule);
    }

    @Override
    public boolean isStarted() {
        // isInState also counts substates, so this is true in WAITING_FOR_TIMER,
        // WAITING_FOR_LOCATION and RUNNING.
        return stateMachine.isInState(State.STARTED);
    }

    @Override
    public TestSchedule getCurrentSchedule() {

        if (!isStarted()) {
            return null;
        }

        TestSchedule testSchedule;
        // Prefers the schedule of the pending interval timer, then that of the queued next
        // iteration, skipping any whose count is used up, and falls back to the schedule given at
        // start.
        testSchedule = timerRunnable.getSchedule();
        if(testSchedule != null && !testSchedule.isLoopFinished()) {
            return testSchedule;
        }

        testSchedule = nextIterationRunnable.getSchedule();
        if(testSchedule != null && !testSchedule.isLoopFinished()) {
            return testSchedule;
        }

        return baseSchedule;
    }


    public void sendStartBroadcast() {
        Intent i = new Intent("pl.rendator.sdk.scheduler.START");
        localBroadcastManager.sendBroadcast(i);

    }

    public void sendStopBroadcast() {
        Intent i = new Intent("pl.rendator.sdk.scheduler.STOP");
        localBroadcastManager.sendBroadcast(i);
    }

    public void sendUpdatedBroadcast() {
        Intent i = new Intent("pl.rendator.sdk.scheduler.UPDATED");
        localBroadcastManager.sendBroadcast(i);
    }

    public void restore() {
        restoreState();
    }

}
