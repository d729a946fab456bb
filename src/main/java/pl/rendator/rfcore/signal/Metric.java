package pl.rendator.rfcore.signal;

/**
 * Holds a raw reading and its formatted value. The empty flag marks the invalid state, in which
 * the raw value is still kept.
 */
public class Metric<TRaw, T> {

    private String name;
    private String unit;
    private boolean empty;
    private TRaw rawValue;
    private T value;

    public Metric(String name, String unit) {
        this.name = name;
        this.unit = unit;
        empty = true;
        rawValue = null;
        this.value = null;
    }

    /**
     * All four fields change together under the instance lock, so concurrent writers cannot leave
     * a mixed state.
     */
    private synchronized void store(boolean empty, TRaw raw, T value, String unit) {
        this.rawValue = raw;
        this.value = value;
        this.empty = empty;
        this.unit = unit;
    }

    public static String format(String name, String raw, String description, String unit) {
        // E.g. format("RSRP", "-95", "-95 dBm", unit) gives "RSRP: -95 (-95 dBm)" followed by a
        // newline.
        return name + ": " + raw + " (" + description + ")\n";
    }

    public static String formatEmpty(String name) {
        return name + ": N/A\n";
    }

    /**
     * Description of value (measurement + units)
     * @return - e.g. "20 ppm"
     */
    public String describeValue() {
        // A non-empty metric can still hold a null value through setRawValue, and both cases print
        // N/A.
        if (isEmpty() || value==null) {
            return "N/A";
        } else {
            if (unit != null) {
                return value + " " + unit;
            }
            return value.toString();
        }
    }

    public void update(TRaw rawValue, T value, TRaw invalidValue) {
        updateWithUnit(rawValue, value, invalidValue, this.unit);
    }

    public void updateWithUnit(TRaw rawValue, T value, TRaw invalidValue, String unit) {
        // On the invalid path the passed unit is dropped, and setInvalid keeps the current one.
        if (rawValue == null || rawValue.equals(invalidValue)) {
            setInvalid(rawValue);
        } else {
            store(false, rawValue, value, unit);
        }
    }

    /**
     * Value formatted based on raw value
     *
     * @return formatted value
     */
    public T getValue() {
        return value;
    }

    /**
     * Sets raw value together with its formatted value
     *
     * @param rawValue - raw value
     * @param value - formatted value
     */
    public void setRawValue(TRaw rawValue, T value) {
        store(false, rawValue, value, unit);
    }

    /**
     * Get raw value
     *
     * @return raw value
     */
    public TRaw getRawValue() {
        return rawValue;
    }

    public void setInvalid(TRaw rawValue) {
        store(true, rawValue, null, unit);
    }

    /**
     * Checks if metric is in invalid state
     *
     * @return true if invalid
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Gets name of metric
     *
     * @return metric name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets units describing metric
     *
     * @return units describing metric
     */
    public String getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return formatEmpty(getName());
        } else {
            // A null raw value prints as an empty string.
            String raw = getRawValue() == null ? "" : getRawValue().toString();
            return Metric.format(getName(), raw, describeValue(), getUnit());
        }
    }

}
