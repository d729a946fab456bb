/*
 * Test lifecycle states, each with a fixed integer code.
 */
package pl.rendator.rfcore.parse.check;

public enum TestState {
    UNKNOWN(0),
    NEW(1),
    STARTED(2),
    FINISHED(3);

    private int code;
    TestState(int i) {
        this.code = i;
    }

    /**
     * Linear search over values; any unmatched code, such as 7, maps to UNKNOWN.
     */
    public static TestState fromCode(int code) {
        for (TestState z : values()) {
            if (z.code == code) {
                return z;
            }
        }
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }


}
