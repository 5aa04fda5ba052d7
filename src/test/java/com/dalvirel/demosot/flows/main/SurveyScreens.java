/*
 * Shared helpers for the questionnaire tests: they store a paired device and surveys, start
 * MainActivity and wait out its start-up requests, and read chart data back as text. start pairs
 * the device and builds the activity inside afterRequests. afterRequests counts Volley request
 * events on the app's shared queue, so the caller goes on only when every request, and every
 * request their answers queue, has finished. stored builds a survey from a bundled JSON asset and
 * saves it under a serial. submit puts a survey on the Treatment tab's submit screen, and points
 * turns a chart data set into the string the tests compare.
 */
package com.dalvirel.demosot.flows.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.other.SurveySubmitFragment;
import com.dalvirel.demosot.flows.main.fragments.survey.SurveyFragment;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.utility.SystemManager;
import com.github.mikephil.charting.data.DataSet;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** The main screen with a paired device, and stored surveys, for the questionnaire tests. */
public final class SurveyScreens {
    /**
     * Static helpers only; never instantiated.
     */
    private SurveyScreens() {
    }

    /**
     * Stores a paired Spinal-Stim and the DeviceInfo row BleService keeps for it (with the model
     * number it reads). The app treats a device as demo when that row says so (byte 19 of its
     * 0x51 reply) and then skips every sync: tests that check a sync pair a non-demo device.
     * Then starts MainActivity and waits, as a user does, for the encryption keys and for the
     * start-up wait dialog to close by itself (no BLE link is made here), and for the start-up
     * syncs to be answered, since their answers replace the stored surveys. The backend
     * replacement lives for the whole run, so each test pairs a serial of its own.
     */
    public static MainActivity start(String serial, boolean demo) {
        SystemManager.setFirstTimeConnect(RuntimeEnvironment.getApplication());
        StimDevice device = new StimDevice();
        device.setAddress("00:11:22:33:44:55");
        device.setSerialNumber(serial);
        // Model 5212 is stored in three places: the device, the last-connected model and the
        // DeviceInfo row.
        device.setModelNumber("5212");
        device.setDeviceName("Spinal-Stim");
        SystemManager.setStimDevice(RuntimeEnvironment.getApplication(), device);
        SystemManager.getInstance().setLastModelNumberConnected(RuntimeEnvironment.getApplication(), "5212");
        DeviceInfo info = new DeviceInfo();
        info.setSerialNumber(serial);
        info.setModelNumber("5212");
        info.setDemo(demo);
        // Saved before MainActivity is built, so the activity finds the row from its start.
        info.save();

        // The activity is built inside afterRequests so the requests it queues while starting are
        // counted.
        return afterRequests(() -> {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits up to 5 seconds for the bgtServer preference to be written.
            Fixtures.idleUntil(() -> SystemManager.getPreferenceValue(activity, "bgtServer") != null, 5000);
            // Advances the looper clock 11 seconds so delayed start-up work runs before the
            // requests are counted out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            return activity;
        });
    }

    /**
     * Runs an action, then waits until every request it queued is answered, with those their
     * answers queue (the syncs' fetch-backs), and returns what the action gave.
     */
    public static <T> T afterRequests(Supplier<T> action) {
        // open is queued minus finished, and stays above zero while any counted request is in
        // flight, including one queued by another's answer.
        AtomicInteger open = new AtomicInteger();
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.decrementAndGet();
        };
        RequestQueue queue = SystemManager.getRequestQueue(RuntimeEnvironment.getApplication());
        // Registered before the action runs so its first requests are counted.
        queue.addRequestEventListener(counter);
        T result = action.get();
        // Returns at once if nothing was queued, since open is still 0; otherwise waits up to 10
        // seconds.
        Fixtures.idleUntil(() -> open.get() == 0, 10000);
        // Removed so this listener stops counting on the shared queue in later calls.
        queue.removeRequestEventListener(counter);
        return result;
    }

    /** The alert shown last that is still open, or null. */
    public static AlertDialog openAlert() {
        // Idles first so a dialog posted but not yet shown is in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, skipping dismissed dialogs and dialogs that are not
        // AppCompat alerts.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Noon of a day (month 1-12). */
    public static Date day(int year, int month, int dayOfMonth) {
        // Calendar months start at 0, hence month - 1; day(2026, 3, 10) is 10 March 2026 at 12:00
        // local time.
        return new GregorianCalendar(year, month - 1, dayOfMonth, 12, 0).getTime();
    }

    /**
     * A completed survey of an asset as the app keeps it after the backend scored it (as the
     * sync's fetch-back stores it): answers are the questions' stored results, null for none.
     */
    public static Survey stored(String asset, String serial, Date created, int score, int percentage,
                                boolean baseline, String... answers) {
        // Each call parses the asset anew, so every stored survey gets question objects of its
        // own.
        Survey survey = new Gson().fromJson(SystemManager.loadJsonFromAsset(RuntimeEnvironment.getApplication(), asset), Survey.class);
        survey.setSerialNumber(serial);
        survey.setCreationDate(created);
        // Start, end and creation are all set to created, so the survey falls on that one day in
        // the charts.
        survey.setSurveyStartTime(created);
        survey.setSurveyEndTime(created);
        survey.setCompleted(true);
        survey.setScore(score);
        survey.setPercentageScore(percentage);
        survey.setBaseline(baseline);
        List<SurveyQuestions> questions = survey.getQuestions();
        // answers[i] goes to question i in the asset's order; a null leaves that question as
        // parsed, and more answers than questions would throw from get.
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null) questions.get(i).setResultToAnswers(Collections.singletonList(answers[i]));
        }
        // VAS surveys are saved by a different method from all other surveys.
        if (survey.getName().equals("VAS")) survey.saveSurvey();
        else survey.saveSurveyQuestions();
        return survey;
    }

    /**
     * The submit screen of a survey in the Treatment tab, as SurveyFragment leaves it (the survey
     * current), and its Submit tapped: SurveySubmitFragment.showSurveyResponse shows the answers.
     */
    public static void submit(MainActivity activity, Survey survey) {
        SurveyFragment questions = new SurveyFragment();
        questions.setSurvey(survey);
        // The current survey is set as SurveyFragment would leave it before the submit screen
        // appears.
        SystemManager.setCurrentSurvey(survey);
        SurveySubmitFragment submit = new SurveySubmitFragment();
        submit.setSurveyFragment(questions);
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Every TreatmentContainerFragment found gets the submit screen; with none, the submit
            // view is never added and the click below has nothing to find.
            if (f instanceof TreatmentContainerFragment) ((TreatmentContainerFragment) f).replaceChildFragment(submit);
        }
        // The replacement transaction must run before the submit view can be found.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.imageViewSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A chart data set's points as "x:y" with y to two decimals. */
    public static String points(DataSet<?> set) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Locale.US keeps '.' as the decimal mark whatever the test locale; x is rounded to a
            // whole number, for example " 364:7.00".
            s.append(String.format(Locale.US, " %.0f:%.2f", set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY()));
        }
        // Trim drops the leading space; an empty set gives an empty string.
        return s.toString().trim();
    }
}
