// Stand-in for the Parse Android client's ParseUser: the current (automatic, anonymous) user, created on the server
// by its first save (POST /users with anonymous authData) and fetched with GET /users/<objectId>.
package com.parse;

import java.util.Collections;
import java.util.UUID;

import bolts.Task;

public class ParseUser extends ParseObject {
    static ParseUser current;
    private static boolean automatic;

    public static synchronized ParseUser getCurrentUser() {
        if (current == null) {
            current = (ParseUser) Parse.restore("currentUser");
        }
        if (current == null && automatic) {
            current = (ParseUser) create("_User");
            current.put("authData", Collections.singletonMap("anonymous",
                    Collections.singletonMap("id", UUID.randomUUID().toString())));
        }
        return current;
    }

    public static void enableAutomaticUser() {
        automatic = true;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        Task.BACKGROUND_EXECUTOR.execute(() -> {
            ParseException error = null;
            try {
                String id = getObjectId();
                if (id == null) {
                    throw new ParseException(104, "Cannot fetch a user that was never saved", null);
                }
                merge(Parse.call("GET", path(id), null));
                if (this == current) {
                    persist("currentUser");
                }
            } catch (ParseException ex) {
                error = ex;
            }
            if (callback != null) {
                // The callback runs on a background thread here; the SDK's fetchInBackground calls
                // it on the main thread.
                callback.done((T) this, error);
            }
        });
    }
}
