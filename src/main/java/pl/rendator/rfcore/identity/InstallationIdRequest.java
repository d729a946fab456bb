/*
 * Builds the argument map for the "getId" cloud call: a format version, the send time, the known
 * installation id if there is one, and whether the server must not create a new id.
 */
package pl.rendator.rfcore.identity;

import java.util.Date;

import pl.rendator.rfcore.parse.FieldMap;
import pl.rendator.rfcore.parse.Installation;

public class InstallationIdRequest extends FieldMap {
    public InstallationIdRequest(Installation installation, boolean create) {
        putField("version", 1);
        putField("date", new Date());

        if (installation != null) {
            putField("installationId", installation.getInstallationId());
        }

        putField("dontCreate", !create);
    }
}
