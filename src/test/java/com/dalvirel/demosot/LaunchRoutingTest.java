/*
 * Each routing test sets the preferences launch reads, then calls launch(), which builds
 * SplashActivity, proves nothing started early, advances the main-looper clock by 2000 ms and
 * returns the screen started, if any. The first-run flag and the stored paired device choose
 * between Disclaimer, pairing and MainActivity; a fetched minimum version can stop routing
 * altogether.
 */
package com.dalvirel.demosot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalvirel.demosot.flows.disclaimer.DisclaimerActivity;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.pairdevice.PairDeviceActivity;
import com.dalvirel.demosot.utility.SystemManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** SplashActivity routes after its 2-second delay, or stops on a forced upgrade. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Null when nothing started, as under a forced upgrade.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensDisclaimer() {
        // No first-run flag set, so the Disclaimer is the target.
        assertEquals(DisclaimerActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void noPairedDeviceOpensPairing() {
        // First run done but no device stored, so pairing comes next.
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        assertEquals(PairDeviceActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void pairedDeviceOpensMain() {
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        // A serial with no model is enough to count as paired.
        Fixtures.storePairedDevice("0A1B2C3D4E", null);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void backDuringTheDelayRoutesNowhere() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back finishes the splash; the 2 s that then pass must start nothing, so the delayed
        // route does not fire for a finishing activity.
        splash.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void forcedUpgradeShowsAlertAndDoesNotRoute() {
        // A minimum this build does not meet, so launch shows the alert instead of routing.
        FirebaseRemoteConfig.setFetchedValueForTest("Android_Minimum_Version_Supported", "308");
        assertNull(launch());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert's message view is compared with the string app_upgrade_alert_title.
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_upgrade_alert_title),
                message.getText().toString());

        // Back acts as the Upgrade button: one press opens the store once
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both halves are sent because a dialog treats back as pressed on the key up that follows
        // a tracked key down.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // launch() returned no activity, so the splash is reached through the dialog's owner.
        SplashActivity splash = (SplashActivity) alert.getOwnerActivity();
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());
        // A second read finding nothing proves the store was opened only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
