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
    boolean checkFlag(int i);

    boolean getBoolean(String str);

    Date getDate(String str);

    double getDouble(String str);

    ParseFile getFile(String str);

    int getInt(String str);

    JSONObject getJsonObject(String str);

    long getLong(String str);

    ParseUser getUser(String str);

    ParseFile getParseFile(String str);

    String getString(String str);

    boolean hasValue(String str);

    boolean isLoaded();

    void reset();

    void save() throws ParseException;

    Task<Void> saveInBackground();

    void setField(String str, Object obj);

    void setMeta(ParseField parseField);
}
