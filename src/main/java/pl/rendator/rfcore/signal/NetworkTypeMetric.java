/*
 * Maps an integer network code to a NetworkType constant that carries a display label and downlink
 * and uplink rates in kbps. update looks the code up by altCode. On a match it stores the
 * constant's own code as the raw value, with the constant as the value; otherwise it stores the
 * code as invalid. mapValue, isValid and describe work from a stored Integer code through
 * fromCode, and describe shows the label.
 */
package pl.rendator.rfcore.signal;

public class NetworkTypeMetric extends Reading {

    public NetworkTypeMetric(String name) {
        super(name);
    }

    @Override
    protected Object mapValue(Object value) {
        return toNetworkType((Integer) value);
    }

    @Override
    protected String describe(Reading metric) {
        // Casts the reading's value to NetworkType, so that value must already be a mapped
        // constant.
        return ((NetworkType) (metric.getValue())).getLabel();
    }

    /**
     * Example: update(13) stores raw 13 with LTE, update(50) finds no match and stores -50 as
     * invalid, and update(0) matches UNKNOWN and stores 0 as invalid. Because an unmatched
     * positive code is negated, the invalid raw value is never positive.
     */
    public void update(int code) {
        NetworkType type = NetworkType.fromAltCode(code);
        if (type == NetworkType.UNKNOWN) {
            setInvalid(code > 0 ? -code : code);
        } else {
            setRawValue(type.getCode(), type);
        }
    }

    /**
     * Returns false for negative codes and also for 0, since fromCode(0) returns UNKNOWN, whose
     * code is 0.
     */
    protected boolean isKnown(Integer code) {
        return NetworkType.fromCode(code) != NetworkType.UNKNOWN;
    }

    protected NetworkType toNetworkType(Integer code) {
        return NetworkType.fromCode(code);
    }

    @Override
    protected boolean isValid(Object value) {
        return isKnown((Integer) value);
    }

    public enum NetworkType {
        UNKNOWN(0, 0, "?", -1, -1),
        GPRS(1, 1, "GPRS", 10000, 5000),
        EDGE(2, 2, "EDGE", 29500, 14750),
        UMTS(3, 3, "UMTS", 48000, 7500),
        CDMA(4, 4, "CDMA", 48000, 7500),
        EVDO_0(5, 5, "EVDO 0", 250000, 18000),
        EVDO_A(6, 6, "EVDO A", 387500, 225000),
        ONE_X_RTT(7, 7, "1xRTT", 18000, 18000),
        HSDPA(8, 8, "HSDPA", 1800000, 712500),
        HSUPA(9, 9, "HSUPA", 1800000, 712500),
        HSPA(10, 10, "HSPA", 1800000, 712500),
        IDEN(11, 11, "iDEN", -1, -1),
        EVDO_B(12, 12, "EVDO B", 1800000, 712500),
        LTE(13, 13, "LTE", 56250000, 12500000),
        EHRPD(14, 14, "eHRPD", -1, -1),
        HSPAP(15, 15, "HSPA+", 5275000, 2500000),
        WCDMA(100, 100, "WCDMA", 48000, 7500),
        GSM(16, 16, "GSM", 56250000, 12500000),
        SCDMA(17, 17, "SCDMA", 56250000, 12500000),
        IWLAN(18, 18, "IWLAN", 56250000, 12500000),
        LTE_CA(19, 19, "LTE+", 56250000, 12500000);


        private final int code;
        // second code, matched by fromAltCode
        private final int altCode;
        private final String label;
        private final int downlinkKbps;
        private final int uplinkKbps;

        NetworkType(int code, int altCode, String label, int downlinkKbps, int uplinkKbps) {
            this.code = code;
            this.altCode = altCode;
            this.label = label;
            this.downlinkKbps = downlinkKbps;
            this.uplinkKbps = uplinkKbps;
        }

        /**
         * Negative codes return UNKNOWN before the scan. Otherwise the first constant in
         * declaration order with a matching code wins, and no match also gives UNKNOWN.
         */
        public static NetworkType fromCode(int code) {
            if (code < 0) {
                return UNKNOWN;
            }
            for (NetworkType nt : NetworkType.values()) {
                if (nt.code == code) {
                    return nt;
                }
            }
            return UNKNOWN;
        }

        public static NetworkType fromAltCode(int altCode) {
            for (NetworkType nt : NetworkType.values()) {
                if (nt.altCode == altCode) {
                    return nt;
                }
            }
            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        public int getDownlinkKbps() {
            return downlinkKbps;
        }

        public int getUplinkKbps() {
            return uplinkKbps;
        }
    }

}
