/*
 * Runs tasks as messages on the supplied Android Handler, turning wall-clock target times into the
 * handler's uptime-based clock.
 */
package pl.rendator.rfcore.scheduler;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Date;

import pl.rendator.SdkLog;

public class HandlerScheduler implements pl.rendator.rfcore.scheduler.Scheduler {

    public static final String TAG = HandlerScheduler.class.getSimpleName();
    private Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void scheduleAt(long runAt, long minimalDelayMillis, Runnable task) {
        // The delay is the target minus the current wall-clock time, raised to minimalDelayMillis,
        // so a past runAt with a zero minimum becomes 0.
        long currentTime = new Date().getTime();
        long delay = runAt - currentTime;
        if (delay < minimalDelayMillis) {
            delay = minimalDelayMillis;
        }

        // A delay under one second, such as a runAt 400 ms ahead, is posted at once; a longer one
        // is posted at uptimeMillis plus the delay, because postAtTime counts in uptime rather
        // than epoch time.
        if (delay < 1000) {
            SdkLog.logDebug(TAG, "Schedule now: " + new Date().getTime());
            handler.post(task);
        } else {
            SdkLog.logDebug(TAG, "Schedule at: " + runAt);
            handler.postAtTime(task, SystemClock.uptimeMillis() + delay);
        }


    }

    @Override
    public void scheduleAt(long runAt, Runnable task) {
        scheduleAt(runAt, 0, task);
    }

    @Override
    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }

    @Override
    public void scheduleAfter(long millis, Runnable task) {
        SdkLog.logDebug(TAG, "Schedule after: " + millis);
        handler.postDelayed(task, millis);
    }
}
