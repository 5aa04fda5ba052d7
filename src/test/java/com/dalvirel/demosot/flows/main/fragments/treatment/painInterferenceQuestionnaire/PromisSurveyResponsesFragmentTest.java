/*
 * Stores a four-question PROMIS survey with question 2 unanswered, submits it, and reads the
 * submit screen's bar chart. The chart must hold one bar per answered question, and each bar must
 * carry the chosen answer option as its data.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire;

import static org.junit.Assert.assertEquals;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.DataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PROMIS answers chart that the submit screen shows. */
@RunWith(RobolectricTestRunner.class)
public class PromisSurveyResponsesFragmentTest {

    @Test
    public void submittedAnswersAreChartedOneBarPerAnsweredQuestion() {
        String serial = "0A1B2C3D06";
        // Answers are given per question, so question 2 has none and must get no bar.
        Survey survey = SurveyScreens.stored("survey_promis_pain.json", serial, SystemManager.getTodayDate(), -1, -1,
                false, "2", null, "5", "1");
        MainActivity main = SurveyScreens.start(serial, true);

        SurveyScreens.submit(main, survey);

        DataSet<?> bars = ((BarChart) main.findViewById(R.id.barChart)).getData().getDataSets().get(0);
        // Each point reads as x:y, where x is the 1-based question number and y the answer value,
        // so question 2 is skipped.
        assertEquals("1:2.00 3:5.00 4:1.00", SurveyScreens.points(bars));
        // Answer "2" maps to option index 1 and "5" to index 4, so answers are 1-based option
        // numbers.
        assertEquals(survey.getQuestions().get(0).getAnswerOptions().get(1), bars.getEntryForIndex(0).getData());
        assertEquals(survey.getQuestions().get(2).getAnswerOptions().get(4), bars.getEntryForIndex(1).getData());
    }
}
