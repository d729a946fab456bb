/*
 * Records a latency (ping) test. The settings fields configure a ping check built from the target,
 * and the result fields receive that check's statistics once it has run. Preparation goes through
 * populate, which copies the count and timings into the check. Checking goes through load, which
 * reads sent and received counts, round-trip minimum, maximum, average and deviation, and four
 * threshold counters back into stored fields. Both overloads of onPrepare and of checkTarget cast
 * their argument to ProbeMetrics.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import pl.rendator.rfcore.check.ProbeMetrics;
import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.ParseField.DoubleField;
import pl.rendator.rfcore.parse.ParseField.IntegerField;
import pl.rendator.rfcore.parse.ParseField.LongField;

@ParseClassName("Latency")
public class Latency extends BaseTargetTest {
    /**
     * Settings: count, stepTime, stepTimeout and timeout are filled by the public setters and read
     * by populate.
     */
    private IntegerField count = new IntegerField(this, "count");
    private IntegerField stepTime = new IntegerField(this, "stepTime");
    private IntegerField stepTimeout = new IntegerField(this, "stepTimeout");
    private IntegerField timeout = new IntegerField(this, "timeout");
    /**
     * Results: this field and the ones below are written only by load, which is why their setters
     * are private.
     */
    private IntegerField sent = new IntegerField(this, "sent");
    private IntegerField received = new IntegerField(this, "received");
    private DoubleField rttAvg = new DoubleField(this, "rttAvg");
    private LongField rttMin = new LongField(this, "rttMin");
    private LongField rttMax = new LongField(this, "rttMax");
    private DoubleField rttStdDev = new DoubleField(this, "rttStdDev");
    /**
     * Stored under the shorter keys th30ms to th200ms; each takes the count the check reports for
     * its threshold.
     */
    private IntegerField within30ms = new IntegerField(this, "th30ms");
    private IntegerField within50ms = new IntegerField(this, "th50ms");
    private IntegerField within150ms = new IntegerField(this, "th150ms");
    private IntegerField within200ms = new IntegerField(this, "th200ms");

    public static ValueHolder<Latency> createTest() {
        return create(Latency.class, "Latency");
    }

    public void setCount(Integer num) {
        this.count.setValue(num);
    }

    private void setReceived(Integer received) {
        this.received.setValue(received);
    }

    public void setRttAvg(Double rttAvg) {
        this.rttAvg.setValue(rttAvg);
    }

    private void setRttMax(Long rttMax) {
        this.rttMax.setValue(rttMax);
    }

    private void setRttMin(Long rttMin) {
        this.rttMin.setValue(rttMin);
    }

    private void setRttStdDev(Double rttStdDev) {
        this.rttStdDev.setValue(rttStdDev);
    }

    private void setSent(Integer sent) {
        this.sent.setValue(sent);
    }

    public void setStepTime(Integer stepTime) {
        this.stepTime.setValue(stepTime);
    }

    public void setStepTimeout(Integer stepTimeout) {
        this.stepTimeout.setValue(stepTimeout);
    }

    public void setTimeout(Integer timeout) {
        this.timeout.setValue(timeout);
    }

    private void setWithin150ms(int n) {
        this.within150ms.setValue(n);
    }

    private void setWithin200ms(int numReceivedWithin200ms) {
        this.within200ms.setValue(numReceivedWithin200ms);
    }

    private void setWithin30ms(int n) {
        this.within30ms.setValue(n);
    }

    private void setWithin50ms(int n) {
        this.within50ms.setValue(n);
    }

    /**
     * Unboxing the stored Integer throws NullPointerException if the field holds null, so these
     * settings must be set before populate runs.
     */
    public int getStepTime() {
        return (Integer) this.stepTime.getValue();
    }

    public int getStepTimeout() {
        return (Integer) this.stepTimeout.getValue();
    }

    public int getTimeout() {
        return (Integer) this.timeout.getValue();
    }

    /**
     * Builds a fresh ping check from the target on each call; createTarget uses it.
     */
    public ProbeMetrics getLatencyCheck() {
        return getTarget().createPingCheck();
    }

    @Override
    public TestType getTestType() {
        return TestType.LATENCY;
    }

    /**
     * Base preparation runs first. Then the stored count and
     * timings are copied into the check.
     */
    public void populate(ProbeMetrics check) {
        super.onPrepare(check);
        check.setExpectedCount(getCount());
        // Settings are stored in seconds, the check expects milliseconds
        check.setStepTime(getStepTime() * 1000);
        check.setStepTimeout(getStepTimeout() * 1000);
        // For example, a timeout of 30 becomes 30000; the int multiplication overflows for values
        // above 2147483.
        check.setTimeout(getTimeout() * 1000);
    }

    public int getCount() {
        return (Integer) this.count.getValue();
    }

    public void load(ProbeMetrics check) {
        // Base checking runs first, then every result is copied, boxed for the field wrappers.
        super.checkTarget(check);
        setSent(Integer.valueOf(check.getSent()));
        setReceived(Integer.valueOf(check.getReceived()));
        setRttMin(Long.valueOf(check.getRttMin()));
        setRttMax(Long.valueOf(check.getRttMax()));
        // The average comes from the check's score, and the deviation from getDeviation.
        setRttAvg(Double.valueOf(check.getScore()));
        setRttStdDev(Double.valueOf(check.getDeviation()));
        setWithin30ms(check.getWithin30ms());
        setWithin50ms(check.getWithin50ms());
        setWithin150ms(check.getWithin150ms());
        setWithin200ms(check.getWithin200ms());
    }

    @Override
    public Subtest createTarget() {
        return getLatencyCheck();
    }

    @Override
    public void onPrepare(Reportable test) {
        populate((ProbeMetrics) test);
    }

    @Override
    public void onPrepare(Subtest test) {
        populate((ProbeMetrics) test);
    }

    @Override
    public void checkTarget(Reportable test) {
        load((ProbeMetrics) test);
    }

    @Override
    public void checkTarget(Subtest test) {
        load((ProbeMetrics) test);
    }
}
