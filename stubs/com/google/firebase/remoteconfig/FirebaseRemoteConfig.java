// Stand-in for Firebase Remote Config (a server's settings, not rebuilt): remembers the defaults resource it was given.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private int defaultsResource;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(int resourceId) {
        defaultsResource = resourceId;
    }
}
