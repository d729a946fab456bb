/*
 * Describes a test that expands one video page into several streaming tests. Its target,
 * YoutubeRun, reads the page in beforeRun and takes the adaptive_fmts parameter. It splits that
 * parameter into per-stream parameter strings and keeps each stream that has both a quality label
 * and a URL. For each requested quality that has matching streams, it gets a Streaming test from
 * the stream factory. It gives that test the URLs, quality, play time limit and a back reference,
 * then appends it to this multi-test's list.
 */
package pl.rendator.rfcore.parse.check;

import android.net.Uri;
import android.util.Log;

import com.parse.ParseClassName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.check.template.TestTemplateFactory;
import pl.rendator.rfcore.parse.ParseField.LongField;
import pl.rendator.rfcore.parse.ParseField.StringField;

@ParseClassName("Youtube")
public class Youtube extends BaseMultiTest {
    private static final String TAG = Youtube.class.getSimpleName();
    /**
     * Must be non-empty for isReady to pass; beforeRun iterates it in order, so its order sets the
     * order of the added tests.
     */
    private List<VideoQuality> qualities;
    /**
     * Must be set before a run that finds any matching stream, since beforeRun calls it then.
     */
    private TestTemplateFactory streamFactory;
    private boolean adaptive;
    private StringField url = new StringField(this, "url");
    /**
     * Copied into every created test and unboxed there, so it must be set before the run.
     */
    LongField playMaxTime = new LongField(this, "playMaxTime");

    class VideoStream {
        private String url;
        private String quality;

        public VideoStream(String quality, String url) {
            this.quality = quality;
            this.url = url;
        }

        public String getQuality() {
            return this.quality;
        }

        public String getUrl() {
            return this.url;
        }
    }


    public static ValueHolder<Youtube> createTest() {
        return builder(Youtube.class, "Youtube");
    }

    public void setUrl(String url) {
        this.url.setValue(url);
    }

    public void setStreamFactory(TestTemplateFactory streamFactory) {
        this.streamFactory = streamFactory;
    }

    /**
     * The run keeps the URL held at creation time; later setUrl calls do not change it.
     */
    public YoutubeRun createRun() {
        return new YoutubeRun(getUrl());
    }

    public String getUrl() {
        return (String) this.url.getValue();
    }

    @Override
    public boolean isReady() {
        if (this.qualities == null || this.qualities.isEmpty()) {
            return false;
        }
        return super.isReady();
    }

    public void setQualities(List<VideoQuality> qualities) {
        this.qualities = qualities;
    }


    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public void setPlayMaxTime(long t) {
        this.playMaxTime.setValue(t);
    }

    @Override
    public TestType getTestType() {
        return TestType.YOUTUBE;
    }

    @Override
    public Subtest createTarget() {
        return createRun();
    }

    public class YoutubeRun extends Runner {
        private List<VideoStream> streams;
        private String pageUrl;

        public YoutubeRun(String pageUrl) {
            this.pageUrl = pageUrl;
        }

        /**
         * Joins all lines with no separators between them and returns null on an IOException; the
         * connection is disconnected whenever it was opened.
         */
        private String readPage(URL url) {
            Log.d(TAG, "Reading " + url);
            if (url == null) return null;
            StringBuffer result = new StringBuffer();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            } catch (IOException e) {
                SdkLog.logDebug(TAG, "Failed to open url: ", e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            return null;
        }

        /**
         * Matches through fromLabel, so a label of "720p" or " 720P" selects P720; with no parsed
         * streams the list is empty.
         */
        private List<String> urlsForQuality(VideoQuality quality) {
            List<String> result = new ArrayList<>();
            if (streams == null) return result;
            for (VideoStream s : streams) {
                if (VideoQuality.fromLabel(s.getQuality()) == quality) {
                    result.add(s.getUrl());
                }
            }
            return result;
        }

        /**
         * Splits on & and then on =, skipping pieces without a value and keeping only the text
         * between the first and second =; a repeated key keeps its last value. For "a=1&b&c=x=y"
         * the map is a=1, c=x.
         */
        private Map<String, String> parseParams(String page) {
            Map<String, String> result = new HashMap<>();
            String[] elements = page.split("&");
            for (String element : elements) {
                String[] keyV = element.split("=");
                if (keyV.length < 2) continue;
                result.put(keyV[0], keyV[1]);
            }
            return result;
        }

        private String[] getAdaptiveFormats(String page) {
            String adaptive = parseParams(page).get("adaptive_fmts");
            if (adaptive == null) return null;
            // The value is decoded once here, then split on commas into one parameter string per
            // stream.
            adaptive = Uri.decode(adaptive);
            String[] streams = adaptive.split(",");
            return streams;
        }

        private VideoStream parseStream(String stream) {
            Map<String, String> params = parseParams(stream);
            String quality_label = params.get("quality_label");
            if (quality_label == null) return null;
            String url = params.get("url");
            if (url == null) return null;
            // The URL is decoded again, as its own value inside the already decoded stream string.
            url = Uri.decode(url);
            Log.d(TAG, "quality: " + quality_label + ", url: " + url);
            return new VideoStream(quality_label, url);
        }

        private List<VideoStream> parseStreams(String page) {
            String[] adaptive = getAdaptiveFormats(page);
            // Null means the page had no adaptive_fmts; an empty list means no entry had both a
            // quality label and a URL.
            if (adaptive == null) return null;
            List<VideoStream> result = new ArrayList<>();
            for (String a : adaptive) {
                VideoStream x = parseStream(a);
                if (x == null) continue;
                result.add(x);
            }
            return result;
        }

        @Override
        public boolean isReady() {
            if (pageUrl == null) return false;
            return super.isReady();
        }

        @Override
        protected void beforeRun() {
            // Base preparation runs first; a malformed URL or a failed read then returns early and
            // leaves the test list untouched.
            super.beforeRun();
            URL url = null;
            try {
                url = new URL(pageUrl);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Wrong url ", e);
                return;
            }
            String page = readPage(url);
            if (page == null) return;
            streams = parseStreams(page);

            List<Streaming> tests = Youtube.this.getTests();
            // Tests already in the list are kept, and the new ones are appended.
            if (tests == null) tests = new ArrayList<>();

            // One streaming test per requested quality that has at least one stream
            for (VideoQuality q : qualities) {
                List<String> streamUrl = urlsForQuality(q);
                Log.d(TAG, "Quality: " + q + " -> " + streamUrl.size());
                // For qualities [P360, P720] and a page with two 360p streams and none at 720p,
                // one test is made, with both 360p URLs as hosts.
                if (streamUrl.isEmpty()) continue;
                Streaming stream = streamFactory.createStreaming(Youtube.this.getOriginator(), adaptive);
                stream.setYoutube(Youtube.this);
                stream.setPlayMaxTime(((Long) playMaxTime.getValue()).longValue());
                stream.setQuality(q);
                stream.setHosts(streamUrl);
                tests.add(stream);
            }
            Youtube.this.setTests(tests);

        }

    }
}
