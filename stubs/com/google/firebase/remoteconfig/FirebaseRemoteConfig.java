// Stand-in for Firebase Remote Config, which no registry serves: values come from this machine's
// system properties "firebase.remoteconfig.<key>"; an unset key reads as false.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public boolean getBoolean(String key) {
        // The property is read on each call; Firebase needs a fetch and an activate first.
        return Boolean.parseBoolean(System.getProperty("firebase.remoteconfig." + key));
    }
}
