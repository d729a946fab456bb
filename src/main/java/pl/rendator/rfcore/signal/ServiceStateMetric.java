/*
 * Maps an integer service state code to a ServiceState constant. update looks the code up by
 * altCode and stores the constant's code together with the constant, or stores the given code
 * unchanged as invalid. isValid, mapValue and describe go through fromCode, and describe shows the
 * constant's enum name.
 */
package pl.rendator.rfcore.signal;

public class ServiceStateMetric extends Reading {

    public ServiceStateMetric(String name) {
        super(name);
    }

    @Override
    protected Object mapValue(Object value) {
        return toServiceState((Integer) value);
    }

    @Override
    protected String describe(Reading metric) {
        return ((ServiceState) (metric.getValue())).toString();
    }

    /**
     * Example: update(2) stores raw 2 with EMERGENCY_ONLY, while update(-1) or update(7) resolves
     * to UNKNOWN and is stored as invalid.
     */
    public void update(int code) {
        ServiceState state = ServiceState.fromAltCode(code);
        if (state == ServiceState.UNKNOWN) {
            setInvalid(code);
        } else {
            setRawValue(state.code, state);
        }
    }



    protected boolean isKnown(Integer code) {
        return ServiceState.fromCode(code) != ServiceState.UNKNOWN;
    }

    protected ServiceState toServiceState(Integer code) {
        return ServiceState.fromCode(code);
    }

    @Override
    protected boolean isValid(Object value) {
        return isKnown((Integer) value);
    }

    public enum ServiceState {
        UNKNOWN(-1, -1),
        EMERGENCY_ONLY(2, 2),
        IN_SERVICE(0, 0),
        OUT_OF_SERVICE(1, 1),
        POWER_OFF(3, 3),
        ;

        private final int code;
        private final int altCode;

        ServiceState(int code, int altCode) {
            this.code = code;
            this.altCode = altCode;
        }

        /**
         * Negative codes return UNKNOWN before the scan, so UNKNOWN's own code -1 is never matched
         * here. Codes 0 to 3 each map to exactly one constant.
         */
        public static ServiceState fromCode(int code) {
            if (code < 0) {
                return UNKNOWN;
            }
            for (ServiceState nt : ServiceState.values()) {
                if (nt.code == code) {
                    return nt;
                }
            }
            return UNKNOWN;
        }

        public static ServiceState fromAltCode(int altCode) {
            for (ServiceState nt : ServiceState.values()) {
                if (nt.altCode == altCode) {
                    return nt;
                }
            }
            return UNKNOWN;
        }

    }

}
