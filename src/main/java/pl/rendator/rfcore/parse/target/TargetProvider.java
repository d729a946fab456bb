/*
 * Gives asynchronous access to the target the tests should use.
 */
package pl.rendator.rfcore.parse.target;

import bolts.Task;

import pl.rendator.rfcore.parse.Target;

public interface TargetProvider {
    Task<Target> getTarget();
}
