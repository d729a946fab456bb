/*
 * Typed accessors over a Parse object of class "Command". Each schedule, live and test field pairs
 * a has-check with a getter that reads the stored integer, and the action and test numbers are
 * mapped onto enums.
 */
package pl.rendator.rfcore.parse.live;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import pl.rendator.rfcore.check.manager.TestType;

@ParseClassName("Command")
public class Command extends ParseObject {

    /**
     * Reads the integer stored under "action" and maps it through Action.fromCode, so an
     * unrecognised number yields UNKNOWN rather than an error.
     */
    public Action getAction() {
        return Action.fromCode(getInt("action"));
    }

    public enum Action {
        UNKNOWN(0),
        STOP(1);

        private int code;

        Action(int code) {
            this.code = code;
        }

        /**
         * Scans all constants in turn; a code without a match, such as 7, falls back to UNKNOWN.
         */
        public static Action fromCode(int code) {
            for (Action action : values()) {
                if (action.code == code) return action;
            }

            return UNKNOWN;
        }
    }


    /**
     * True when at least one of the five schedule fields is present; liveInterval, test and action
     * do not count.
     */
    public boolean hasSchedule() {
        return hasScheduleInterval()
                || hasScheduleMaxCount()
                || hasScheduleMinDistance()
                || hasScheduleStartAt()
                || hasScheduleRepeatInterval();
    }

    public boolean hasScheduleInterval() {
        return has("scheduleInterval");
    }

    public int getScheduleInterval() {
        return getInt("scheduleInterval");
    }

    public boolean hasScheduleMaxCount() {
        return has("scheduleMaxCount");
    }

    public int getScheduleMaxCount() {
        return getInt("scheduleMaxCount");
    }

    public boolean hasScheduleMinDistance() {
        return has("scheduleMinDistance");
    }

    public int getScheduleMinDistance() {
        return getInt("scheduleMinDistance");
    }

    public boolean hasScheduleStartAt() {
        return has("scheduleStartAt");
    }

    public int getScheduleStartAt() {
        return getInt("scheduleStartAt");
    }

    public boolean hasScheduleRepeatInterval() {
        return has("scheduleRepeatInterval");
    }

    public int getScheduleRepeatInterval() {
        return getInt("scheduleRepeatInterval");
    }

    public boolean hasLiveInterval() {
        return has("liveInterval");
    }

    public int getLiveInterval() {
        return getInt("liveInterval");
    }

    public boolean hasTest() {
        return has("test");
    }

    /**
     * Pairs with hasTest, which tells whether the field is stored at all before its number goes to
     * TestType.valueOf.
     */
    public TestType getTest() {
        return TestType.valueOf(getInt("test"));
    }

    public boolean hasAction() {
        return has("action");
    }
}
