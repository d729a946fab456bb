/*
 * Records one test run as a set of named report fields and drives a lazily created runnable of
 * type T that does the actual work. Readiness, execution and progress are delegated to that
 * runnable. isReady first calls process, which hands the runnable to onPrepare, and then asks the
 * runnable whether it is ready; execute and getProgress forward to it. When the run ends, finish
 * calls verify, which passes the runnable to checkTarget so its outcome is copied into the success
 * and error fields. Subclasses supply the runnable through createTarget and can change preparation
 * and result checking by overriding onPrepare and checkTarget.
 */
package pl.rendator.rfcore.parse.check;

import java.util.Date;

import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.database.ParseTestExporter;
import pl.rendator.rfcore.parse.BaseParseReport;
import pl.rendator.rfcore.parse.ParseField.BooleanField;
import pl.rendator.rfcore.parse.ParseField.CompositeField;
import pl.rendator.rfcore.parse.ParseField.DateField;
import pl.rendator.rfcore.parse.ParseField.DoubleField;
import pl.rendator.rfcore.parse.ParseField.IntegerField;
import pl.rendator.rfcore.parse.ParseField.StringField;
import pl.rendator.rfcore.snapshot.signal.ConnectionTypeMetric;
import pl.rendator.rfcore.signal.NetworkTypeMetric;

public abstract class BaseParseTest<T extends Subtest> extends BaseParseReport implements Check {
    public static final String TAG = BaseParseTest.class.getSimpleName();

    /**
     * Each field is built with this report and a key, and the setters below only write into these
     * fields. The end group mirrors the start group but has no service state, operator name, SSID,
     * IP or ISP.
     */
    private DateField            startTime = new DateField(this, "startTime");
    private DoubleField          startPosLongitude          = new DoubleField(                 this, "startPosLongitude");
    private DoubleField          startPosLatitude           = new DoubleField(                 this, "startPosLatitude");
    private IntegerField         startPosAccuracy           = new IntegerField(                this, "startPosAccuracy");
    private DateField            startPosTime               = new DateField(                 this, "startPosTime");
    private BooleanField         startPosIsFromMock         = new BooleanField(                this, "startPosIsFromMock");
    private BooleanField         startPosMockEnabled        = new BooleanField(                this, "startPosMockEnabled");
    /**
     * The connection and network type fields hold integer codes, not enum values. Their setters
     * convert the enum and store the UNKNOWN code for null.
     */
    private IntegerField         startConType               = new IntegerField(                this, "startConType");
    private IntegerField         startNetType               = new IntegerField(                this, "startNetType");
    private IntegerField         startConState              = new IntegerField(                this, "startConState");
    private IntegerField         startServiceState          = new IntegerField(                this, "startServiceState");
    private StringField          startNetOperator           = new StringField(                this, "startNetOperator");
    private StringField          startNetOperatorName       = new StringField(                this, "startNetOperatorName");
    private BooleanField         startIsRoaming             = new BooleanField(                this, "startIsRoaming");
    private StringField          startSsid                  = new StringField(                this, "startSsid");
    private IntegerField         startGsmSignalStrength     = new IntegerField(                this, "startGsmSignalStrength");
    private IntegerField         startLteSignalStrength     = new IntegerField(                this, "startLteSignalStrength");
    private IntegerField         startLteRsrp               = new IntegerField(                this, "startLteRsrp");
    private IntegerField         startLac                   = new IntegerField(                this, "startLac");
    private IntegerField         startCid                   = new IntegerField(                this, "startCid");
    private IntegerField         startDbm                   = new IntegerField(                this, "startDbm");
    private StringField          startIp                    = new StringField(                this, "startIp");
    private StringField          startIsp                   = new StringField(                this, "startIsp");
    private StringField          startApn                   = new StringField(                this, "startApn");
    private DateField            endTime = new DateField(this, "endTime");
    private DoubleField          endPosLongitude            = new DoubleField(                  this, "endPosLongitude");
    private DoubleField          endPosLatitude             = new DoubleField(                  this, "endPosLatitude");
    private IntegerField         endPosAccuracy             = new IntegerField(                 this, "endPosAccuracy");
    private DateField            endPosTime                 = new DateField(                  this, "endPosTime");
    private BooleanField         endPosIsFromMock           = new BooleanField(                 this, "endPosIsFromMock");
    private BooleanField         endPosMockEnabled          = new BooleanField(                 this, "endPosMockEnabled");
    private IntegerField         endConType                 = new IntegerField(                 this, "endConType");
    private IntegerField         endNetType                 = new IntegerField(                 this, "endNetType");
    private IntegerField         endConState                = new IntegerField(                 this, "endConState");
    private StringField          endNetOperator             = new StringField(                 this, "endNetOperator");
    private BooleanField         endIsRoaming               = new BooleanField(                 this, "endIsRoaming");
    private IntegerField         endGsmSignalStrength       = new IntegerField(                 this, "endGsmSignalStrength");
    private IntegerField         endLteSignalStrength       = new IntegerField(                 this, "endLteSignalStrength");
    private IntegerField         endLteRsrp                 = new IntegerField(                 this, "endLteRsrp");
    private IntegerField         endLac                     = new IntegerField(                 this, "endLac");
    private IntegerField         endCid                     = new IntegerField(                 this, "endCid");
    private IntegerField         endDbm                     = new IntegerField(                 this, "endDbm");
    private StringField          endApn                     = new StringField(                 this, "endApn");
    /**
     * Set by a Composite parent while it prepares its children: compositeId holds the parent
     * object and compositeOrder holds this test's zero-based position among them.
     */
    private CompositeField       compositeId                = new CompositeField( this, "compositeId");
    private IntegerField         compositeOrder             = new IntegerField(                 this, "compositeOrder");
    private BooleanField         success                    = new BooleanField(                 this, "success");
    private StringField          error                      = new StringField(                 this, "error");
    /**
     * state and originator hold integer codes, which getTestState and getOriginator decode back
     * into enums.
     */
    private IntegerField         state                      = new IntegerField(                 this, "state");
    private IntegerField         originator                 = new IntegerField(                 this, "originator");

    /**
     * Built on first access by getCurrentTarget and reused afterwards; clearTarget drops it so the
     * next access builds a fresh one.
     */
    private T cachedTarget;

    /**
     * Returns a holder backed by a ParseTestExporter for the given class and name, instead of a
     * bare instance.
     */
    public static <T extends BaseParseTest> ValueHolder<T> create(Class<T> type, String name) {
        return new ParseTestExporter<>(type, name);
    }


    private void setSuccess(Boolean value) {
        success.setValue(value);
    }

    @Override
    public void finish() {
        // Ending the run only copies the runnable's outcome into the report, through verify and
        // checkTarget.
        verify();
    }

    public abstract TestType getTestType();


    /**
     * Unboxes the stored flag, so a value must have been written first, normally by checkTarget.
     */
    public boolean isSuccess() {
        return (Boolean) success.getValue();
    }

    public TestState getTestState() {
        // The stored code is decoded with TestState.fromCode; setState writes UNKNOWN for null so
        // that a code is always present once it has been called.
        return TestState.fromCode(((Integer) state.getValue()).intValue());
    }

    public TestRunner.TestOrigin getOriginator() {
        return TestRunner.TestOrigin.fromValue(((Integer) originator.getValue()).intValue());
    }

    /**
     * Called only by getCurrentTarget, and only while nothing is cached. After clearTarget the
     * next access calls it again.
     */
    public abstract T createTarget();

    public void clearTarget() {
        cachedTarget = null;
    }

    /**
     * If createTarget returns null, nothing is cached and the next call tries again.
     */
    public T getCurrentTarget() {
        if (cachedTarget == null) {
            cachedTarget = createTarget();
        }
        return cachedTarget;
    }

    /**
     * Empty hook. isReady calls process every time, so an override may run more than once on the
     * same runnable and must tolerate that.
     */
    protected void onPrepare(T target) {

    }

    /**
     * Final so every subclass prepares through onPrepare, creating the runnable first if needed.
     */
    public final void process() {
        onPrepare(getCurrentTarget());
    }

    /**
     * Success mirrors the target's succeeded flag. An error is written only when the target has
     * not succeeded and has a non-null error. A target that succeeded leaves any earlier error
     * value untouched.
     */
    protected void checkTarget(T target) {
        boolean succeeded = target.hasSucceeded();
        setSuccess(succeeded);
        if (!succeeded) {
            String message = target.getError();
            if (message != null) {
                setError(message);
            }
        }
    }

    /**
     * Final entry point used by finish. The hook that does the work is checkTarget, which
     * subclasses may override.
     */
    public final void verify() {
        checkTarget(getCurrentTarget());
    }

    @Override
    public int getProgress() {
        return getCurrentTarget().getProgress();
    }

    @Override
    public void execute() {
        getCurrentTarget().execute();
    }

    @Override
    public boolean isReady() {
        // Preparation happens here, so the runnable is configured with the report's current values
        // just before the readiness check. The null test covers a createTarget that returned
        // nothing.
        process();
        T target = getCurrentTarget();
        return target != null && target.isReady();
    }

    public enum TestType {
        UNKNOWN(),
        LATENCY(),
        DOWNLOAD(),
        UPLOAD(),
        COMPOSITE(),
        BEST_TARGET(),
        WARM_UP(),
        STREAMING(),
        YOUTUBE();

        /**
         * Six of the nine types are measurable; UNKNOWN, BEST_TARGET and WARM_UP return false.
         */
        public boolean isMeasurable() {
            return this == LATENCY || this == DOWNLOAD || this == UPLOAD || this == COMPOSITE || this == STREAMING
                   || this == YOUTUBE;
        }
    }


    public void setOriginator(TestRunner.TestOrigin value) {
        // Null is stored as UNKNOWN's value, so getOriginator always has a value to decode once
        // this has been called.
        originator.setValue((value == null ? TestRunner.TestOrigin.UNKNOWN : value).getValue());

    }


    public void setStartTime(Date value) {startTime.setValue(value); }

    public void setStartPosLongitude(Double value) {startPosLongitude.setValue(value); }

    public void setStartPosLatitude(Double value) {startPosLatitude.setValue(value); }

    public void setStartAccuracy(Integer value) {startPosAccuracy.setValue(value); }

    public void setStartPosTime(Date value) {startPosTime.setValue(value); }

    public void setStartPosIsFromMock(Boolean value) {startPosIsFromMock.setValue(value); }

    public void setStartMockEnabled(Boolean value) {startPosMockEnabled.setValue(value); }

    public void setStartConType(ConnectionTypeMetric.ConnectionType value) {
        startConType.setValue((value == null ? ConnectionTypeMetric.ConnectionType.UNKNOWN : value).getCode());

    }

    public void setStartNetType(NetworkTypeMetric.NetworkType value) {
        startNetType.setValue((value == null ? NetworkTypeMetric.NetworkType.UNKNOWN : value).getCode());

    }

    public void setStartConState(Integer value) {startConState.setValue(value); }

    public void setStartServiceState(Integer value) {startServiceState.setValue(value); }

    public void setStartNetOperator(String value) {startNetOperator.setValue(value);}

    public void setStartNetOperatorName(String value) { startNetOperatorName.setValue(value); }

    public void setStartIsRoaming(Boolean value) {startIsRoaming.setValue(value); }

    public void setStartSsid(String value)  {startSsid.setValue(value);  }

    public void setStartGsmSignalStrength(Integer value) { startGsmSignalStrength.setValue(value); }

    public void setStartLteSignalStrength(Integer value) {startLteSignalStrength.setValue(value); }

    public void setStartLteRsrp(Integer value) { startLteRsrp.setValue(value); }

    public void setStartLac(Integer value) { startLac.setValue(value); }

    public void setStartCid(Integer value) { startCid.setValue(value); }

    public void setStartDbm(Integer value) {startDbm.setValue(value); }

    public void setStartApn(String value) {startApn.setValue(value); }

    /**
     * Also moves the report's created time to the end time, in milliseconds since the epoch. A
     * null end time clears endTime but leaves the created time as it was.
     */
    public void setEndTime(Date value) {
        endTime.setValue(value);
        if (value != null) {
            setCreatedTime(value.getTime());
        }
    }

    public void setEndPosLongitude(Double value) {endPosLongitude.setValue(value); }

    public void setEndPosLatitude(Double value) {endPosLatitude.setValue(value); }

    public void setEndPosAccuracy(Integer value) {endPosAccuracy.setValue(value); }

    public void setEndPosTime(Date value) {endPosTime.setValue(value); }

    public void setEndPosIsFromMock(Boolean value) {endPosIsFromMock.setValue(value); }

    public void setEndPosMockEnabled(Boolean value) {endPosMockEnabled.setValue(value); }

    public void setEndConType(ConnectionTypeMetric.ConnectionType value) {
        endConType.setValue((value == null ? ConnectionTypeMetric.ConnectionType.UNKNOWN : value).getCode());

    }

    public void setEndNetType(NetworkTypeMetric.NetworkType value) {
        endNetType.setValue((value == null ? NetworkTypeMetric.NetworkType.UNKNOWN : value).getCode());

    }

    public void setEndConState(Integer value) {endConState.setValue(value); }

    public void setEndNetOperator(String value)  {endNetOperator.setValue(value);}

    public void setEndIsRoaming(Boolean value) {endIsRoaming.setValue(value);}

    public void setEndGsmSignalStrength(Integer value) { endGsmSignalStrength.setValue(value); }

    public void setEndLteSignalStrength(Integer value){ endLteSignalStrength.setValue(value); }

    public void setEndLteRsrp(Integer value){ endLteRsrp.setValue(value); }

    public void setEndLac(Integer value) { endLac.setValue(value); }

    public void setEndCid(Integer value) { endCid.setValue(value); }

    public void setEndDbm(Integer value) { endDbm.setValue(value); }

    public void setEndApn(String value) { endApn.setValue(value); }

    /**
     * Stores the parent object itself, not an id value; Composite calls this for each child it
     * prepares.
     */
    public void setCompositeId(Composite value) { compositeId.setValue(value); }

    public void setCompositeOrder(Integer value) {compositeOrder.setValue(value); }

    /**
     * Null is stored as the UNKNOWN code, so getTestState can always decode the field.
     */
    public void setState(TestState value) {state.setValue((value == null ? TestState.UNKNOWN : value).getCode()); }

    public void setError(String value) {error.setValue(value); }


}
