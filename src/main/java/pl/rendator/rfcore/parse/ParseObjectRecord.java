package pl.rendator.rfcore.parse;

import bolts.Task;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONObject;

/**
 * save may throw ParseException, while saveInBackground declares none and returns a Task<Void>.
 * getFile and getParseFile both read a field as a ParseFile.
 */
public interface ParseObjectRecord extends ParseRecordBase {
    boolean prepareSave(int timeout);

    boolean getBoolean(String key);

    Date getDate(String key);

    double getDouble(String key);

    ParseFile getFile(String key);

    int getInt(String key);

    JSONObject getJsonObject(String key);

    long getLong(String key);

    ParseUser getUser(String key);

    ParseFile getParseFile(String key);

    String getString(String key);

    boolean hasValue(String key);

    boolean isLoaded();

    void reset();

    void save() throws ParseException;

    Task<Void> saveInBackground();

    void setField(String key, Object value);

    void setMeta(ParseField parseField);
}
