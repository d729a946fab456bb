package com.zentarix.apps.chugunka;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ChFirebaseInstanceIdService extends FirebaseInstanceIdService {


	@Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token arrived, never the token itself. The token is not stored or
        // sent anywhere here.
        Log.e("FCM", "Refreshed token received: " + (refreshedToken != null));

    }

}
