/*
 * Parse report record "AppUsage" that stores one ApplicationUsage under the key "data" and copies
 * its start and end times out into two Date fields. Queries come from the inherited createQuery
 * factory with the same Parse class name.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

import java.util.Date;

import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.usage.ApplicationUsage;

@ParseClassName("AppUsage")
public class AppUsage extends BaseReport {

    private ParseField.ApplicationUsageField data = new ParseField.ApplicationUsageField(this, "data");
    private ParseField.DateField startDate = new ParseField.DateField(this, "startDate");
    private ParseField.DateField endDate = new ParseField.DateField(this, "endDate");

    public static ValueHolder<AppUsage> getQuery() {
        return createQuery(AppUsage.class, "AppUsage");
    }

    /**
     * A null usage is still stored as data, but startDate and endDate keep their earlier values.
     * Otherwise both getters are taken as epoch milliseconds, so 0 becomes the epoch date.
     */
    public void setUsage(ApplicationUsage usage) {
        data.setValue(usage);
        if (usage == null) {
            return;
        }
        startDate.setValue(new Date(usage.getStartDate()));
        endDate.setValue(new Date(usage.getEndDate()));
    }

    @Override
    public String getClassName() {
        return super.getClassName();
    }
}
