// Stand-in for Firebase Remote Config's client (com.google.firebase:firebase-config), which no registry
// here serves: there is no Firebase backend, so nothing is fetched and no new values are activated.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reports whether new values were activated: never, here. */
    public boolean fetchAndActivate() {
        // This stub returns false at once; the real client's fetchAndActivate returns a
        // Task<Boolean> that completes after a fetch.
        return false;
    }
}
