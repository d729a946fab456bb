/*
 * Describes an upload speed test. Preparing either kind of check writes the base speed-test
 * settings, then the target's upload port, upload mode and the stored postLength as upload limit,
 * so the check must be a ProbeSettings. createTarget builds a fresh upload check from the target.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import pl.rendator.rfcore.check.ProbeSettings;
import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.ParseField.IntegerField;

@ParseClassName("Upload")
public class Upload extends BaseParseSpeedTest {
    private IntegerField postLength = new IntegerField(this, "postLength");

    public static ValueHolder<Upload> createTest() {
        return create(Upload.class, "Upload");
    }

    /**
     * Stores its argument in postLength, the value saveTo passes on as the upload limit.
     */
    public void setSpeed(Integer speed) {
        this.postLength.setValue(speed);
    }

    @Override
    public TestType getTestType() {
        return TestType.UPLOAD;
    }

    @Override
    public void saveTo(ProbeSettings check) {
        super.saveTo(check);
        check.setPort(getTarget().getUploadPort());
        check.selectUpload();
        check.setUploadLimit(getPostLength());
    }

    public int getPostLength() {
        // Unboxing throws NullPointerException if postLength holds null.
        return (Integer) this.postLength.getValue();
    }

    public ProbeSettings getUploadCheck() {
        return getTarget().createUploadCheck();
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
        return getUploadCheck();
    }
}
