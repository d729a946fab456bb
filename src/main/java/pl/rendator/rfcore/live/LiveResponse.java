/*
 * Reads the "iamAlive" reply: an optional email, and an optional command entry read as a Command
 * that LiveUpdater applies.
 */
package pl.rendator.rfcore.live;

import java.util.Map;

import pl.rendator.rfcore.parse.FieldReader;
import pl.rendator.rfcore.parse.live.Command;

public class LiveResponse extends FieldReader {
    public LiveResponse(Map<String, Object> fields) {
        super(fields);
    }

    public boolean hasEmail() {
        return hasField("email");
    }

    public String getEmail() {
        return getText("email");
    }

    public Command getCommand() {
        return getTyped("command", Command.class);
    }
}
