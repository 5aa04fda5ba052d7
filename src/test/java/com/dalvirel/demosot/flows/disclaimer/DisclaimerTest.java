/*
 * The first test picks United States, waits for the backend reply to open the next screen, and
 * compares each stored, encoded preference with the backend's key. The second removes the network
 * before the tap and expects an alert, no new screen, an open Disclaimer and no stored key.
 */
package com.dalvirel.demosot.flows.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.Screens;
import com.dalvirel.demosot.flows.privacypolicy.PrivacyPolicyActivity;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.dalvirel.demosot.utility.UploadDataToServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the country fetches the keys from the backend before the privacy policy opens. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Test
    public void usStoresServerKeysAndOpensPrivacyPolicy() {
        DisclaimerActivity activity = Screens.open(DisclaimerActivity.class, null);
        Screens.tap(activity, "United States");
        // Polls the main looper for up to 10 s until a screen is started.
        Intent next = Screens.awaitNext(activity);

        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("US", SystemManager.getPreferenceValue(activity, "countryCode"));
        BackendServer backend = TestApp.backend();
        for (String key : new String[]{"bgtServer", "bgtServerEncrypt", "emailServerEncrypt", "bgtPrivate",
                "initialIV", "ASUnlock", "ASUnlockConfirm", "fitbitProdConsumerKey", "fitbitProdConsumerSecret"}) {
            String stored = SystemManager.getPreferenceValue(activity, key);
            // Stored values are encoded, so each is decoded with decodeString(stored, false); the
            // key name is the failure message.
            assertEquals(key, backend.key(key), UploadDataToServer.decodeString(stored, false));
        }
    }

    @Test
    public void withoutNetworkAlertShowsAndNothingOpens() {
        DisclaimerActivity activity = Screens.open(DisclaimerActivity.class, null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo now returns null, which the app reads as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.tap(activity, "United States");
        // One idle is enough because the alert follows the tap without waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();

        // Null after skipping permission prompts, so no screen opened.
        assertNull(Screens.next(activity));
        assertFalse(activity.isFinishing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.check_internet), message.getText().toString());
        // No key stored, so no fetch completed.
        assertNull(SystemManager.getPreferenceValue(activity, "bgtServerEncrypt"));
    }
}
