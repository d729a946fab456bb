package pl.rendator.rfcore.parse.target;

import b.j;

import pl.rendator.rfcore.parse.Target;

/**
 * Supplies the Target a test should be run against.
 */
public interface TargetProvider {
    j<Target> getTarget();
}
