/*
 * Supplies the installation id asynchronously as a Bolts task that may fail.
 */
package pl.rendator.rfcore.identity;

import bolts.Task;

public interface InstallationIdSource {
    Task<String> getInstallationId();
}
