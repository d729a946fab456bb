/*
 * Describes a download speed test stored as a Parse object that holds the file to fetch. Its
 * target is a download check built from its own target. Preparing either kind of check writes into
 * it, in this order: the base speed-test settings, the target's download port, download mode, the
 * chunk as buffer size and the stored file as path. The check passed in must therefore be a
 * ProbeSettings, or the cast throws.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import pl.rendator.rfcore.check.ProbeSettings;
import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.ParseField.StringField;

@ParseClassName("Download")
public class Download extends BaseParseSpeedTest {
    /**
     * Stored under the key "file"; saveTo passes it back out through getFile as the check's path.
     */
    private StringField file = new StringField(this, "file");

    public static ValueHolder<Download> createTest() {
        return create(Download.class, "Download");
    }

    public void setFile(String file) {
        this.file.setValue(file);
    }

    @Override
    public TestType getTestType() {
        return TestType.DOWNLOAD;
    }

    /**
     * Base settings are applied first, then the target's download port, the chunk as the
     * sample count, and the stored file.
     */
    @Override
    public void saveTo(ProbeSettings check) {
        super.saveTo(check);
        check.setPort(getTarget().getDownloadPort());
        check.selectDownload();
        check.setBufferSize(getChunk());
        check.setPath(getFile());
    }

    public String getFile() {
        return (String) this.file.getValue();
    }

    public ProbeSettings getFileCheck() {
        return getTarget().createDownloadCheck();
    }

    @Override
    public void onPrepare(Reportable test) {
        saveTo((ProbeSettings) test);
    }

    @Override
    public void onPrepare(Subtest test) {
        saveTo((ProbeSettings) test);
    }

    @Override
    public Subtest createTarget() {
        return getFileCheck();
    }
}
