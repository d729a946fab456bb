/*
 * Converts an ASU count from 0 to 31 into dBm and stores null or anything outside that range as
 * invalid.
 */
package pl.rendator.rfcore.signal;

public class RssiMetric extends Metric<Integer, Integer> {

    public RssiMetric(String name) {
        super(name, "dBm");
    }

    @Override
    public String describeValue() {
        if (isEmpty()) {
            return "N/A";
        } else {
            StringBuilder sb = new StringBuilder();
            Integer r = getRawValue();
            if (r == 31) {
                sb.append("> -51");
            } else {
                sb.append(getValue());
            }
            sb.append(" ").append(getUnit());
            return sb.toString();
        }
    }

    public void setAsu(Integer rawValue) {
        if (rawValue == null || rawValue < 0 || rawValue > 31) {
            setInvalid(rawValue);
        } else {
            // Example: 0 gives -113, 20 gives -73, and 31 gives -51, which describeValue shows as
            // "> -51 dBm" instead.
            Integer v = 2 * rawValue - 113;
            setRawValue(rawValue, v);
        }
    }
}
