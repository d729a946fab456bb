/*
 * Maps a speed test's limits and measured results between ParseField-backed record fields and a
 * ProbeSettings object. Before a run, onPrepare goes through saveTo and writes the thread count,
 * warm-up limits, test limits and buffer size into the settings. Afterwards, checkTarget goes
 * through loadFrom and copies back the measured times, bytes, speeds and six tier percentages.
 * Both paths cast the passed Subtest or Reportable to ProbeSettings, so the target must be one.
 */
package pl.rendator.rfcore.parse.check;

import pl.rendator.rfcore.check.ProbeSettings;
import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.parse.ParseField;

public abstract class BaseParseSpeedTest extends BaseTargetTest {
    /**
     * Configuration fields, the ones saveTo sends to the probe as limits.
     */
    private ParseField.IntegerField threadCount = new ParseField.IntegerField(this, "threadCount");
    private ParseField.IntegerField chunk = new ParseField.IntegerField(this, "chunk");
    private ParseField.IntegerField prepareMaxBytes = new ParseField.IntegerField(this, "prepareMaxBytes");
    private ParseField.IntegerField prepareMaxTime = new ParseField.IntegerField(this, "prepareMaxTime");
    private ParseField.IntegerField testMaxBytes = new ParseField.IntegerField(this, "testMaxBytes");
    private ParseField.IntegerField testMaxTime = new ParseField.IntegerField(this, "testMaxTime");
    /**
     * Measured values, filled only by loadFrom.
     */
    private ParseField.IntegerField prepareBytes = new ParseField.IntegerField(this, "prepareBytes");
    private ParseField.IntegerField prepareTime = new ParseField.IntegerField(this, "prepareTime");
    private ParseField.IntegerField testBytes = new ParseField.IntegerField(this, "testBytes");
    private ParseField.IntegerField testTime = new ParseField.IntegerField(this, "testTime");

    private int socketBufferSize;

    /**
     * Measured speeds; in this class they are only set by loadFrom and have no getters.
     */
    private ParseField.IntegerField speed = new ParseField.IntegerField(this, "speed");
    private ParseField.IntegerField speedMax = new ParseField.IntegerField(this, "speedMax");
    private ParseField.IntegerField speedMin = new ParseField.IntegerField(this, "speedMin");

    /**
     * The six threshold fields take getPercentTier1 through getPercentTier6 in the order they are
     * declared.
     */
    private ParseField.IntegerField th64kbps = new ParseField.IntegerField(this, "th64kbps");
    private ParseField.IntegerField th1mbps = new ParseField.IntegerField(this, "th1mbps");
    private ParseField.IntegerField th1_5mbps = new ParseField.IntegerField(this, "th1_5mbps");
    private ParseField.IntegerField th2mbps = new ParseField.IntegerField(this, "th2mbps");
    private ParseField.IntegerField th6mbps = new ParseField.IntegerField(this, "th6mbps");
    private ParseField.IntegerField th18mbps = new ParseField.IntegerField(this, "th18mbps");


    /**
     * Private setters, used only when copying results in loadFrom.
     */
    private void setSpeed(Integer speed) {
        this.speed.setValue(speed);
    }

    private void setTh64kbps(int threshold) {
        this.th64kbps.setValue(threshold);
    }

    private void setTh1mbps(int threshold) {
        this.th1mbps.setValue(threshold);
    }

    private void setTh1_5mbps(int threshold) {
        this.th1_5mbps.setValue(threshold);
    }

    private void setTh2mbps(int threshold) {
        this.th2mbps.setValue(threshold);
    }

    private void setTh6mbps(int threshold) {
        this.th6mbps.setValue(threshold);
    }

    private void setTh18mbps(int threshold) {
        this.th18mbps.setValue(threshold);
    }

    /**
     * Each getter unboxes the stored Integer, so reading a field that was never set throws a
     * NullPointerException.
     */
    public int getChunk() {
        return (Integer) chunk.getValue();
    }

    public int getPrepareMaxBytes() {
        return (Integer) prepareMaxBytes.getValue();
    }

    public int getPrepareMaxTime() {
        return (Integer) prepareMaxTime.getValue();
    }

    public int getTestMaxBytes() {
        return (Integer) testMaxBytes.getValue();
    }

    public int getTestMaxTime() {
        return (Integer) testMaxTime.getValue();
    }

    /**
     * super.onPrepare runs first so the base class prepares the target before these values go in.
     * The prepare limits become warm-up limits, the test limits become byte and time limits, and
     * chunk becomes the buffer size.
     */
    public void saveTo(ProbeSettings target) {
        super.onPrepare(target);

        target.setThreadCount(getThreadCount());
        target.setWarmupBytes(getPrepareMaxBytes());
        target.setWarmupTime(getPrepareMaxTime());
        target.setByteLimit(getTestMaxBytes());
        target.setTimeLimit(getTestMaxTime());
        target.setBufferSize(getChunk());
        // socketBufferSize is a plain int rather than a ParseField, so only its in-memory value
        // reaches the target.
        target.setSocketBufferSize(socketBufferSize);
    }

    /**
     * Both checkTarget overloads route to loadFrom; a target that is not a ProbeSettings fails the
     * cast.
     */
    @Override
    protected void checkTarget(Subtest target) {
        loadFrom((ProbeSettings) target);
    }

    @Override
    protected void checkTarget(Reportable target) {
        loadFrom((ProbeSettings) target);
    }

    public int getThreadCount() {
        return (Integer) threadCount.getValue();
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount.setValue(threadCount);
    }

    /**
     * Passes the settings to the base class's checkTarget before copying the results, so base
     * fields are loaded first.
     */
    protected void loadFrom(ProbeSettings source) {
        super.checkTarget(source);

        setPrepareTime(source.getPrepareTime());
        setPrepareBytes(source.getPrepareBytes());
        setTestTime(source.getTestTime());
        setTestBytes(source.getTestBytes());
        setSpeed(source.getSpeed());
        setSpeedMax(source.getSpeedMax());
        setSpeedMin(source.getSpeedMin());
        // chunk is both input and output: saveTo sends it as the buffer size, and here it is
        // overwritten with the buffer size the settings report.
        setChunk(source.getBufferSize());

        setTh64kbps(source.getPercentTier1());
        setTh1mbps(source.getPercentTier2());
        setTh1_5mbps(source.getPercentTier3());
        setTh2mbps(source.getPercentTier4());
        setTh6mbps(source.getPercentTier5());
        setTh18mbps(source.getPercentTier6());
    }

    /**
     * Both onPrepare overloads cast the target and delegate to saveTo.
     */
    @Override
    public void onPrepare(Subtest target) {
        this.saveTo((ProbeSettings) target);
    }

    @Override
    public void onPrepare(Reportable target) {
        this.saveTo((ProbeSettings) target);
    }

    /**
     * The public setters accept a null Integer, but getChunk and the other getters then fail when
     * they unbox it.
     */
    public void setChunk(Integer chunk) {
        this.chunk.setValue(chunk);
    }

    public void setPrepareMaxBytes(Integer prepareMaxBytes) {
        this.prepareMaxBytes.setValue(prepareMaxBytes);
    }

    public void setPrepareMaxTime(Integer prepareMaxTime) {
        this.prepareMaxTime.setValue(prepareMaxTime);
    }

    public void setPrepareBytes(Integer prepareBytes) {
        this.prepareBytes.setValue(prepareBytes);
    }

    public void setPrepareTime(Integer prepareTime) {
        this.prepareTime.setValue(prepareTime);
    }

    public void setTestMaxBytes(Integer testMaxBytes) {
        this.testMaxBytes.setValue(testMaxBytes);
    }

    public void setTestMaxTime(Integer testMaxTime) {
        this.testMaxTime.setValue(testMaxTime);
    }

    public void setTestBytes(Integer testBytes) {
        this.testBytes.setValue(testBytes);
    }

    public void setSpeedMax(Integer speedMax) {
        this.speedMax.setValue(speedMax);
    }

    public void setSpeedMin(Integer speedMin) {
        this.speedMin.setValue(speedMin);
    }

    public void setTestTime(Integer testTime) {
        this.testTime.setValue(testTime);
    }
}
