/*
 * Defines a warm-up test that is always ready. When its target is executed, it reads the beginning
 * of one HTTP resource and reports success if the server answered 200 and no IOException occurred.
 * The target reports no error text and a progress of 0, and its finish method does nothing.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;

@ParseClassName("WarmUp")
public class WarmUp extends BaseParseTest<Subtest> {
    private boolean started = false;

    public static ValueHolder<WarmUp> createTest() {
        return create(WarmUp.class, "WarmUp");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public TestType getTestType() {
        return TestType.WARM_UP;
    }

    @Override
    public Subtest createTarget() {
        return new Subtest() {
            private boolean finished = false;
            private boolean warmedUp = false;

            @Override
            public void finish() {

            }

            @Override
            public String getError() {
                return null;
            }

            // Returns false on a non-200 status or any IOException, and true otherwise, however
            // few bytes the body held.
            private boolean downloadUpTo(String hosttest, long maxBytes) {
                try {
                    // This setting is static, so it turns off redirect following for every
                    // HttpURLConnection in the process, not only this one.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(hosttest).openConnection();
                    // Five seconds for connecting and five for each read.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                    InputStream dis = urlConnection.getInputStream();
                    long total = 0;
                    byte[] buffer = new byte[1024];
                    int length;
                    // Stops once more than maxBytes have been read
                    while ((length = dis.read(buffer)) != -1) {
                        total += length;
                        // With full 1024-byte reads, 97 reads give 99328 bytes and the 98th gives
                        // 100352, which ends the loop.
                        if (total > maxBytes) {
                            break;
                        }
                    }
                    urlConnection.disconnect();
                    SdkLog.logDebug(BaseParseTest.TAG, "Warmed up: " + total + "bytes");
                    return true;
                } catch (IOException e) {
                    SdkLog.logDebug(BaseParseTest.TAG, "Warm up failed", e);
                }
                return false;
            }
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void execute() {
                // Reads at most a little over 100000 bytes of the resource. The system property
                // rendator.warmUpUrl points it elsewhere (e.g. at a test server on this machine).
                warmedUp = downloadUpTo(System.getProperty("rendator.warmUpUrl", "http://203.0.113.10/tests/download/1M"), 100000);
                finished = true;
            }

            @Override
            public int getProgress() {
                return 0;
            }

            @Override
            public boolean hasSucceeded() {
                // Stays false until execute has run and the download succeeded.
                return warmedUp;
            }
        };
    }
}
