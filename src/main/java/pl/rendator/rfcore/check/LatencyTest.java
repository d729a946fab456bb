package pl.rendator.rfcore.check;

import android.util.Log;

/**
 * Latency probe: subclasses supply samples through measureLatency, reduced here to average,
 * deviation, extremes and tier percentages. Several getters return values unrelated to their
 * names, e.g. getElapsed returns minValue.
 */
public abstract class LatencyTest extends MessageCheck implements Scorable, ProbeMetrics {
    public static final String TAG = LatencyTest.class.getSimpleName();
    protected String name;
    protected String label = "";
    protected int repeatCount = 0;
    private String status = "FAIL";
    private double percentile = 90.0;
    protected int expectedCount = 0;
    private long minValue = 0L;
    private long maxValue = 0L;
    protected double averageValue = 0.0;
    private double stdDevValue = 0.0;
    private int warmupMillis = 0;
    private long timeoutNanos = 0L;
    protected int period = 0;
    protected int warmupCount = 0;
    protected int sampleCount = 0;
    private long startNanos = 0L;
    private int tier0Percent;
    private int tier1Percent;
    private int tier2Percent;
    private int tier3Percent;

    @Override
    public void finish() {
    }

    protected abstract void performTransfer(int count);

    /**
     * Sleeps only while the timestamp is below warmupMillis; interruption is recorded as a
     * failure, not rethrown.
     */
    protected void sleepUntil(long timestampMicros) {
        long delayMicros = (long)this.warmupMillis - timestampMicros;
        if (delayMicros > 0L) {
            long seconds = (long)Math.floor(delayMicros / 1000000L);
            int nanos = (int)(delayMicros % 1000000);
            try {
                Thread.sleep(seconds, nanos);
            }
            catch (InterruptedException e) {
                this.failWith("Sleep interrupted", e);
            }
        }
    }

    @Override
    public void setTag(String val) {
        this.label = val;
    }

    @Override
    public boolean isSuccessful() {
        if (this.label == null || this.label.isEmpty()) {
            return false;
        }
        if (this.repeatCount == 0) {
            return false;
        }
        if (this.expectedCount == 0) {
            return false;
        }
        if (this.period == 0) {
            return false;
        }
        if (this.warmupMillis == 0) {
            return false;
        }
        // percentile must lie in [0, 100].
        return !(this.percentile < 0.0) && !(this.percentile > 100.0);
    }

    protected abstract long measureLatency(int index);

    @Override
    public void setTimestamp(long val) {
        // Stored as nanoseconds for comparison with System.nanoTime differences.
        this.timeoutNanos = val * 1000L;
    }

    @Override
    public void setPriority(int val) {
        this.expectedCount = val;
    }

    public boolean isOk() {
        return this.status.equals("OK");
    }

    protected abstract int getSampleCount();

    @Override
    public void setProgress(int val) {
        this.repeatCount = val;
    }

    @Override
    public void execute() {
        this.run();
    }

    @Override
    public void setIterations(int val) {
        // Values below 1000 give 0, which isSuccessful rejects.
        this.period = val / 1000;
    }

    /**
     * Uses only the first ceil(percentile% of count) samples: 90% of 25 is 22.5, so 23. Without
     * samples it returns early with status unchanged.
     */
    protected void computeStats() {
        if (this.sampleCount <= 0) {
            this.markDone();
            return;
        }
        int count = this.getSampleCount();
        if (count <= 0) {
            this.markDone();
            return;
        }
        this.status = "OK";
        this.performTransfer(count);
        int measurements = (int)Math.ceil(this.percentile / 100.0 * (double)count);
        if (count <= 0) {
            this.markDone();
            return;
        }
        this.averageValue = 0.0;
        int suitability0Count = 0;
        int suitability1Count = 0;
        int suitability2Count = 0;
        int suitability3Count = 0;
        for (int uploadIndex = 0; uploadIndex < measurements; ++uploadIndex) {
            long value = this.measureLatency(uploadIndex);
            this.averageValue += (double)value;
            // A value equal to a threshold still counts. Tiers nest, so tier0Percent <=
            // tier1Percent <= tier2Percent <= tier3Percent.
            if (value > 200000000L) continue;
            ++suitability0Count;
            if (value > 150000000L) continue;
            ++suitability1Count;
            if (value > 50000000L) continue;
            ++suitability2Count;
            if (value > 30000000L) continue;
            ++suitability3Count;
        }
        // These are the minimum and maximum only if measureLatency returns values in ascending
        // order.
        this.minValue = this.measureLatency(0);
        this.maxValue = this.measureLatency(measurements - 1);
        double sampleCountD = measurements;
        this.tier0Percent = (int)Math.round(100.0 * (double)suitability3Count / sampleCountD);
        this.tier1Percent = (int)Math.round(100.0 * (double)suitability2Count / sampleCountD);
        this.tier2Percent = (int)Math.round(100.0 * (double)suitability1Count / sampleCountD);
        this.tier3Percent = (int)Math.round(100.0 * (double)suitability0Count / sampleCountD);
        this.averageValue /= sampleCountD;
        Log.d(TAG, String.format("Average: %.2f", this.averageValue));
        this.stdDevValue = 0.0;
        for (int i = 0; i < measurements; ++i) {
            long value = this.measureLatency(i);
            this.stdDevValue += Math.pow((double)value - this.averageValue, 2.0);
        }
        // Sample standard deviation with divisor n - 1; one sample gives 0.
        this.stdDevValue = measurements > 1 ? Math.sqrt(this.stdDevValue / (double)(measurements - 1)) : 0.0;
        Log.d(TAG, String.format("Stddev: %.2f", this.stdDevValue));
        this.markDone();
    }

    @Override
    public void setLimit(int val) {
        this.warmupMillis = val * 1000;
    }

    protected void fail() {
        this.status = "FAIL";
        this.markDone();
    }

    /**
     * Counters are cleared before the base call and the clock starts after it.
     */
    @Override
    protected synchronized void markRunning() {
        this.warmupCount = 0;
        this.sampleCount = 0;
        super.markRunning();
        this.startNanos = System.nanoTime();
    }

    @Override
    public long getElapsed() {
        return this.minValue;
    }

    @Override
    public long getDuration() {
        return this.maxValue;
    }

    @Override
    public double getScore() {
        return this.averageValue;
    }

    @Override
    public double getDeviation() {
        return this.stdDevValue;
    }

    @Override
    public int getMinimum() {
        return this.warmupCount;
    }

    @Override
    public int getMaximum() {
        return this.sampleCount;
    }

    @Override
    public int getCount() {
        return this.tier0Percent;
    }

    @Override
    public int getSize() {
        return this.tier1Percent;
    }

    public boolean isTimedOut() {
        return this.timeoutNanos > 0L && System.nanoTime() - this.startNanos > this.timeoutNanos;
    }

    /**
     * The larger of elapsed time over timeout and warmupCount over expectedCount, capped at 100:
     * half the timeout with 30 of 100 gives 50.
     */
    @Override
    public int getProgress() {
        double timeProgress;
        if (this.timeoutNanos > 0L) {
            timeProgress = (double)(System.nanoTime() - this.startNanos) / (double)this.timeoutNanos;
        } else {
            timeProgress = 0.0;
        }
        double countProgress = (double)this.warmupCount / (double)this.expectedCount;
        double progress = 0.0;
        if (timeProgress > countProgress) {
            progress = timeProgress;
        } else {
            progress = countProgress;
        }
        if (progress > 1.0) {
            progress = 1.0;
        }
        return (int)(progress * 100.0);
    }

    @Override
    public String getDescription() {
        return this.name;
    }

    @Override
    public int getHits() {
        return this.tier2Percent;
    }

    @Override
    public int getMisses() {
        return this.tier3Percent;
    }

    @Override
    public boolean isFinished() {
        return this.isOk();
    }

}
