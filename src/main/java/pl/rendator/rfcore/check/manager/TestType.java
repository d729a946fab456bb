/*
 * Numeric codes for test kinds; valueOf(int) maps a code back, giving UNKNOWN for any unlisted
 * code such as 7.
 */
package pl.rendator.rfcore.check.manager;

public enum TestType {

    UNKNOWN(0),
    PING(1),
    FULL(2),
    VIDEO(3),
    FULL_AND_VIDEO(4),
    VIDEO_PRO(5),
    FULL_AND_VIDEO_PRO(6);

    private int mValue;

    TestType(int value) {
        mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    public static TestType valueOf(int value) {
        for (TestType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
