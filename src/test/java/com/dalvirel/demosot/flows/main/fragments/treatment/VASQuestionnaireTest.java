/*
 * Walks one VAS pain report on the Treatment tab. It first submits a score of 0, which raises a
 * confirmation alert, and backs out of it. It then moves the slider and closes without saving, and
 * finally submits a 6. The test checks that exactly one completed Survey row is dated today and
 * that the stub backend received that score under the serial. A last visit on the same day must
 * show the stored 6 with the recorded alert. click idles after each tap, and drag sends a bare
 * down/up touch pair to the slider.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The VAS pain questionnaire from the Treatment tab. */
@RunWith(RobolectricTestRunner.class)
public class VASQuestionnaireTest {

    /**
     * Used both to start the app and to look up the body posted for this device.
     */
    private static final String SERIAL = "0A1B2C3D01";
    private MainActivity activity;

    private String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put on the slider at a height and lifted there. */
    private void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() * (1 - fraction);
        // Down and up at the same point 50 ms apart, with no move events between them, so the
        // slider must take its value from the touch position itself.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void painScoreIsConfirmedSavedSyncedAndShownAgainTheSameDay() {
        activity = SurveyScreens.start(SERIAL, false);

        // The slider starts at the asset's value; 0 asks first, and Back saves nothing.
        click(R.id.reportYourPain);
        SeekBar bar = activity.findViewById(R.id.seekBarPainLevel);
        assertEquals(0, bar.getProgress());
        assertEquals("0", ((TextView) activity.findViewById(R.id.textViewScoreValue)).getText().toString());
        // A score of 0 is not saved straight away; it raises pain_score_zero first.
        click(R.id.buttonSubmit);
        AlertDialog alert = SurveyScreens.openAlert();
        assertEquals(activity.getString(R.string.pain_score_zero), message(alert));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Back
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Survey.count(Survey.class));

        // Close discards: nothing is stored and the Treatment tab is back.
        drag(bar, 0.3f);
        assertEquals(3, bar.getProgress());
        click(R.id.buttonClose);
        alert = SurveyScreens.openAlert();
        assertEquals(activity.getString(R.string.by_exiting_without_saving), message(alert));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // OK
        shadowOf(Looper.getMainLooper()).idle();
        // The reportYourPain row is findable again only when the Treatment tab has replaced the
        // questionnaire.
        assertNotNull(activity.findViewById(R.id.reportYourPain));
        assertEquals(0, Survey.count(Survey.class));

        click(R.id.reportYourPain);
        // Reopening makes a new slider view, so the earlier reference is stale and the view is
        // looked up again.
        bar = activity.findViewById(R.id.seekBarPainLevel);
        drag(bar, 0.6f);
        assertEquals("6", ((TextView) activity.findViewById(R.id.textViewScoreValue)).getText().toString());
        click(R.id.buttonSubmit);
        assertNull(activity.findViewById(R.id.seekBarPainLevel));   // home again
        List<Survey> saved = Survey.listAll(Survey.class);
        assertEquals(1, saved.size());
        assertEquals("VAS", saved.get(0).getName());
        assertEquals(6, saved.get(0).getScore());
        assertTrue(saved.get(0).isCompleted());
        // Formatted dates are compared instead of Date values, so only the day has to match, not
        // the time.
        assertEquals(SystemManager.getFormatedDate(SystemManager.getTodayDate()),
                SystemManager.getFormatedDate(saved.get(0).getCreationDate()));

        BackendServer backend = TestApp.backend();
        // The sync runs asynchronously, so this waits up to 5000 ms for a body under SERIAL.
        Fixtures.idleUntil(() -> backend.posted(BackendServer.SURVEY_POST, SERIAL) != null, 5000);
        JsonArray pain = backend.posted(BackendServer.SURVEY_POST, SERIAL).getAsJsonArray("painScore");
        assertEquals(1, pain.size());
        JsonObject score = pain.get(0).getAsJsonObject();
        assertEquals(6, score.get("painScore").getAsInt());
        assertEquals(SystemManager.getFormatedDate(SystemManager.getTodayDate()), score.get("createdDateString").getAsString());

        // The same day: the recorded score and its alert.
        click(R.id.reportYourPain);
        // Shows the stored 6, not the asset's starting 0, because a score already exists for
        // today.
        assertEquals("6", ((TextView) activity.findViewById(R.id.textViewScoreValue)).getText().toString());
        alert = SurveyScreens.openAlert();
        assertEquals(activity.getString(R.string.pain_score_recorded), message(alert));
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button on the recorded alert leaves the questionnaire without a new row
        // being added.
        assertNull(activity.findViewById(R.id.seekBarPainLevel));
    }
}
