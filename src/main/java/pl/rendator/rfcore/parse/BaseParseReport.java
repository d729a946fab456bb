/*
 * Base for report records that adds user, device and version fields and saves through a
 * ComponentStore. save looks up the holder registered for the runtime class and gives it this
 * object via setValue. createQuery builds a ParseExporter for a record type and its Parse class
 * name, and createQueryFor builds a SingleValueHolder for any type.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseUser;

import pl.rendator.rfcore.ComponentStore;
import pl.rendator.rfcore.holder.SingleValueHolder;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.database.ParseExporter;

public abstract class BaseParseReport extends BaseParseObject {

    public static final String TAG = BaseParseObject.class.getSimpleName();

    private ParseField.UserField user = new ParseField.UserField(this, "user");
    private ParseField.DeviceField device = new ParseField.DeviceField(this, "device");
    private ParseField.IntegerField version = new ParseField.IntegerField(this, "version");

    public static <T extends ParseRecordBase> ValueHolder<T> createQuery(Class<T> type, String objectType) {
        return new ParseExporter<>(type, objectType);
    }

    private ValueHolder findQuery(ComponentStore store, Class clz) {
        return store.get(clz);
    }

    public static <T> ValueHolder<T> createQueryFor(Class<T> type) {
        return new SingleValueHolder<>(type);
    }

    public void setUser(ParseUser user) {
        this.user.setValue(user);
    }

    public void setVersion(Integer version) {
        this.version.setValue(version);
    }

    /**
     * Uses getClass(), so each subclass is saved through its own holder, and any HolderException
     * propagates to the caller.
     */
    public void save(ComponentStore store) {
        findQuery(store, getClass()).setValue(this);
    }

    public void setDevice(Device device) {
        this.device.setValue(device);
    }

    /**
     * Same lookup as save, but a HolderException is swallowed; any other exception still
     * propagates.
     */
    public void saveQuietly(ComponentStore store) {
        try {
            findQuery(store, getClass()).setValue(this);
        } catch (ValueHolder.HolderException exception) {
            // failures are ignored here
        }
    }
}
