/*
 * Base for runnable checks that report one error string. The string is read and written under the
 * object's lock, so a worker thread running the check and a caller of getError see the same value.
 */
package pl.rendator.rfcore.check;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.AnalyticsHelper;

public abstract class MessageCheck extends AbstractTest implements Runnable, Reportable {
    private String message = "";

    protected boolean failWith(String title, Exception e) {
        return setMessageOnce(title + ": " + AnalyticsHelper.getExceptionMessage(e));
    }

    /**
     * The first message wins: it is stored only while none has been set yet, and later calls
     * return false. setMessage, by contrast, overwrites it every time.
     */
    protected boolean setMessageOnce(String message) {
        synchronized(this) {
            if (this.message.equals("")) {
                this.message = message;
                return true;
            }
        }

        return false;
    }

    /**
     * The exception goes through failWith, so getError keeps only the first failure, while every
     * call is still logged.
     */
    protected void logError(String message, Exception exception) {
        this.failWith(message, exception);
        SdkLog.logDebug(getClass().getSimpleName(), message, exception);
    }

    protected void logMessage(String message) {
        this.setMessageOnce(message);
        SdkLog.logDebug(getClass().getSimpleName(), message);
    }

    protected void setMessage(String message) {
        synchronized(this) {
            this.message = message;
        }
    }

    @Override
    public String getError() {
        synchronized(this) {
            return message;
        }
    }

    @Override
    abstract public void run();
}
