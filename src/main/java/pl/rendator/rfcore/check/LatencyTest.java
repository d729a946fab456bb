/*
 * Turns a set of latency samples into summary figures once a run is over. Setters fill the host,
 * port, count and timing fields that isReady checks. markRunning zeroes the sent and received
 * counters and starts the clock that isTimedOut and getProgress read. computeStats asks the
 * subclass for the sample count and lets performTransfer prepare the samples, then reads them one
 * at a time through measureLatency. computeStats is the only place status becomes OK, and it calls
 * markDone on every exit path, so the statistics getters hold results only after it has run.
 */
package pl.rendator.rfcore.check;

import android.util.Log;

/**
 * Latency probe: subclasses supply samples through measureLatency, reduced here to average,
 * deviation, extremes and tier percentages.
 */
public abstract class LatencyTest extends MessageCheck implements Scorable, ProbeMetrics {
    public static final String TAG = LatencyTest.class.getSimpleName();
    protected String resolvedAddress;
    protected String host = "";
    protected int port = 0;
    private String status = "FAIL";
    /**
     * Share of the samples, in percent, that computeStats uses; isReady accepts 0 to 100
     * inclusive.
     */
    private double percentile = 90.0;
    protected int expectedCount = 0;
    private long minValue = 0L;
    private long maxValue = 0L;
    protected double averageValue = 0.0;
    private double stdDevValue = 0.0;
    private int stepTime = 0;
    /**
     * Holds the setTimeout value times 1000 and is compared with System.nanoTime differences; zero
     * disables isTimedOut and the time part of getProgress.
     */
    private long timeoutNanos = 0L;
    protected int stepTimeout = 0;
    protected int sentCount = 0;
    protected int receivedCount = 0;
    private long startNanos = 0L;
    /**
     * Tier numbering runs opposite to the thresholds: tier0 holds the share at or below 30,000,000
     * and tier3 the share at or below 200,000,000.
     */
    private int tier0Percent;
    private int tier1Percent;
    private int tier2Percent;
    private int tier3Percent;

    @Override
    public void finish() {
    }

    protected abstract void performTransfer(int count);

    /**
     * Sleeps only while the timestamp is below stepTime; interruption is recorded as a
     * failure, not rethrown.
     */
    protected void sleepUntil(long timestampMicros) {
        long delayMicros = (long)this.stepTime - timestampMicros;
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
    public void setHost(String val) {
        this.host = val;
    }

    @Override
    public boolean isReady() {
        if (this.host == null || this.host.isEmpty()) {
            return false;
        }
        if (this.port == 0) {
            return false;
        }
        if (this.expectedCount == 0) {
            return false;
        }
        if (this.stepTimeout == 0) {
            return false;
        }
        if (this.stepTime == 0) {
            return false;
        }
        // Every configuration value must be nonzero and the percentile must lie within 0 to 100
        // before the check may run.
        return !(this.percentile < 0.0) && !(this.percentile > 100.0);
    }

    protected abstract long measureLatency(int index);

    @Override
    public void setTimeout(long val) {
        this.timeoutNanos = val * 1000L;
    }

    @Override
    public void setExpectedCount(int val) {
        this.expectedCount = val;
    }

    public boolean isOk() {
        return this.status.equals("OK");
    }

    protected abstract int getSampleCount();

    @Override
    public void setPort(int val) {
        this.port = val;
    }

    @Override
    public void execute() {
        this.run();
    }

    @Override
    public void setStepTimeout(int val) {
        // Values below 1000 give 0, which isReady rejects.
        this.stepTimeout = val / 1000;
    }

    protected void computeStats() {
        // With no received reply or no sample, the run is closed without touching status or the
        // statistics.
        if (this.receivedCount <= 0) {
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
        // Only the lowest indexes are used: percentile 90 with 20 samples gives ceil(18.0) = 18
        // measurements, indexes 0 to 17.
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
        for (int index = 0; index < measurements; ++index) {
            long value = this.measureLatency(index);
            this.averageValue += (double)value;
            // The thresholds nest, so one value can count in several tiers: 40,000,000 passes the
            // 200,000,000, 150,000,000 and 50,000,000 checks but fails 30,000,000, so it raises
            // three of the four counters.
            if (value > 200000000L) continue;
            ++suitability0Count;
            if (value > 150000000L) continue;
            ++suitability1Count;
            if (value > 50000000L) continue;
            ++suitability2Count;
            if (value > 30000000L) continue;
            ++suitability3Count;
        }
        // The extremes are read from the first and last used index rather than searched for, so
        // they equal the true minimum and maximum only when measureLatency returns values in
        // ascending index order.
        this.minValue = this.measureLatency(0);
        this.maxValue = this.measureLatency(measurements - 1);
        double sampleCountD = measurements;
        // Each tier is a rounded percentage of the used measurements: 7 of 18 within 30,000,000
        // gives round(38.9) = 39.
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
        // Sample standard deviation with n - 1 as the divisor; a single measurement gives 0
        // instead of a division by zero.
        this.stdDevValue = measurements > 1 ? Math.sqrt(this.stdDevValue / (double)(measurements - 1)) : 0.0;
        Log.d(TAG, String.format("Stddev: %.2f", this.stdDevValue));
        this.markDone();
    }

    @Override
    public void setStepTime(int val) {
        this.stepTime = val * 1000;
    }

    protected void fail() {
        this.status = "FAIL";
        this.markDone();
    }

    @Override
    protected synchronized void markRunning() {
        this.sentCount = 0;
        this.receivedCount = 0;
        // Counters are zeroed before the parent marks the run started, and the start time is taken
        // last, so isTimedOut and getProgress measure from this moment.
        super.markRunning();
        this.startNanos = System.nanoTime();
    }

    @Override
    public long getRttMin() {
        return this.minValue;
    }

    @Override
    public long getRttMax() {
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
    public int getSent() {
        return this.sentCount;
    }

    @Override
    public int getReceived() {
        return this.receivedCount;
    }

    @Override
    public int getWithin30ms() {
        return this.tier0Percent;
    }

    @Override
    public int getWithin50ms() {
        return this.tier1Percent;
    }

    public boolean isTimedOut() {
        // A timeout of zero means the run never times out.
        return this.timeoutNanos > 0L && System.nanoTime() - this.startNanos > this.timeoutNanos;
    }

    /**
     * The larger of elapsed time over timeout and sentCount over expectedCount, capped at 100:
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
        double countProgress = (double)this.sentCount / (double)this.expectedCount;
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
    public String getIp() {
        return this.resolvedAddress;
    }

    @Override
    public int getWithin150ms() {
        return this.tier2Percent;
    }

    @Override
    public int getWithin200ms() {
        return this.tier3Percent;
    }

    @Override
    public boolean hasSucceeded() {
        return this.isOk();
    }

}
