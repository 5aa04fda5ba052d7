/*
 * Stores a ten-question NDI survey with three questions unanswered, submits it, and checks the
 * submit screen's answered count, score text and report title.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyScreens;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answered count and score that the submit screen shows for an NDI survey. */
@RunWith(RobolectricTestRunner.class)
public class NeckDisabilitySurveyResponsesFragmentTest {

    @Test
    public void showsAnsweredOfTotalAndTheScore() {
        String serial = "0A1B2C3D07";
        // Ten answers, three of them null, give the 7/10 asserted below. The 40 passed here
        // reappears as the 40% score text.
        Survey survey = SurveyScreens.stored("survey_neck_disability.json", serial, SystemManager.getTodayDate(), 14, 40,
                false, "1", "2", null, "3", "2", "1", null, "3", null, "2");
        MainActivity main = SurveyScreens.start(serial, true);

        // submit brings up the submit screen for this stored survey on the started activity.
        SurveyScreens.submit(main, survey);

        assertEquals("7/10", ((TextView) main.findViewById(R.id.textViewQuestionsAnswered)).getText().toString());
        assertEquals("40%", ((TextView) main.findViewById(R.id.textViewScore)).getText().toString());
        assertEquals(main.getString(R.string.pain_chart), ((TextView) main.findViewById(R.id.textReportTitle)).getText().toString());
    }
}
