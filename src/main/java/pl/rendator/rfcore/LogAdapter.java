package pl.rendator.rfcore;

import pl.rendator.SdkLog;

import stub.statemachine.StateMachineLogger;

/**
 * Routes every log(message, arg) call to SdkLog.logDebug, so all such messages are logged at debug
 * level.
 */
public class LogAdapter implements StateMachineLogger {

    @Override
    public void log(String message, String arg) {
        SdkLog.logDebug(message, arg);
    }
}
