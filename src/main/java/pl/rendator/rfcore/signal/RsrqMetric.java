/*
 * Turns a raw integer from -34 to 0 into a dB value and stores null or anything outside that range
 * as invalid. describeValue shows raw -34 as ">= -3 dB".
 */
package pl.rendator.rfcore.signal;

public class RsrqMetric extends Metric<Integer, Double> {

    public RsrqMetric(String name) {
        super(name, "dB");
    }

    @Override
    public String describeValue() {
        if (isEmpty()) {
            return "N/A";
        } else {
            StringBuilder sb = new StringBuilder();
            Integer r = getRawValue();
            if (r == -34) {
                sb.append(">= -3");
            } else {
                sb.append(getValue());
            }
            sb.append(" ").append(getUnit());
            return sb.toString();
        }
    }

    public void setChecked(Integer rawValue) {
        if (rawValue == null || rawValue < -34 || rawValue > 0) {
            setInvalid(rawValue);
        } else {
            // Example: raw -34 gives -(-34 + 39) / 2 = -2.5 and raw 0 gives -19.5. The 39.0 keeps
            // the half steps.
            double v = -(rawValue + 39.0) / 2;
            setRawValue(rawValue, v);
        }
    }
}
