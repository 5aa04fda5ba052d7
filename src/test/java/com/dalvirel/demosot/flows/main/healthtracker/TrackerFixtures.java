/*
 * Builds the stored state the tracker tests start from: it calls
 * SystemManager.setFirstTimeConnect, stores a paired device with serial SERIAL, then fetches the
 * app's encryption keys and blocks until that fetch calls back.
 */
package com.dalvirel.demosot.flows.main.healthtracker;

import android.app.Application;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.UploadDataToServer;

import org.robolectric.RuntimeEnvironment;

/** State the tracker screens start from. */
public final class TrackerFixtures {
    public static final String SERIAL = "0A1B2C3D4E";

    private TrackerFixtures() {
    }

    /** A paired device stored and the app's keys fetched from the backend, as the disclaimer screen does. */
    public static void pairedWithKeys() {
        Application app = RuntimeEnvironment.getApplication();
        SystemManager.setFirstTimeConnect(app);
        Fixtures.storePairedDevice(SERIAL, "2505");
        // A one-element array, because the lambda may only capture effectively final locals; the
        // callback sets it and Fixtures.idleUntil polls it with a limit of 5000.
        boolean[] fetched = {false};
        UploadDataToServer.getEncryptionKeys(app, () -> fetched[0] = true);
        Fixtures.idleUntil(() -> fetched[0], 5000);
    }
}
