/*
 * Resolves the installation id through the "getId" cloud function and keeps it in memory. Once a
 * call has returned a non-null id, every later request completes at once without a network round
 * trip.
 */
package pl.rendator.rfcore.identity;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseCloud;

import java.util.Map;

import pl.rendator.rfcore.RfCore;

public class ParseInstallationIdSource implements InstallationIdSource {
    public static final String TAG = ParseInstallationIdSource.class.getSimpleName();

    private String cachedId;

    /**
     * Fails at once, without a network call, while the core context is not initialized. A faulted
     * cloud call is passed on as the same error. A null id leaves the cache empty, so the next
     * call asks again.
     */
    private Task<String> fetchId(final boolean create) {
        if (cachedId != null) {
            return Task.forResult(cachedId);
        }

        Log.d(TAG, "Getting id from parse");

        RfCore.SessionState state = RfCore.getInstance().getState();

        if (!state.isContextInitialized()) {
            return Task.forError(new Exception("Context not ready"));
        }

        return ParseCloud.<Map<String, Object>>callFunctionInBackground("getId", new InstallationIdRequest(state.getInstallation(), create).getFields())
                .continueWithTask(new Continuation<Map<String, Object>, Task<String>>() {
                    @Override
                    public Task<String> then(Task<Map<String, Object>> task) {
                        Log.d(TAG, "GetId response " + task.toString());
                        if (task.isFaulted()) {
                            return Task.forError(task.getError());
                        }

                        InstallationIdResponse response = new InstallationIdResponse(task.getResult());
                        cachedId = response.getId();
                        return Task.forResult(cachedId);
                    }
                });
    }

    @Override
    public Task<String> getInstallationId() {
        // This is the only caller of fetchId, so the request always sends dontCreate as false.
        return fetchId(true);
    }
}
