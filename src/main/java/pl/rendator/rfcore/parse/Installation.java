/*
 * Parse installation record "_Installation" that reads and writes its keys directly through
 * ParseHelper and ParseObject getters, not through ParseField descriptors. Its save, pin and dirty
 * hooks each pass the call to the linked Device when there is one, ignore its result and return
 * true. A failing Device check therefore never blocks the installation.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;
import com.parse.ParseUser;

import java.util.Date;

import pl.rendator.rfcore.analytics.ParseHelper;

@ParseClassName("_Installation")
public class Installation extends BaseParseInstallation {

    public void setDeviceId(String deviceId) {
        ParseHelper.putField(this, "deviceId", deviceId);
    }

    public void setSerial(String serial) {
        ParseHelper.putField(this, "serial", serial);
    }

    public void setRfSdkVersion(String version) {
        ParseHelper.putField(this, "rfSdkVersion", version);
    }

    public void setLanguage(String value) {
        ParseHelper.putField(this, "language", value);
    }

    /**
     * Refreshes only descriptors registered through setMeta; this class declares none of its own.
     */
    public void reset() {
        for (ParseField field : getProperties()) {
            field.refresh();
        }
    }

    public ParseUser getUser() {
        return ParseHelper.getUserField(this, "user");
    }

    public Device getDevice() {
        return ParseHelper.getObjectField(this, "device", Device.class);
    }

    public String getDeviceId() {
        return ParseHelper.getStringField(this, "deviceId");
    }

    public String getSerial() {
        return ParseHelper.getStringField(this, "serial");
    }

    /**
     * ParseObject.getInt returns 0 for a missing key, so an installation without eulaVersion reads
     * as version 0.
     */
    public int getEulaVersion() {
        return getInt("eulaVersion");
    }

    public String getRfSdkVersion() {
        return getString("rfSdkVersion");
    }

    public String getLanguage() {
        return getString("language");
    }

    public void setUser(ParseUser user) {
        ParseHelper.putField(this, "user", user);
    }

    public void setAutoSave(Date value) {
        ParseHelper.putField(this, "autoSave", value);
    }

    public void setDevice(Device device) {
        ParseHelper.putField(this, "device", device);
    }

    /**
     * A user that ParseHelper does not report as logged in is cleared before saving. The device's
     * own prepareSave result is ignored.
     */
    public boolean prepareSave(int timeout) {
        if (!ParseHelper.isUserLoggedIn(getUser())) {
            setUser(null);
        }
        Device device = getDevice();
        if (device != null) {
            device.prepareSave(timeout);
        }
        return true;
    }

    public void setEulaVersion(int version) {
        ParseHelper.putField(this, "eulaVersion", version);
    }

    public boolean preparePin() {
        Device device = getDevice();
        if (device != null) {
            device.preparePin();
        }
        return true;
    }

    public boolean isDirty() {
        Device device = getDevice();
        if (device != null) {
            device.isDirty();
        }
        return true;
    }
}
