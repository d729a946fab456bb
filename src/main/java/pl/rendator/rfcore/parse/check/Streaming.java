/*
 * Records one video streaming test. populate hands the check its stream hosts, traffic source,
 * view host and three time limits. load copies byte counts, times, bitrate and buffering count
 * from the finished check into stored fields. createTarget makes a new VideoStreamCheck, and the
 * onPrepare and checkTarget overrides cast their argument to it. Youtube creates one such test per
 * quality and sets the back reference held in the youtube field.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import java.util.List;

import pl.rendator.rfcore.ViewHost;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.check.VideoStreamCheck;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.traffic.TrafficSource;
import pl.rendator.rfcore.parse.ParseField.IntegerField;
import pl.rendator.rfcore.parse.ParseField.LongField;
import pl.rendator.rfcore.parse.ParseField.YoutubeField;

@ParseClassName("Streaming")
public class Streaming extends BaseParseTest {
    /**
     * Plain fields, not field wrappers: set through their setters and read only by populate.
     */
    private List<String> hosts;
    private TrafficSource trafficSource;
    private ViewHost viewHost;
    LongField playMaxTime = new LongField(this, "playMaxTime");
    LongField preparingMaxTime = new LongField(this, "preparingMaxTime");
    IntegerField quality = new IntegerField(this, "quality");
    LongField bufferingMaxTime = new LongField(this, "bufferingMaxTime");
    LongField bufferingTime = new LongField(this, "bufferingTime");
    LongField playTime = new LongField(this, "playTime");
    LongField bufferingBytes = new LongField(this, "bufferingBytes");
    LongField playBytes = new LongField(this, "playBytes");
    IntegerField speed = new IntegerField(this, "speed");
    IntegerField interruptions = new IntegerField(this, "interruptions");
    YoutubeField youtube = new YoutubeField(this, "youtube");

    public static ValueHolder<Streaming> createTest() {
        return create(Streaming.class, "Streaming");
    }

    @Override
    public TestType getTestType() {
        return TestType.STREAMING;
    }

    public void setBufferingMaxTime(long t) {
        this.bufferingMaxTime.setValue(t);
    }

    public void setPlayMaxTime(long t) {
        this.playMaxTime.setValue(t);
    }

    public void setPreparingMaxTime(long t) {
        this.preparingMaxTime.setValue(t);
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public void setViewHost(ViewHost viewHost) {
        this.viewHost = viewHost;
    }

    public VideoStreamCheck createCheck() {
        return new VideoStreamCheck();
    }

    /**
     * Base checking runs first. The check's play bytes go to bufferingBytes, total bytes to
     * playBytes, stall time to bufferingTime and startup delay to playTime.
     */
    protected void load(VideoStreamCheck check) {
        super.checkTarget(check);
        this.bufferingBytes.setValue(check.getPlayBytes());
        this.bufferingTime.setValue(check.getStallTime());
        this.playBytes.setValue(check.getTotalBytes());
        this.playTime.setValue(check.getStartupDelay());
        this.speed.setValue(check.getBitrate());
        this.interruptions.setValue(check.getBufferingCount());
    }

    protected void populate(VideoStreamCheck check) {
        super.onPrepare(check);
        check.setStreams(this.hosts);
        check.setTrafficCounter(this.trafficSource);
        check.setHost(this.viewHost);
        // playMaxTime and bufferingMaxTime are unboxed, so a null there throws
        // NullPointerException; preparingMaxTime is passed on as a Long.
        check.setTimeLimit(((Long) this.playMaxTime.getValue()).longValue());
        check.setPrepareTimeout((Long) this.preparingMaxTime.getValue());
        check.setBufferTimeout(((Long) this.bufferingMaxTime.getValue()).longValue());
    }

    public void setTrafficSource(TrafficSource trafficSource) {
        this.trafficSource = trafficSource;
    }

    public void setQuality(VideoQuality quality) {
        // A null quality is stored as UNKNOWN, rank 0; otherwise its rank is stored, for example
        // P720 as 5.
        if (quality == null) {
            quality = VideoQuality.UNKNOWN;
        }
        this.quality.setValue(quality.getRank());
    }

    public void setYoutube(Youtube youtube) {
        this.youtube.setValue(youtube);
    }

    @Override
    public Subtest createTarget() {
        return createCheck();
    }

    @Override
    protected void onPrepare(Subtest test) {
        populate((VideoStreamCheck) test);
    }

    @Override
    protected void checkTarget(Subtest test) {
        load((VideoStreamCheck) test);
    }
}
