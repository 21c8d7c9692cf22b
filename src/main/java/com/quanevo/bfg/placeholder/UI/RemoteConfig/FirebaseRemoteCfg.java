/*
 * Starts a Remote Config fetch and activation on the shared client, and discards what that call
 * returns.
 */
package com.quanevo.bfg.placeholder.UI.RemoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The app's wrapper of Firebase Remote Config.
 */
public class FirebaseRemoteCfg {

    public static void fetchAndActivate() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }
}
