package pl.rendator.rfcore;

import pl.rendator.SdkLog;

/**
 * Routes every a(message, arg) call to SdkLog.logDebug, so all such messages are logged at debug
 * level.
 */
public class LogAdapter implements com.a.a.a.c.a_2 {

    @Override
    public void a(String message, String arg) {
        SdkLog.logDebug(message, arg);
    }
}
