/*
 * Samples a TrafficSource's total receive and transmit byte counters once per second on a
 * main-looper Handler and turns the differences into bytes-per-second speeds. The constructor
 * schedules the first run. Each run samples, schedules the next run, then notifies the listener
 * only when sample reports a change. Nothing in this class cancels the schedule.
 */
package pl.rendator.rfcore.traffic;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class SpeedMeterImpl implements SpeedMeter {

    private long lastRxBytes;
    private long lastTxBytes;
    private long lastTime;
    private long rxSpeed;
    private long txSpeed;
    private final TrafficSource source;
    private Listener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // The next run is posted before the listener call, so it is already queued even if
            // onUpdate throws.
            boolean sampled = sample(source);
            scheduleUpdate();
            if (sampled && listener != null) {
                listener.onUpdate(SpeedMeterImpl.this);
            }
        }
    };

    public SpeedMeterImpl(TrafficSource source) {
        this.source = source;
        scheduleUpdate();
    }

    private long clampNonNegative(long value) {
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Returns 0 unless both values are positive, so a falling counter or a clock that did not move
     * gives speed 0 rather than a negative value or a division by zero.
     */
    private long safeDivide(long amount, long divisor) {
        if (amount > 0 && divisor > 0) {
            return amount / divisor;
        } else {
            return 0;
        }
    }

    // Speeds are bytes per second since the previous sample; returns whether anything changed.
    synchronized private boolean sample(TrafficSource actualSource) {

        long previousTxBytes = lastTxBytes;
        long previousRxBytes = lastRxBytes;
        long previousTime = lastTime;
        long previousRxSpeed = rxSpeed;
        long previousTxSpeed = txSpeed;

        // On the first sample previousTime is 0, so timeDiff is the time since the epoch and the
        // first speeds come out near zero.
        lastTime = new Date().getTime();
        // In milliseconds, so the bytes are scaled by 1000: 5000 bytes over 2500 ms give 2000 B/s.
        long timeDiff = lastTime - previousTime;

        // Totals are running counters, so speeds come from their difference to the previous
        // sample.
        lastRxBytes = actualSource.getTotalRxBytes();
        lastTxBytes = actualSource.getTotalTxBytes();

        long rx = (lastRxBytes - previousRxBytes);
        rxSpeed = clampNonNegative(safeDivide(rx * 1000, timeDiff));

        long tx = (lastTxBytes - previousTxBytes);
        txSpeed = clampNonNegative(safeDivide(tx * 1000, timeDiff));

        // Byte totals are compared as well, so the listener fires when traffic moved even if the
        // integer speed stayed the same.
        return (rxSpeed != previousRxSpeed) || (txSpeed != previousTxSpeed) || (lastTxBytes != previousTxBytes) || (lastRxBytes != previousRxBytes);
    }

    private void scheduleUpdate() {
        handler.postDelayed(updateTask, 1000);
    }

    public long getRxSpeed() {
        return rxSpeed;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public long getTxSpeed() {
        return txSpeed;
    }

}
