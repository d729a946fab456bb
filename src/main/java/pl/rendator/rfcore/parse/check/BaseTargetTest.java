/*
 * Adds a server Target to the base test: accept stores it and its name, onPrepare passes its host
 * to the runnable, and checkTarget copies back a non-empty IP that the runnable reported.
 */
package pl.rendator.rfcore.parse.check;

import pl.rendator.rfcore.check.Reportable;
import pl.rendator.rfcore.parse.Target;
import pl.rendator.rfcore.parse.ParseField.StringField;
import pl.rendator.rfcore.parse.ParseField.TargetField;

public abstract class BaseTargetTest<T extends Reportable> extends  BaseParseTest<T> implements TargetCallback {
    public static final String TAG = BaseTargetTest.class.getSimpleName();

    private StringField                    serverName = new StringField(this, "serverName");
    private TargetField target     = new TargetField(this, "target");

    @Override
    protected void checkTarget(T target) {
        super.checkTarget(target);
        String ip = target.getIp();
        if (ip != null && !ip.isEmpty()) {
            getTarget().setIp(ip);
        }
    }

    @Override
    public void accept(Target aTarget) {
        Target oldValue = (Target)target.getValue();
        target.setValue(aTarget);
        serverName.setValue(((Target)target.getValue()).getName());
        // Targets are compared by reference. Accepting a different instance drops the cached
        // runnable so the next access builds one for the new host, while accepting the same
        // instance again keeps it.
        if (oldValue != aTarget) {
            clearTarget();
        }
    }

    public Target getTarget() {
        return (Target)target.getValue();
    }

    @Override
    protected void onPrepare(T target) {
        super.onPrepare(target);
        target.setHost(getTarget().getHost());
    }
}
