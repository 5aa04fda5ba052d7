/*
 * Runs the tracker flow end to end on MainActivity. The test seeds the backend with ten days of
 * steps and heart rate for SERIAL and opens the tracker page through TreatmentContainerFragment.
 * It then hands TrackerLoginActivity a sign-in result with tokens. After the page's delayed fetch
 * and display, it checks the figures and the chart button, and confirms that unpairing posts a
 * deregistration carrying the refresh token. Everything runs on the main looper, so each
 * asynchronous step is reached by idling it a fixed time or until a condition holds.
 */
package com.dalvirel.demosot.flows.main.fragments;

import static com.dalvirel.demosot.flows.main.healthtracker.TrackerFixtures.SERIAL;
import static com.dalvirel.demosot.flows.main.healthtracker.TrackerFixtures.pairedWithKeys;
import static com.dalvirel.demosot.utility.TestApp.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.healthtracker.StepsChartActivity;
import com.dalvirel.demosot.flows.main.healthtracker.TrackerLoginActivity;
import com.dalvirel.demosot.models.FitbitAccessTokenResponse;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.utility.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The health-tracker page, once Fitbit is connected, shows the serial's fetched figures; Unpair deregisters. */
@RunWith(RobolectricTestRunner.class)
public class HealthTrackerFragmentTest {

    @Test
    public void connectFetchesSerialDataShowsFiguresAndUnpairDeregisters() {
        pairedWithKeys();
        // Nine whole days (k days ago: 1000k steps, 60+k bpm) and today, which the figures leave out.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM/dd/yyyy 00:00:00 'AM'");
        for (int k = 9; k >= 0; k--) {
            String date = LocalDate.now().minusDays(k).format(day);
            // Today gets outlying values (99999 steps, 150 bpm), so any inclusion of today would
            // change the figures checked below.
            backend().addSteps(SERIAL, date, k == 0 ? 99999 : 1000 * k);
            backend().addHeartRate(SERIAL, date, k == 0 ? 150 : 60 + k);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The container is looked up among the activity's fragments, so this relies on it being
        // attached once setup() returns.
        TreatmentContainerFragment container = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TreatmentContainerFragment) container = (TreatmentContainerFragment) f;
        }
        container.replaceFragment(Constant.TREATMENT_ACTIVITY_TRACKER);
        shadowOf(Looper.getMainLooper()).idle();
        // The page shown is the child fragment placed in treatment_container.
        Fragment page = container.getChildFragmentManager().findFragmentById(R.id.treatment_container);
        assertTrue(page instanceof HealthTrackerFragment);
        View view = page.requireView();

        // Connect opens the tracker sign-in screen; its Fitbit sign-in answers with tokens.
        view.findViewById(R.id.layout_connect_tracker).performClick();
        // Robolectric records the start without launching it, so the sign-in screen is built
        // separately from the same intent.
        Intent trackerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackerLoginActivity.class.getName(), trackerIntent.getComponent().getClassName());
        TrackerLoginActivity tracker = Robolectric.buildActivity(TrackerLoginActivity.class, trackerIntent).setup().get();
        tracker.findViewById(R.id.buttonFitbit).performClick();
        FitbitAccessTokenResponse tokens = new Gson().fromJson(
                "{\"access_token\":\"acc1\",\"refresh_token\":\"ref1\",\"expires_in\":28800}", FitbitAccessTokenResponse.class);
        Intent signedIn = new Intent().putExtra("fitbitResponse", tokens)
                .putExtra("clientID", "ID1").putExtra("clientSecret", "SECRET1");
        // Delivers the sign-in result to the request the button started. The screen is expected to
        // finish once it has the tokens.
        shadowOf(tracker).receiveResult(shadowOf(tracker).getNextStartedActivity(), Activity.RESULT_OK, signedIn);
        assertTrue(tracker.isFinishing());

        // Back on the page: the data is fetched after 10 s and shown after 15 s.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten Steps rows (nine whole days plus today) mark the fetch as stored.
        Fixtures.idleUntil(() -> Steps.count(Steps.class) == 10, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The figures cover k = 1 to 7: heart rate 61 to 67, and average steps (1000 + … + 7000) /
        // 7 = 28000 / 7 = 4000.
        assertEquals("61 - 67", text(view, R.id.text_hr_range));
        assertEquals("4000", text(view, R.id.text_avg_steps));
        // Yesterday, formatted with the short date format the context supplies.
        String yesterday = DateFormat.getDateFormat(main).format(Date.valueOf(LocalDate.now().minusDays(1)));
        assertEquals(main.getString(R.string.last_synced_tracker_date) + " " + yesterday, text(view, R.id.text_last_sync_date));
        assertEquals(View.VISIBLE, view.findViewById(R.id.pager_tracker_charts).getVisibility());
        view.findViewById(R.id.button_details).performClick();
        assertEquals(StepsChartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Unpair, confirmed, deregisters the stored tokens.
        view.findViewById(R.id.button_unpair_tracker).performClick();
        // Lets the confirmation dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deregistration is posted asynchronously, so this waits up to 5 s for it.
        Fixtures.idleUntil(() -> backend().posted(BackendServer.FITBIT_DEREGISTER_POST, SERIAL) != null, 5000);
        JsonObject deregistered = backend().posted(BackendServer.FITBIT_DEREGISTER_POST, SERIAL);
        assertEquals("false", deregistered.get("isActive").getAsString());
        // ref1 is the refresh token from the sign-in result above.
        assertEquals("ref1", deregistered.get("refreshToken").getAsString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_connect_tracker).getVisibility());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
