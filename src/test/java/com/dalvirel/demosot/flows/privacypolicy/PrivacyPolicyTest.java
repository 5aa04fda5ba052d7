package com.dalvirel.demosot.flows.privacypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.Screens;
import com.dalvirel.demosot.flows.main.tutorial.TutorialActivity;
import com.dalvirel.demosot.utility.SystemManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The privacy policy after the Disclaimer: its page, the "I have read" gate, Next to the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @After
    public void forgetRemoteValues() {
        // Clears the remote-config values seeded by a test, so they do not carry into later tests.
        FirebaseRemoteConfig.resetForTest();
    }

    @Test
    public void readPolicyThenNextOpensTutorialAndSavesTermsVersion() {
        FirebaseRemoteConfig.setFetchedValueForTest("TC_Version", "7");
        PrivacyPolicyActivity policy = (PrivacyPolicyActivity) Screens.fromDisclaimer("United States");

        WebView page = policy.findViewById(R.id.privacyWV);
        assertEquals(FirebaseRemoteConfig.getInstance().getString("privacy_url"),
                shadowOf(page).getLastLoadedUrl());
        Button next = policy.findViewById(R.id.privacyNextBtn);
        assertFalse(next.isEnabled());
        // A click on the disabled button must start nothing, so Screens.next returns null.
        next.performClick();
        assertNull(Screens.next(policy));

        ((RadioButton) policy.findViewById(R.id.hasReadPolicyRB)).performClick();
        assertTrue(next.isEnabled());
        next.performClick();

        Intent tutorial = Screens.next(policy);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(policy.isFinishing());
        // The seeded "7" ends up stored under TC_Version once the policy has been accepted.
        assertEquals("7", SystemManager.getPreferenceValue(policy, "TC_Version"));
    }
}
