/*
 * Declares the contract for records that carry a Parse object id, a local pin id and a dirty flag,
 * and that expose their state. ParseRecordState is a plain holder for that state: JSON data, class
 * name, pin id, created time, object id and the list of saved keys. Its setters store the given
 * references without copying or validation. A caller that later changes the JSONObject or list it
 * passed in therefore also changes the state.
 */
package pl.rendator.rfcore.parse;

import java.util.List;

import org.json.JSONObject;

public interface ParseRecordBase {
    String getObjectId();

    Long getPinId();

    boolean isDirty();

    boolean isPinned();

    boolean preparePin();

    void setPinIdValue(Long pinId);

    ParseRecordState getState();

    /**
     * Class name of the record (the Parse class name).
     */
    String getClassName();

    public static class ParseRecordState {
        private JSONObject data;
        private String className;
        private Long pinId;
        private Long createdTime;
        private String objectId;
        private List<String> savedKeys;

        public String getClassName() {
            return this.className;
        }

        public void setPinId(Long pinId) {
            this.pinId = pinId;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setSavedKeys(List<String> savedKeys) {
            this.savedKeys = savedKeys;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }

        public String getObjectId() {
            return this.objectId;
        }

        public void setCreatedTime(Long createdTime) {
            this.createdTime = createdTime;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public Long getPinId() {
            return this.pinId;
        }

        public Long getCreatedTime() {
            return this.createdTime;
        }

        public JSONObject getData() {
            return this.data;
        }

        public List<String> getSavedKeys() {
            return this.savedKeys;
        }
    }
}
