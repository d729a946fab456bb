/*
 * Builds configured Parse test objects for a session: latency, download, upload, YouTube,
 * streaming, and composites of these. Each object is created by ParseHelper. Its limits are then
 * either copied from the last result of the same type stored in the session's components, when
 * useLastResult is set and such a value exists, or filled with defaults. Download and upload
 * defaults depend on the connection: on Wi-Fi they keep fixed large budgets, otherwise byte
 * budget, chunk size and thread count come from the network type's reported link rate. Composites
 * call the single-test builders in a fixed order.
 */
package pl.rendator.rfcore.parse.check.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.snapshot.signal.ConnectionTypeMetric;
import pl.rendator.rfcore.signal.NetworkTypeMetric;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.parse.check.Download;
import pl.rendator.rfcore.parse.check.Latency;
import pl.rendator.rfcore.parse.check.Streaming;
import pl.rendator.rfcore.parse.check.Upload;
import pl.rendator.rfcore.parse.check.Youtube;
import pl.rendator.rfcore.parse.check.VideoQuality;
import pl.rendator.rfcore.holder.ValueHolder;

public class TestTemplateFactory {

  /**
   * When true, the create methods copy parameters from the previous result held in the session
   * instead of applying defaults.
   */
  private boolean useLastResult;
  /**
   * Set true in the constructor and not changed by any code here; isEnabled reads it to choose
   * between four threads and one.
   */
  private boolean enabled;
  /**
   * May be null on the default path, where the Wi-Fi check and network lookup fall back.
   * createYoutube and the last-result path read it directly, so they need it non-null.
   */
  private RfCore.SessionState context;

  public TestTemplateFactory(RfCore.SessionState context, boolean useLastResult) {
    this.useLastResult = useLastResult;
    this.enabled = true;
    this.context = context;
  }

  /**
   * Rounds a rate up to the next of four ceilings: 125000, 1250000, 12500000 or 125000000. A value
   * equal to a ceiling moves to the next one, so 125000 gives 1250000. Anything from 12500000
   * upward gives 125000000.
   */
  private int bucketBandwidth(int bandwidth) {
    // 1 Mbit bps = 1000 kbps = 125 kBps = 125000 Bps
    if (bandwidth < 1000 * 125) {
      return 1000 * 125;
    }
    // 10 Mbit bps = 10000 kbps = 1250 kBps = 1250000 Bps
    if (bandwidth < 10000 * 125) {
      return 10000 * 125;
    }
    // 100 Mbit bps = 100000 kbps = 12500 kBps = 12500000 Bps
    if (bandwidth < 100 * 1000 * 125) {
      return 100 * 1000 * 125;
    }
    // 1 Gbit bps = 1000000 kbps = 125000 kBps = 125000000 Bps
    return 1000 * 1000 * 125;
  }

  /**
   * Zero or negative rates fall back to defaultValue; otherwise the bucket is multiplied by mul.
   * For example, 5000 buckets to 125000, and with mul 10 that gives 1250000. The largest result,
   * 125000000 times 10, still fits in an int.
   */
  private int scaleBandwidth(int bandwidth, int defaultValue, int mul) {
    if (bandwidth <= 0) {
      return defaultValue;
    } else {
      return bucketBandwidth(bandwidth) * mul;
    }
  }

  /**
   * Returns UNKNOWN without a session, so callers still get a non-null type. Otherwise the value
   * from the telephony snapshot is cast to NetworkType.
   */
  private NetworkTypeMetric.NetworkType getNetworkInfo(RfCore.SessionState context) {
    if (context == null) {
      return NetworkTypeMetric.NetworkType.UNKNOWN;
    }
    return (NetworkTypeMetric.NetworkType) context.getTelephonyMonitor().getSnapshot().getNetwork().getNetworkType().getValue();
  }

  /**
   * Starts from 512000000 bytes (500*1000*1024), 1024-byte chunks, and four threads when enabled;
   * off Wi-Fi these are replaced using the downlink rate. The prepare phase gets a tenth of the
   * byte budget, for example 51200000 for the fixed default.
   */
  private Download applyDownloadDefaults(Download download) {
    int threads = isEnabled() ? 4 : 1;
    int bytes = 500 * 1000 * 1024;
    int chunk = 1024;

    boolean isWifi = isWifi(context);
    if (!isWifi) {
      NetworkTypeMetric.NetworkType network = getNetworkInfo(context);
      if (network != null) {
        // A fallback of 10240000 bytes applies when the reported downlink rate is zero or
        // negative.
        bytes = scaleBandwidth(network.getDownlinkKbps(), 10 * 1024 * 1000, 10);
        chunk = getBufferSize(network.getDownlinkKbps());
        threads = chooseThreadCount(network.getDownlinkKbps());
      }
    }

    download.setTestMaxBytes(bytes);
    download.setPrepareMaxBytes(bytes / 10);
    download.setPrepareMaxTime(1000 * 1000);
    download.setTestMaxTime(10 * 1000 * 1000);
    download.setChunk(chunk);
    download.setFile("/tests/download/100M");
    download.setThreadCount(threads);
    return download;
  }

  /**
   * Copies every download parameter, including the file path, from the previous result onto the
   * freshly created object, so no defaults are mixed in.
   */
  private Download mergeDownload(Download target, Download source) {
    target.setThreadCount(source.getThreadCount());
    target.setPrepareMaxBytes(source.getPrepareMaxBytes());
    target.setPrepareMaxTime(source.getPrepareMaxTime());
    target.setTestMaxBytes(source.getTestMaxBytes());
    target.setTestMaxTime(source.getTestMaxTime());
    target.setChunk(source.getChunk());
    target.setFile(source.getFile());
    return target;
  }

  /**
   * Fixed latency parameters that do not depend on the connection.
   */
  private Latency applyLatencyDefaults(Latency latency) {
    latency.setCount(20);
    latency.setStepTime(100);
    latency.setStepTimeout(3000);
    latency.setTimeout(10000);
    return latency;
  }

  private Latency mergeLatency(Latency target, Latency source) {
    target.setCount(source.getCount());
    target.setStepTime(source.getStepTime());
    target.setStepTimeout(source.getStepTimeout());
    target.setTimeout(source.getTimeout());
    return target;
  }

  /**
   * Mirrors the download defaults using the uplink rate. The thread count written at the end is
   * the one that remains.
   */
  private Upload applyUploadDefaults(Upload upload) {
    upload.setThreadCount(isEnabled() ? 4 : 1);
    int bytes = 500 * 1000 * 1024;
    int chunk = 1024;
    int threads = isEnabled() ? 4 : 1;

    boolean isWifi = isWifi(context);
    if (!isWifi) {
      NetworkTypeMetric.NetworkType network = getNetworkInfo(context);
      if (network != null) {
        // Upload uses a smaller fallback, 5120000 bytes, when the uplink rate is zero or negative.
        bytes = scaleBandwidth(network.getUplinkKbps(), 5 * 1024 * 1000, 10);
        chunk = getBufferSize(network.getUplinkKbps());
        threads = chooseThreadCount(network.getUplinkKbps());
      }
    }

    upload.setTestMaxBytes(bytes);
    upload.setPrepareMaxBytes(bytes / 10);
    upload.setPrepareMaxTime(1000 * 1000);
    upload.setTestMaxTime(10 * 1000 * 1000);
    upload.setChunk(chunk);
    // Speed is set to the same number as the test byte budget.
    upload.setSpeed(bytes);
    upload.setThreadCount(threads);
    return upload;
  }

  /**
   * Copies the previous upload's limits; speed is taken from its post length, and no file is set,
   * unlike the download merge.
   */
  private Upload mergeUpload(Upload target, Upload source) {
    target.setThreadCount(source.getThreadCount());
    target.setPrepareMaxBytes(source.getPrepareMaxBytes());
    target.setPrepareMaxTime(source.getPrepareMaxTime());
    target.setTestMaxBytes(source.getTestMaxBytes());
    target.setTestMaxTime(source.getTestMaxTime());
    target.setChunk(source.getChunk());
    target.setSpeed(source.getPostLength());
    return target;
  }

  /**
   * Returns 1024 for any rate, so the chunk size is the same on every network.
   */
  private int getBufferSize(int bandwidth) {
    return 1024;
  }

  /**
   * Without a session this reports not Wi-Fi, which sends callers to the network-type path, where
   * getNetworkInfo supplies UNKNOWN.
   */
  private boolean isWifi(RfCore.SessionState context) {
    if (context == null) {
      return false;
    }
    return context.getTelephonyMonitor().getSnapshot().getNetwork().getConnectionType().getValue() == ConnectionTypeMetric.ConnectionType.WIFI;
  }

  // Below 300 kbps (37500 Bps) a single thread is used
  private int chooseThreadCount(int bandwidth) {
    // With isEnabled true, a rate of 20000 gives 1 thread and 40000 gives 4, since the cut-off is
    // 37500. When disabled the result is 1.
    return isEnabled() ? (bandwidth < 300 * 125 ? 1 : 4) : 1;
  }

  /**
   * Three cases fall back to defaults: last-result use is off, no holder is stored for Download,
   * or the holder's value is null. Only an actual stored Download is merged in.
   */
  public Download createDownload(TestRunner.TestOrigin origin) {
    Download download = ParseHelper.createDownload(context, origin);
    if (!useLastResult) {
      return applyDownloadDefaults(download);
    }

    ValueHolder downloadHolder = context.getComponents().get(Download.class);
    if (downloadHolder == null) {
      return applyDownloadDefaults(download);
    }
    Download lastDownload = (Download) downloadHolder.getValue();
    if (lastDownload == null) {
      return applyDownloadDefaults(download);
    }

    return mergeDownload(download, lastDownload);
  }

  /**
   * Reads the link from the session. Playback is capped at 20000, and the adaptive flag is passed
   * through unchanged.
   */
  public Youtube createYoutube(TestRunner.TestOrigin origin, boolean useAdaptive) {
    Youtube youtube = ParseHelper.createYoutube(context, origin);
    youtube.setUrl(context.getYoutubeLink());
    youtube.setQualities(getResolutions());
    youtube.setPlayMaxTime(20000L);
    youtube.setAdaptive(useAdaptive);
    return youtube;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Builds a new fixed-size list on each call, ordered 240p to 1080p.
   */
  public List<VideoQuality> getResolutions() {
    return Arrays.asList(VideoQuality.P240, VideoQuality.P360, VideoQuality.P720, VideoQuality.P1080);
  }

  /**
   * Sub-tests are created in the order latency, download, upload, YouTube, all from the same
   * origin. Each one follows its own defaults-or-last-result rule.
   */
  public Composite createComposite(TestRunner.TestOrigin origin, boolean useAdaptive) {
    Composite composite = ParseHelper.createComposite(context, origin);
    List tests = new ArrayList<>();
    tests.add(createLatency(origin));
    tests.add(createDownload(origin));
    tests.add(createUpload(origin));
    tests.add(createYoutube(origin, useAdaptive));
    composite.setTests(tests);
    return composite;
  }

  public Latency createLatency(TestRunner.TestOrigin origin) {
    Latency latency = ParseHelper.createLatency(context, origin);
    if (!useLastResult) {
      return applyLatencyDefaults(latency);
    }

    ValueHolder latencyHolder = context.getComponents().get(Latency.class);
    if (latencyHolder == null) {
      return applyLatencyDefaults(latency);
    }
    Latency lastLatency = (Latency) latencyHolder.getValue();
    if (lastLatency == null) {
      return applyLatencyDefaults(latency);
    }

    return mergeLatency(latency, lastLatency);
  }

  /**
   * A warm-up run allows 300000 for preparing and buffering instead of 20000; the play limit is
   * 20000 either way.
   */
  public Streaming createStreaming(TestRunner.TestOrigin origin, boolean warmUp) {
    Streaming streaming = ParseHelper.createStreaming(context, origin);
    streaming.setPlayMaxTime(20000L);
    streaming.setPreparingMaxTime(warmUp ? 300000L : 20000L);
    streaming.setBufferingMaxTime(warmUp ? 300000L : 20000L);
    return streaming;
  }

  public Upload createUpload(TestRunner.TestOrigin origin) {
    Upload upload = ParseHelper.createUpload(context, origin);
    if (!useLastResult) {
      return applyUploadDefaults(upload);
    }

    ValueHolder uploadHolder = context.getComponents().get(Upload.class);
    if (uploadHolder == null) {
      return applyUploadDefaults(upload);
    }
    Upload lastUpload = (Upload) uploadHolder.getValue();
    if (lastUpload == null) {
      return applyUploadDefaults(upload);
    }

    return mergeUpload(upload, lastUpload);
  }

  /**
   * Same as createComposite but without the YouTube test.
   */
  public Composite createBasicComposite(TestRunner.TestOrigin origin) {
    Composite composite = ParseHelper.createComposite(context, origin);
    List tests = new ArrayList<>();
    tests.add(createLatency(origin));
    tests.add(createDownload(origin));
    tests.add(createUpload(origin));
    composite.setTests(tests);
    return composite;
  }

}
