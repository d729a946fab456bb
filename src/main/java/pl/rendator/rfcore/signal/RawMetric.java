package pl.rendator.rfcore.signal;

/**
 * Same as {@link Metric} but value does not require any formatting
 *
 * @param <TRaw> - raw measurement type
 */
public class RawMetric<TRaw> extends Metric<TRaw, TRaw> {

    public RawMetric(String name, String units) {
        super(name, units);
    }

    public void setSingle(TRaw rawValue) {
        setRawValue(rawValue, rawValue);
    }

    /**
     * check is the invalid marker: a raw value that is null or equal to it marks the metric empty.
     */
    public void setBoth(TRaw rawValue, TRaw check) {
        super.update(rawValue, rawValue, check);
    }

}
