/*
 * Shows a location-fix time, stored as epoch milliseconds, as formatted date-time text, or N/A
 * when the metric is empty or holds a null value.
 */
package pl.rendator.rfcore.snapshot.signal;

import pl.rendator.rfcore.signal.RawMetric;
import pl.rendator.rfcore.snapshot.Formatters;

/**
 * Time of a location fix in epoch milliseconds, described as a date and time.
 */
public class FixDateMetric extends RawMetric<Long> {

    public FixDateMetric(String name) {
        super(name, null);
    }

    @Override
    public String describeValue() {
        if (isEmpty() || getValue() == null) {
            return "N/A";
        }
        return Formatters.dateTimeFormatter.formatMillis(getValue());
    }
}
