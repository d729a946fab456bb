/*
 * Holds a dBm reading. setSingle keeps values from -140 to -44 inclusive and stores null or
 * anything else as invalid.
 */
package pl.rendator.rfcore.signal;

public class RsrpMetric extends RawMetric<Integer> {

    public RsrpMetric(String name) {
        super(name, "dBm");
    }

    @Override
    public void setSingle(Integer rawValue) {
        if (rawValue==null || rawValue < -140 || rawValue > -44 ){
            setInvalid(rawValue);
        }else {
            super.setSingle(rawValue);
        }
    }

}
