package com.dalvirel.demosot.flows.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.flows.main.fragments.CalendarFragment;
import com.dalvirel.demosot.flows.main.fragments.ChartsContainerFragment;
import com.dalvirel.demosot.flows.main.fragments.HelpFragment;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;
import com.dalvirel.demosot.flows.settings.SettingsActivity;
import com.dalvirel.demosot.stubs.StimulatorDevice;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.dalvirel.demosot.utility.popups.AppAlertDialogFragment;
import com.dalvirel.demosot.utility.popups.InformationPopupDialog;
import com.dalvirel.demosot.utility.popups.ProgressDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity with a paired device: tabs, the gear, the backend's popup, the wait dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns null when every main fragment is hidden; a second visible one fails the 'one tab
     * shown' assertion instead of being returned.
     */
    private static Class<?> shownTab(MainActivity main) {
        Class<?> shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMainFragment && !f.isHidden()) {
                assertEquals("one tab shown", null, shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    private static Class<?> tap(MainActivity main, int item) {
        main.findViewById(item).performClick();
        // Without this idle the tab switch is still pending and the previous tab would be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shownTab(main);
    }

    @Test
    public void tabsGearAndInformationalPopup() {
        String serial = "0A1B2C3D90";
        String image = TestApp.backend().url() + "/popups/spring.png";
        String image2 = TestApp.backend().url() + "/popups/summer.png";
        // Two popups for the same serial, added in this order; the loop below expects them in the
        // same order.
        TestApp.backend().addPopup(serial, "Spring news", image);
        TestApp.backend().addPopup(serial, "Summer news", image2);
        StimulatorDevice device = Fixtures.pairedStandIn(serial);
        device.infoCode = 201;
        MainActivity main = Fixtures.connectedMain();

        // The two popups show one at a time: the second waits until the first is closed.
        String[] names = {"Spring news", "Summer news"};
        String[] images = {image, image2};
        for (int i = 0; i < 2; i++) {
            // The tag is derived from name and image, so it finds exactly this popup's fragment.
            String tag = InformationPopupDialog.tagFor(names[i], images[i]);
            // Waits up to 5 seconds for the popup to be fetched from the backend replacement and
            // added.
            Fixtures.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
            shadowOf(Looper.getMainLooper()).idle();
            InformationPopupDialog popup = (InformationPopupDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue(popup.getDialog().isShowing());
            assertEquals(images[i], popup.requireArguments().getString("imageUrl"));
            // Exactly one popup fragment is present: the second is not added while the first is
            // up.
            assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof InformationPopupDialog).count());
            popup.getDialog().findViewById(R.id.popup_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Closing removes the fragment, after which the next popup is awaited on the next
            // pass.
            assertFalse(popup.isAdded());
        }

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Tracker tab visibility must follow the SystemManager flag, whatever its value in this
        // run.
        assertEquals(SystemManager.getShowTrackerTab(), navigation.getMenu().findItem(R.id.navigation_health_tracker).isVisible());
        // Treatment is the tab shown when the screen opens.
        assertEquals(TreatmentContainerFragment.class, shownTab(main));
        assertEquals(CalendarFragment.class, tap(main, R.id.navigation_calendar));
        assertEquals(ChartsContainerFragment.class, tap(main, R.id.navigation_charts));
        assertEquals(HelpFragment.class, tap(main, R.id.navigation_help));
        assertEquals(TreatmentContainerFragment.class, tap(main, R.id.navigation_treatment));

        main.findViewById(R.id.action_settings).performClick();
        // The gear starts SettingsActivity; the intent is only recorded, not launched.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A MainActivity opened with the forced wait dialog once the device's data is loaded closes it as it resumes. */
    @Test
    public void waitDialogClosesAtResumeWhenDataIsLoaded() {
        StimulatorDevice device = Fixtures.pairedStandIn("0A1B2C3D91");
        device.infoCode = 201;
        // The first activity loads the device's data, so the second one built below finds it
        // loaded.
        Fixtures.connectedMain();
        SystemManager.setForceShowProgressDialog(true);
        // Stopped after start, so the forced dialog is up before resume runs.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProgressDialogFragment.isShowing(again.get()));
        // Resume, after postCreate, is where the loaded data closes the dialog.
        again.postCreate(null).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProgressDialogFragment.isShowing(again.get()));
    }

    /** Back on the rate-app alert declines once, as its Cancel does: the prompt comes again later. */
    @Test
    public void backOnRateAlertDeclinesOnce() {
        // First-connect state and a stored paired device are set before the activity exists.
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        Fixtures.storePairedDevice("0A1B2C3D92", "5212");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemManager.showRateAppAlert(main);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh two-button fragment with the same title and message yields the tag the shown
        // alert was added under.
        String tag = AppAlertDialogFragment.tagFor(AppAlertDialogFragment.newTwoButton(main.getString(R.string.rate_app_title),
                main.getString(R.string.rate_app_message), null, null));
        Dialog alert = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Both halves of the key press are sent, since a dialog acts on Back when the key is
        // released.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // One Back stores a decline count of "1", and appRateDone stays false, so the prompt is
        // not marked done.
        assertEquals("1", SystemManager.getPreferenceValue(main, "noTimeDeclined"));
        assertFalse(SystemManager.getPreferenceBooleanValue(main, "appRateDone"));
    }
}
