/*
 * Parse record "Device" made of ParseField descriptors: many string fields, an integer sdk and an
 * integer resaved counter. Each accessor casts its descriptor's getValue result to String or
 * Integer. The static isSameDevice compares two records field by field through
 * ParseHelper.equalsSafe.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

import pl.rendator.rfcore.analytics.ParseHelper;

@ParseClassName("Device")
public class Device extends BaseParseObject {

    public static final String TAG = Device.class.getSimpleName();

    private ParseField.StringField appName = new ParseField.StringField(this, "appName");
    private ParseField.StringField appVersion = new ParseField.StringField(this, "appVersion");
    /**
     * installationId is compared like the other fields, so two records that differ only in it are
     * different devices.
     */
    private ParseField.StringField installationId = new ParseField.StringField(this, "installationId");

    /**
     * sdk is the only Integer among the compared fields, and its getter returns the boxed value.
     */
    private ParseField.IntegerField sdk = new ParseField.IntegerField(this, "sdk");
    private ParseField.StringField release = new ParseField.StringField(this, "release");
    private ParseField.StringField device = new ParseField.StringField(this, "device");
    private ParseField.StringField hardware = new ParseField.StringField(this, "hardware");
    private ParseField.StringField radio = new ParseField.StringField(this, "radio");
    private ParseField.StringField manufacturer = new ParseField.StringField(this, "manufacturer");
    private ParseField.StringField model = new ParseField.StringField(this, "model");
    private ParseField.StringField product = new ParseField.StringField(this, "product");
    private ParseField.StringField serial = new ParseField.StringField(this, "serial");

    private ParseField.StringField deviceId = new ParseField.StringField(this, "deviceId");
    private ParseField.StringField deviceSoftwareVersion = new ParseField.StringField(this, "deviceSoftwareVersion");
    private ParseField.StringField subscriberId = new ParseField.StringField(this, "subscriberId");
    private ParseField.StringField line1Number = new ParseField.StringField(this, "line1Number");
    private ParseField.StringField simOperator = new ParseField.StringField(this, "simOperator");
    private ParseField.StringField simSerialNumber = new ParseField.StringField(this, "simSerialNumber");

    private ParseField.IntegerField resaved = new ParseField.IntegerField(this, "resaved");

    /**
     * For two records where compareParseObjects gives null and that match on everything but model,
     * the walk passes appName through manufacturer and returns false at model.
     */
    public static boolean isSameDevice(Device oldValue, Device newValue) {
        Boolean result;

        // The Boolean is tri-state here: true or false ends the check at once, and only null goes
        // on to the field comparison.
        result = ParseHelper.compareParseObjects(oldValue, newValue);
        if (result != null) {
            return result;
        }
        // App identity is compared first, in this order: name, version, then installation id.
        if (!ParseHelper.equalsSafe(oldValue.getAppName(), newValue.getAppName())) {
            return false;
        }

        if (!ParseHelper.equalsSafe(oldValue.getAppVersion(), newValue.getAppVersion())) {
            return false;
        }


        if (!ParseHelper.equalsSafe(oldValue.getInstallationId(), newValue.getInstallationId())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getSdk(), newValue.getSdk())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getRelease(), newValue.getRelease())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getDevice(), newValue.getDevice())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getHardware(), newValue.getHardware())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getRadio(), newValue.getRadio())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getManufacturer(), newValue.getManufacturer())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getModel(), newValue.getModel())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getProduct(), newValue.getProduct())) {
            return false;
        }
        // The fields from deviceId to simSerialNumber are compared in declaration order, with
        // serial after them.
        if (!ParseHelper.equalsSafe(oldValue.getDeviceId(), newValue.getDeviceId())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getDeviceSoftwareVersion(), newValue.getDeviceSoftwareVersion())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getSubscriberId(), newValue.getSubscriberId())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getLine1Number(), newValue.getLine1Number())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getSimOperator(), newValue.getSimOperator())) {
            return false;
        }
        if (!ParseHelper.equalsSafe(oldValue.getSimSerialNumber(), newValue.getSimSerialNumber())) {
            return false;
        }

        // serial is checked last although it is declared before deviceId; the order only changes
        // which mismatch is found first, not the result.
        if (!ParseHelper.equalsSafe(oldValue.getSerial(), newValue.getSerial())) {
            return false;
        }

        // Reached only when every compared field matches. Resaved is never compared, so devices
        // differing only in it count as the same device.
        return true;
    }

    /**
     * Each setter passes the value straight to its descriptor, and nothing is checked or converted
     * here.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion.setValue(appVersion);
    }

    public void setAppName(String appName) {
        this.appName.setValue(appName);
    }

    public void setInstallationId(String installationId) {
        this.installationId.setValue(installationId);
    }

    public void setRelease(String release) {
        this.release.setValue(release);
    }

    public void setDevice(String device) {
        this.device.setValue(device);
    }

    public void setHardware(String hardware) {
        this.hardware.setValue(hardware);
    }

    public void setRadio(String radio) {
        this.radio.setValue(radio);
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer.setValue(manufacturer);
    }

    public void setModel(String model) {
        this.model.setValue(model);
    }

    public void setProduct(String product) {
        this.product.setValue(product);
    }

    /**
     * The cast expects a String in the field; any other stored type throws ClassCastException.
     */
    public String getAppName() {
        return (String) appName.getValue();
    }

    public void setSerial(String serial) {
        this.serial.setValue(serial);
    }

    public String getInstallationId() {
        return (String) installationId.getValue();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId.setValue(deviceId);
    }

    /**
     * Returns the boxed Integer, so whatever getValue gives, null included, is passed on
     * unchanged.
     */
    public Integer getSdk() {
        return (Integer) sdk.getValue();
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId.setValue(subscriberId);
    }

    public String getRelease() {
        return (String) release.getValue();
    }

    public void setSimOperator(String simOperator) {
        this.simOperator.setValue(simOperator);
    }

    public String getDevice() {
        return (String) device.getValue();
    }

    public String getHardware() {
        return (String) hardware.getValue();
    }

    public String getRadio() {
        return (String) radio.getValue();
    }

    public String getManufacturer() {
        return (String) manufacturer.getValue();
    }

    public String getModel() {
        return (String) model.getValue();
    }

    public String getProduct() {
        return (String) product.getValue();
    }

    public String getSerial() {
        return (String) serial.getValue();
    }

    public String getDeviceId() {
        return (String) deviceId.getValue();
    }

    public String getDeviceSoftwareVersion() {
        return (String) deviceSoftwareVersion.getValue();
    }

    public void setSdk(Integer sdk) {
        this.sdk.setValue(sdk);

    }

    public String getSubscriberId() {
        return (String) subscriberId.getValue();
    }

    public String getLine1Number() {
        return (String) line1Number.getValue();
    }

    public String getSimOperator() {
        return (String) simOperator.getValue();
    }

    public String getSimSerialNumber() {
        return (String) simSerialNumber.getValue();
    }

    /**
     * Unboxes to a primitive int, so unlike the other getters it needs a non-null stored value.
     */
    public int getResaved() {
        return (Integer) resaved.getValue();
    }

    public String getAppVersion() {
        return (String) appVersion.getValue();
    }

    public void setResaved(Integer resaved) {
        this.resaved.setValue(resaved);
    }
}
