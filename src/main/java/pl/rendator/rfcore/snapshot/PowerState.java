/*
 * Holds two boolean readings, power and interactive, as named metrics; create sets both, empty
 * leaves both unset.
 */
package pl.rendator.rfcore.snapshot;

import pl.rendator.rfcore.signal.RawMetric;

public class PowerState {
    public static final String TAG = PowerState.class.getSimpleName();

    private RawMetric<Boolean> power = new RawMetric<Boolean>("Power", null);
    private RawMetric<Boolean> interactive = new RawMetric<Boolean>("Interactive", null);

    private PowerState(){

    }

    /**
     * Parameters come interactive first and power second, the reverse of the field order, so
     * swapped arguments at a call site silently swap the readings.
     */
    public static PowerState create(boolean interactive, boolean power){
        PowerState res = new PowerState();
        res.power.setSingle(power);
        res.interactive.setSingle(interactive);

        return res;
    }

    public static PowerState empty(){
        return new PowerState();
    }

    public RawMetric<Boolean> getPower() {
        return power;
    }

    public RawMetric<Boolean> getInteractive() {
        return interactive;
    }

    @Override
    public String toString() {
        String res = "";
        res += power;
        res += interactive;
        return res;
    }
}
