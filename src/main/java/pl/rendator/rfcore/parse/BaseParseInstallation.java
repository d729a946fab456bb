/*
 * Base for installation records that collects ParseField descriptors through setMeta and answers
 * the ParseObjectRecord pin contract with fixed values.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseParseInstallation extends ParseInstallation implements ParseObjectRecord {

    private List<ParseField> properties = new ArrayList<>();

    @Override
    public void setMeta(ParseField field) {
        properties.add(field);
    }

    public List<ParseField> getProperties() {
        return properties;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public Long getPinId() {
        return -1L;
    }

    /**
     * Ignores the id, so isPinned stays false and getPinId stays -1.
     */
    @Override
    public void setPinIdValue(Long pinId) {

    }

    @Override
    public ParseRecordBase.ParseRecordState getState() {
        return new ParseRecordBase.ParseRecordState();
    }
}
