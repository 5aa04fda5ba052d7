/*
 * Checks what happens when Remote Config holds a terms version newer than the stored one.
 * MainActivity must then show the updated-terms alert, and Continue on it must lead through
 * PrivacyPolicyActivity back to MainActivity. After the policy is accepted, the stored version
 * becomes the fetched one, TermsManager.showUpdatedTerms is cleared and the policy screen
 * finishes. The fetched value is reset after each test.
 */
package com.dalvirel.demosot.flows.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.Screens;
import com.dalvirel.demosot.flows.privacypolicy.PrivacyPolicyActivity;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TermsManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Updated terms: a newer terms version in Remote Config sends Main through the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class UpdatedTermsTest {

    @After
    public void forgetRemoteValues() {
        // Clears the fetched value set in the test so later tests see no newer terms version.
        FirebaseRemoteConfig.resetForTest();
    }

    @Test
    public void updatedTermsAlertLeadsThroughPrivacyPolicyBackToMain() {
        Context app = RuntimeEnvironment.getApplication();
        Fixtures.storePairedDevice("0A1B2C3D4E", null);
        // Stored "1" against fetched "2" is what makes the terms count as updated.
        SystemManager.savePreferenceValue(app, "TC_Version", "1");
        FirebaseRemoteConfig.setFetchedValueForTest("TC_Version", "2");

        MainActivity main = Screens.open(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = null;
        // The alert is picked out by its message text, since other dialogs may be shown as well.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null
                    && main.getString(R.string.updated_terms).contentEquals(message.getText())) {
                alert = (AlertDialog) d;
            }
        }
        assertNotNull(alert);
        // Continue sits on the neutral button.
        assertEquals(main.getString(R.string.continue_txt), alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent policyIntent = Screens.next(main);
        assertEquals(PrivacyPolicyActivity.class.getName(), policyIntent.getComponent().getClassName());
        Activity policy = Screens.follow(policyIntent);
        // Taps by visible text: the acknowledgement first, then Next.
        Screens.tap(policy, "I have read");
        Screens.tap(policy, "Next");
        assertEquals(MainActivity.class.getName(), Screens.next(policy).getComponent().getClassName());
        // Accepting the policy stores the fetched version.
        assertEquals("2", SystemManager.getPreferenceValue(app, "TC_Version"));
        assertFalse(TermsManager.showUpdatedTerms);
        assertTrue(policy.isFinishing());
    }
}
