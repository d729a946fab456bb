package pl.rendator.rfcore.identity;

import b.j;

/**
 * The id arrives asynchronously, so callers chain their work on the returned task.
 */
public interface InstallationIdSource {
    j<String> getInstallationId();
}
