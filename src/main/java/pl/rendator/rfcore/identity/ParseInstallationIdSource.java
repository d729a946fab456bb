package pl.rendator.rfcore.identity;

import android.util.Log;

import b.h;
import b.j;

import com.parse.am;

import java.util.Map;

import pl.rendator.rfcore.RfCore;

public class ParseInstallationIdSource implements InstallationIdSource {
    public static final String TAG = ParseInstallationIdSource.class.getSimpleName();

    /**
     * Set only after a successful response. Later calls return it without contacting the server.
     */
    private String cachedId;

    /**
     * create is sent to the server inverted, as "dontCreate".
     */
    private j<String> fetchId(final boolean create) {
        if (cachedId != null) {
            return j.a(cachedId);
        }

        Log.d(TAG, "Getting id from parse");

        RfCore.SessionState state = RfCore.getInstance().getState();

        // Fails early rather than sending a request with no installation data.
        if (!state.isContextInitialized()) {
            return j.a(new Exception("Context not ready"));
        }

        return am.a("getId", new InstallationIdRequest(state.getInstallation(), create).getFields())
                .b(new h<Map<String, Object>, j<String>>() {
                    @Override
                    public j<String> a(j<Map<String, Object>> task) {
                        Log.d(TAG, "GetId response " + task.toString());
                        // A failed call leaves cachedId unset, so the next call tries again.
                        if (task.e()) {
                            return j.a(task.g());
                        }

                        InstallationIdResponse response = new InstallationIdResponse(task.f());
                        cachedId = response.getId();
                        return j.a(cachedId);
                    }
                });
    }

    @Override
    public j<String> getInstallationId() {
        // Always lets the server create an id if none exists yet.
        return fetchId(true);
    }
}
