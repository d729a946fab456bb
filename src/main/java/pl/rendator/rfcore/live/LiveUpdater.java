/*
 * Runs the live heartbeat. Each update fetches the installation id, sends an "iamAlive" report of
 * device state, stores any email from the reply and applies any returned command. Updates run as
 * one Runnable posted on a main-looper Handler. A long backoff post is queued before each call;
 * when the call ends, successfully or not, pending posts are removed and the next one is queued at
 * the normal interval. The running flag gates every re-post.
 */
package pl.rendator.rfcore.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseCloud;

import java.util.Map;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.identity.InstallationIdSource;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.parse.live.Command;
import pl.rendator.rfcore.scheduler.SchedulerControl;
import pl.rendator.rfcore.scheduler.TestSchedule;
import pl.rendator.rfcore.snapshot.TelephonyMonitor;

public class LiveUpdater implements LiveController {
    public static final String TAG = LiveUpdater.class.getSimpleName();

    /**
     * Heartbeat period in milliseconds; it is sent in seconds, and commands replace it after
     * clamping.
     */
    private int intervalMs = 60000;
    private boolean running = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    private TestRunner checkManager;
    private SchedulerControl scheduler;
    private InstallationIdSource installationIdSource;

    /**
     * Sent back in every following report until another command replaces it.
     */
    private String lastCommandId;
    private String lastEmail;
    private String email;


    public LiveUpdater(
            InstallationIdSource installationIdSource,
            TestRunner checkManager,
            SchedulerControl scheduler) {
        this.installationIdSource = installationIdSource;
        this.checkManager = checkManager;
        this.scheduler = scheduler;
    }

    /**
     * Keeps the interval between 10 seconds and 24 hours: 5000 becomes 10000, 90000000 becomes
     * 86400000, and anything in between is unchanged.
     */
    private int clampInterval(int value) {
        if (value < 10 * 1000) {
            return 10 * 1000;
        }

        if (value > 24 * 3600 * 1000) {
            return 24 * 3600 * 1000;
        }

        return value;
    }

    /**
     * Does nothing once stopped, which is what ends the loop after stop().
     */
    private synchronized void postUpdate(long delayMs) {
        if (!running) {
            return;
        }

        handler.postDelayed(updateTask, delayMs);
    }

    private void setEmail(String newEmail) {
        if (lastEmail == newEmail) {
            return;
        }

        email = newEmail;

        lastEmail = newEmail;
    }

    /**
     * Records the command id first, then applies the live interval. An action takes precedence and
     * skips schedule and test; a schedule comes next and skips the one-off test; a bare test runs
     * once with LIVE origin.
     */
    private void handleCommand(Command command) {
        if (command == null) {
            return;
        }

        lastCommandId = command.getObjectId();

        if (command.hasLiveInterval()) {
            // The server sends seconds, so 30 becomes 30000 ms.
            intervalMs = clampInterval(command.getLiveInterval() * 1000);
        }

        if (command.hasAction()) {
            switch (command.getAction()) {
                case STOP: {
                    scheduler.stop();
                }
            }

            return;
        }

        if (command.hasSchedule()) {
            // Only parameters present in the command are set; the rest keep the builder's
            // defaults.
            TestSchedule.Builder scheduleBuilder = new TestSchedule.Builder();

            if (command.hasScheduleInterval()) {
                scheduleBuilder.interval(command.getScheduleInterval() * 1000);
            }

            if (command.hasScheduleMinDistance()) {
                scheduleBuilder.minDistance(command.getScheduleMinDistance());
            }

            if (command.hasScheduleMaxCount()) {
                scheduleBuilder.maxCount(command.getScheduleMaxCount());
            }

            if (command.hasScheduleRepeatInterval()) {
                scheduleBuilder.repeatInterval((long) (command.getScheduleRepeatInterval() * 1000));
            }

            if (command.hasScheduleStartAt()) {
                scheduleBuilder.startAt((long) command.getScheduleStartAt());
            }

            if (command.hasTest()) {
                scheduleBuilder.testType(command.getTest());
            }

            // The running schedule is stopped first, so the new schedule replaces it.
            scheduler.stop();
            scheduler.start(scheduleBuilder.build());

            return;
        }

        if (command.hasTest()){
            checkManager.runTest(command.getTest(), TestRunner.TestOrigin.LIVE, null);
        }
    }

    // Queues a later update in case the current one never completes.
    private synchronized void scheduleBackoff() {
        // With the default 60000 ms this is 360000 ms, six minutes.
        postUpdate(intervalMs + 5 * 60 * 1000L);
    }

    private synchronized void scheduleNext() {
        postUpdate(intervalMs);
    }

    private synchronized void cancelUpdate() {
        handler.removeCallbacks(updateTask);
    }

    /**
     * Called when a report finishes, so the backoff queued at its start is replaced by an update
     * at the normal interval.
     */
    private synchronized void restartUpdates() {
        cancelUpdate();
        scheduleNext();
    }

    private void updateLive() {
        Log.d(TAG, "Updating live");

        // Queued before the network call; restartUpdates cancels it once the call completes.
        scheduleBackoff();

        installationIdSource.getInstallationId().onSuccessTask(
                new Continuation<String, Task<Map<String, Object>>>() {
                    @Override
                    public Task<Map<String, Object>> then(Task<String> idTask) {
                        // Reached only when the id lookup succeeded; a failed lookup skips to the
                        // continueWith below as a faulted task.
                        String id = idTask.getResult();

                        RfCore.SessionState state = RfCore.getInstance().getState();
                        LocationSnapshot location = state.getLocationTracker().getLastLocation();
                        TaskSink checkFilter = state.getCheckFilter();
                        SchedulerControl scheduler = state.getScheduler();
                        TelephonyMonitor telephonyMonitor = state.getTelephonyMonitor();

                        return ParseCloud.callFunctionInBackground("iamAlive", new IamAliveRequest(
                                id,
                                email,
                                intervalMs / 1000,
                                lastCommandId,
                                location,
                                checkFilter,
                                scheduler,
                                telephonyMonitor.getSnapshot()).getFields());
                    }
                })
                .continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) {
                Log.d(TAG, "Live response " + task.isFaulted());

                // A faulted call still reaches restartUpdates, so failures are retried at the
                // normal interval.
                if (!task.isFaulted()) {
                    LiveResponse liveResponse = new LiveResponse(task.getResult());

                    if (liveResponse.hasEmail()) {
                        setEmail(liveResponse.getEmail());
                    }

                    handleCommand(liveResponse.getCommand());
                }

                restartUpdates();

                return null;
            }
        });
    }

    /**
     * A single Runnable instance, so removeCallbacks finds every pending post of it.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateLive();
        }
    };

    @Override
    public void start() {
        if (running) {
            return;
        }

        running = true;
        // The first report is sent immediately rather than after one interval.
        updateLive();
    }

    /**
     * Any scheduler start or stop broadcast cancels pending posts and reports at once; while the
     * updater is stopped, the report is still sent but no follow-up is queued.
     */
    public void registerReceiver(Context context) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        IntentFilter filter = new IntentFilter();

        filter.addAction("pl.rendator.sdk.scheduler.START");
        filter.addAction("pl.rendator.sdk.scheduler.STOP");

        manager.registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        cancelUpdate();
                        updateLive();
                    }
                },
                filter);
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }

        // Clearing running before cancelling means an update already in flight finds running false
        // in postUpdate and cannot re-post itself.
        running = false;
        cancelUpdate();
    }
}
