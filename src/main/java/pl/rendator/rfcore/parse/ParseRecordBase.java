package pl.rendator.rfcore.parse;

import java.util.List;

import org.json.JSONObject;

/**
 * getPinId returns a boxed Long, so callers must allow for null.
 */
public interface ParseRecordBase {
    String getObjectId();

    Long getPinId();

    boolean isDirty();

    boolean isPinned();

    boolean isSaved();

    void setPinIdValue(Long l);

    ParseRecordState getState();

    /**
     * Class name of the record (the Parse class name).
     */
    String getClassName();

    /**
     * Plain holder with no validation, and every field is null until set. Setters keep the
     * references they are given, so later changes to a passed-in list or JSONObject show through
     * the getters.
     */
    public static class ParseRecordState {
        private JSONObject extra;
        private String label;
        private Long pinId;
        private Long revision;
        private String tag;
        private List<String> tags;

        public String getLabel() {
            return this.label;
        }

        public void setPinId(Long pinId) {
            this.pinId = pinId;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public void setExtra(JSONObject extra) {
            this.extra = extra;
        }

        public String getTag() {
            return this.tag;
        }

        public void setRevision(Long revision) {
            this.revision = revision;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public Long getPinId() {
            return this.pinId;
        }

        public Long getRevision() {
            return this.revision;
        }

        public JSONObject getExtra() {
            return this.extra;
        }

        public List<String> getTags() {
            return this.tags;
        }
    }
}
