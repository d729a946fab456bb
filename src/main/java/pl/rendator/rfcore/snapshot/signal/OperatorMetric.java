/*
 * Holds a mobile operator as a metric built from two strings, the display name and the numeric
 * code.
 */
package pl.rendator.rfcore.snapshot.signal;

import pl.rendator.rfcore.signal.RawMetric;

/**
 * Operator: the value is the numeric MCC+MNC code (the name when there is no code), the raw value
 * the display name.
 */
public class OperatorMetric extends RawMetric<String> {

    public OperatorMetric(String name) {
        super(name, null);
    }

    @Override
    public void setBoth(String operatorName, String operatorNumeric) {
        if (operatorName == null && operatorNumeric == null) {
            setInvalid(null);
        } else {
            // When the code is missing the name is passed in both positions, so an operator known
            // only by name still gets a value.
            setRawValue(operatorName, operatorNumeric != null ? operatorNumeric : operatorName);
        }
    }
}
