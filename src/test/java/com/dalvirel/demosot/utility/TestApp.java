package com.dalvirel.demosot.utility;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Robolectric creates no manifest provider, so this does what FirebaseInitProvider does on a phone
 * before the Application starts. Robolectric picks it up by its name (Test + the manifest's class).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        FirebaseRemoteConfig.resetForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
