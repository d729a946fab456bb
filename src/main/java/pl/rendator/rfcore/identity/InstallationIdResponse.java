/*
 * Wraps the "getId" cloud reply and exposes its "id" entry as text.
 */
package pl.rendator.rfcore.identity;

import java.util.Map;

import pl.rendator.rfcore.parse.FieldReader;

public class InstallationIdResponse extends FieldReader {
    public InstallationIdResponse(Map<String, Object> fields) {
        super(fields);
    }

    public String getId() {
        return getText("id");
    }
}
