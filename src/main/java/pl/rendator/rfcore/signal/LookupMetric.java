/*
 * setSingle accepts an integer reading only when the label table has an entry for it, and
 * describeValue shows that entry in place of the number.
 */
package pl.rendator.rfcore.signal;

import android.util.SparseArray;

public class LookupMetric extends RawMetric<Integer> {

    private SparseArray<String> labels;

    public LookupMetric(String name, SparseArray<String> labels) {
        super(name, null);
        this.labels = labels;
    }

    /**
     * Falls back to the decimal number when the table is null or has no entry for the value.
     */
    private String labelFor(int r) {
        if (labels == null) {
            return Integer.toString(r);
        } else {
            String l = labels.get(r);
            if (l == null) {
                return Integer.toString(r);
            } else {
                return l;
            }
        }
    }

    private boolean hasLabel(int r) {
        return labels != null && labels.get(r) != null;
    }


    @Override
    public String describeValue() {
        if (isEmpty()) {
            return "N/A";
        } else {
            return labelFor(getValue());
        }
    }

    @Override
    public void setSingle(Integer rawValue) {
        // A null value or a value with no entry is stored as invalid, so with a null table every
        // call here is invalid.
        if (rawValue == null || !hasLabel(rawValue)) {
            setInvalid(rawValue);
        } else {
            super.setSingle(rawValue);
        }
    }
}
