/*
 * Receives the target resolved for a test before the dispatching listener starts it.
 */
package pl.rendator.rfcore.parse.check;

import pl.rendator.rfcore.parse.Target;

public interface TargetCallback {
    void accept(Target target);
}
