/*
 * Drives the ACHC questionnaire from the Treatment tab through real clicks: the intro, two pages
 * of two questions, the submit step and the thank-you alert. It checks the stored Survey row and
 * the JSON the stub backend received. Every helper reads the shared activity field, which
 * openQuestions or the test sets first. click idles the main looper after each click, so the next
 * read sees the new page. Other tests hand a SurveyFragment nothing to show, and check under the
 * French locale that a malformed address is flagged and blocks moving on.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;
import com.dalvirel.demosot.flows.main.fragments.TreatmentFragment;
import com.dalvirel.demosot.flows.main.fragments.survey.SurveyFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ACHC survey from the Treatment tab. */
@RunWith(RobolectricTestRunner.class)
public class AchcSurveyTest {

    /**
     * Set at the start of each test; helpers called before that would dereference null.
     */
    private MainActivity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the fragment transactions and posted work the click queued, so the next
        // lookup finds the new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String alertMessage() {
        AlertDialog alert = SurveyScreens.openAlert();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // Dismisses through the neutral button and idles, so the following assertions see the
        // screen under the alert. This relies on the alert having a neutral button.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private ViewGroup options(int id) {
        return activity.findViewById(id);
    }

    /** Opens the survey's first page from the ACHC row and its intro. */
    private void openQuestions(String serial) {
        activity = SurveyScreens.start(serial, false);
        click(R.id.achcSurvey);
        assertEquals(activity.getString(R.string.achc_header), text(R.id.textViewQuestionnaireTitle));
        // The first Next moves from the intro to the first page of questions.
        click(R.id.imageViewNext);
    }

    /** Picks "E-mail" on the contact question and types an address, leaving the field. */
    private EditText enterEmail(String address) {
        RadioGroup contact = options(R.id.layoutAnswerOptions1).findViewById(R.id.radioGroup);
        // Depends on the group's layout order: child 0 is the E-mail option and child 1 is the
        // EditText.
        contact.getChildAt(0).performClick();
        EditText email = (EditText) contact.getChildAt(1);
        email.requestFocus();
        email.setText(address);
        // wrongEmailIsRefused reads the field's error right after this call, so the address must
        // be checked by the time focus has left.
        email.clearFocus();
        return email;
    }

    @Test
    public void answersAreRequiredThenSubmitSavesSyncsAndThanks() {
        openQuestions("0A1B2C3D02");
        assertEquals("How would you like us to contact you?", text(R.id.textQuestion1));
        assertEquals("What helped you use your device? Check all that apply.", text(R.id.textQuestion2));
        // Next with nothing answered raises skip_warning and keeps the first page, as the
        // following two asserts check.
        click(R.id.imageViewNext);
        assertEquals(activity.getString(R.string.skip_warning), alertMessage());
        assertEquals("How would you like us to contact you?", text(R.id.textQuestion1));

        enterEmail("pat@example.org");
        options(R.id.layoutAnswerOptions2).findViewById(R.id.checkBox3).performClick();
        click(R.id.imageViewNext);
        // The typed address is already stored on the ACHC row when the first page is left, before
        // the survey is submitted.
        assertEquals("pat@example.org", Survey.find(Survey.class, "name = ?", "ACHC").get(0).getTextInput());
        assertEquals("How happy are you with the service you received?", text(R.id.textQuestion1));
        assertEquals("Would you recommend us to a friend?", text(R.id.textQuestion2));
        options(R.id.layoutAnswerOptions1).getChildAt(1).performClick();   // Happy
        ((RadioGroup) options(R.id.layoutAnswerOptions2).findViewById(R.id.radioGroup)).getChildAt(0).performClick();
        // This Next leaves the second page; the one after it submits.
        click(R.id.imageViewNext);

        click(R.id.imageViewNext);   // Submit
        assertTrue(Survey.find(Survey.class, "name = ?", "ACHC").get(0).isCompleted());
        assertEquals(activity.getString(R.string.survey_thanks), alertMessage());
        assertNull(activity.findViewById(R.id.layoutSurveyContent));   // home again

        BackendServer backend = TestApp.backend();
        // The stored survey carries no serial; the server's answer to the sync replaces it with one that does.
        Fixtures.idleUntil(() -> SystemManager.getAchcSurvey(activity) != null, 5000);
        JsonObject posted = backend.posted(BackendServer.ACHC_POST, "0A1B2C3D02");
        assertEquals(1, posted.get("completed").getAsInt());
        JsonArray answers = posted.getAsJsonArray("achcSurveyData");
        // One answer per question on the two pages. Multi-choice answers carry one flag per box,
        // so the third box gives [0,0,1,0]. Single-choice answers carry the zero-based option
        // index: Happy, the second option, gives [1], and the first radio gives [0].
        assertEquals(4, answers.size());
        for (JsonElement e : answers) {
            JsonObject answer = e.getAsJsonObject();
            if (answer.get("questionId").getAsString().equals("2")) assertEquals("[0,0,1,0]", answer.get("response").toString());
            if (answer.get("questionId").getAsString().equals("3")) assertEquals("[1]", answer.get("response").toString());
            if (answer.get("questionId").getAsString().equals("4")) assertEquals("[0]", answer.get("response").toString());
        }

        click(R.id.achcSurvey);
        // Once a completed survey is recorded, tapping the ACHC row shows achc_recorded instead of
        // reopening the questions.
        assertEquals(activity.getString(R.string.achc_recorded), alertMessage());
    }

    /** A questionnaire page given no survey, with none stored to resume, returns to the first page. */
    @Test
    public void surveyPageWithNothingStoredReturnsToTreatment() {
        activity = SurveyScreens.start("0A1B2C3D04", false);
        TreatmentContainerFragment container = (TreatmentContainerFragment) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof TreatmentContainerFragment).findFirst().get();
        // The SurveyFragment is given no survey, and serial 0A1B2C3D04 has none stored, so the
        // fragment must swap itself back out.
        container.replaceChildFragment(new SurveyFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.getChildFragmentManager().findFragmentById(R.id.treatment_container) instanceof TreatmentFragment);
    }

    @Test
    @Config(qualifiers = "fr")
    public void wrongEmailIsRefused() {
        openQuestions("0A1B2C3D03");
        // Under the fr qualifier the question text comes out in French, so the asset's questions
        // follow the locale.
        assertEquals("Comment souhaitez-vous être contacté ?", text(R.id.textQuestion1));
        EditText email = enterEmail("pat@example");
        assertEquals(activity.getString(R.string.error_email), email.getError().toString());
        // The second question is answered, so only the refused address keeps Next from advancing.
        options(R.id.layoutAnswerOptions2).findViewById(R.id.checkBox1).performClick();
        click(R.id.imageViewNext);
        assertEquals(activity.getString(R.string.skip_warning), alertMessage());
        assertEquals("Comment souhaitez-vous être contacté ?", text(R.id.textQuestion1));
        // get(0) succeeds, so a Survey row exists by this point, yet it stays uncompleted because
        // the page never advanced.
        assertFalse(Survey.find(Survey.class, "name = ?", "ACHC").get(0).isCompleted());
    }
}
