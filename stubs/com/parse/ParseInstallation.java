// Stand-in for the Parse Android client's ParseInstallation: the current installation (of the registered
// "_Installation" class) with a stable installationId, kept in the app's preferences, saved through /installations.
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
    static ParseInstallation current;

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = (ParseInstallation) Parse.restore("currentInstallation");
        }
        if (current == null) {
            current = (ParseInstallation) create("_Installation");
            // Only installationId is set; the SDK also saves deviceType and timeZone.
            current.put("installationId", UUID.randomUUID().toString());
            current.persist("currentInstallation");
        }
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
