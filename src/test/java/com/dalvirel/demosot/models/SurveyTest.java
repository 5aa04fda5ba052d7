/*
 * Checks Survey's count of unanswered questions and its score, and that a SurveyQuestions row
 * keeps its answer and options when it is read back and saved again. odi() parses the bundled
 * asset anew on each call, so every test starts from an unchanged questionnaire object.
 */
package com.dalvirel.demosot.models;

import static org.junit.Assert.assertEquals;

import com.dalvirel.demosot.utility.SystemManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The stored questionnaire rules the survey screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private static Survey odi() {
        return new Gson().fromJson(SystemManager.loadJsonFromAsset(RuntimeEnvironment.getApplication(),
                "survey_ostwestry_low_back_pain.json"), Survey.class);
    }

    /** A skipped question counts as unanswered; the questions still open after it do not. */
    @Test
    public void onlySkippedQuestionsCountAsUnanswered() {
        Survey survey = odi();
        // "-1" is the answer that marks a skip; only this question may count, though the later
        // ones have no answer set at all.
        survey.getQuestions().get(0).setResultToAnswers(Collections.singletonList("-1"));
        assertEquals(1, survey.getUnansweredQuestions());
    }

    /** Words typed into a text question count as its answer and add nothing to the score. */
    @Test
    public void typedTextAnswersButScoresNothing() {
        Survey survey = odi();
        // Type 3 makes question 0 the text question this test needs.
        survey.getQuestions().get(0).setTypeOfQuestion(3);
        survey.getQuestions().get(0).setResultToAnswers(Collections.singletonList("Better since March"));
        survey.getQuestions().get(1).setResultToAnswers(Collections.singletonList("3"));
        assertEquals(0, survey.getUnansweredQuestions());
        // Only question 1's "3" scores, so the total is 3; the typed words add 0.
        assertEquals(3, survey.calculateScore());
    }

    /** A question read back from the database and saved again keeps its options and answer. */
    @Test
    public void storedQuestionSavedAgainKeepsItsAnswer() {
        Survey survey = odi();
        survey.getQuestions().get(0).setResultToAnswers(Collections.singletonList("3"));
        survey.saveSurveyQuestions();
        // saveSurveyQuestions has written the row, so question 0 now carries the id used to read
        // it back.
        long id = survey.getQuestions().get(0).getId();

        SurveyQuestions stored = SurveyQuestions.findById(SurveyQuestions.class, id);
        stored.setCreatedDate(SystemManager.getTodayDate());
        // Saving the row that was read back is the update path under test; its list fields must
        // survive being written a second time.
        stored.save();

        SurveyQuestions again = SurveyQuestions.findById(SurveyQuestions.class, id);
        assertEquals(Collections.singletonList("3"), again.getResultToAnswers());
        // Compared with a freshly parsed survey, not with the object that was saved.
        assertEquals(odi().getQuestions().get(0).getAnswerOptions(), again.getAnswerOptions());
    }
}
