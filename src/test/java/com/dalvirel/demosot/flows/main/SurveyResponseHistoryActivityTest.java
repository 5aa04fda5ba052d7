/*
 * Checks the PROMIS answer history bar chart. Two stored pain surveys, one dated Mar 10 and one
 * dated today, are charted one bar per answered question, with a gap between surveys and date
 * labels on the x axis. history() starts a demo MainActivity so no sync replaces the stored rows.
 * It then submits today's survey to reach its answers screen and builds the history activity from
 * the intent that screen records.
 */
package com.dalvirel.demosot.flows.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

/** The history of PROMIS answers, opened from the PROMIS answers screen. */
@RunWith(RobolectricTestRunner.class)
public class SurveyResponseHistoryActivityTest {

    /** Submits today's survey, opens the history from its answers screen and returns its chart. */
    private static BarChart history(String serial, Survey today) {
        MainActivity main = SurveyScreens.start(serial, true);
        // Brings up the answers screen whose history icon is tapped next.
        SurveyScreens.submit(main, today);

        main.findViewById(R.id.imageViewHistory).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SurveyResponseHistoryActivity.class, intent).setup().get().findViewById(R.id.barChart);
    }

    @Test
    public void answersOfEachStoredSurveyAreGroupedAndLabelledByDate() {
        String serial = "0A1B2C3D08";
        // Answers 2, 3, 1, 4 to questions one to four; score and percentage -1 leave it unscored.
        SurveyScreens.stored("survey_promis_pain.json", serial, SurveyScreens.day(2026, 3, 10), -1, -1, false, "2", "3", "1", "4");
        Survey today = SurveyScreens.stored("survey_promis_pain.json", serial, SystemManager.getTodayDate(), -1, -1,
                false, "5", "1", "2", "2");
        BarChart chart = history(serial, today);
        // Mar 10 takes x 1 to 4, x 5 stays empty and today takes 6 to 9, each bar's height being
        // the stored answer.
        assertEquals("1:2.00 2:3.00 3:1.00 4:4.00 6:5.00 7:1.00 8:2.00 9:2.00",
                SurveyScreens.points(chart.getData().getDataSets().get(0)));
        XAxis x = chart.getXAxis();
        assertEquals("Mar 10", x.getValueFormatter().getFormattedValue(4, x));
        // The empty slot between surveys has no label.
        assertEquals("", x.getValueFormatter().getFormattedValue(5, x));
        // Today's label is built with the same "MMM dd" pattern in the default locale, so the
        // check holds on any day the test runs.
        assertEquals(new SimpleDateFormat("MMM dd").format(today.getCreationDate()), x.getValueFormatter().getFormattedValue(6, x));
    }

    @Test
    public void aQuestionLeftUnansweredKeepsEachDateUnderItsOwnSurvey() {
        String serial = "0A1B2C3D09";
        // Question two has no answer, so x 2 gets no bar.
        SurveyScreens.stored("survey_promis_pain.json", serial, SurveyScreens.day(2026, 3, 10), -1, -1, false, "2", null, "1", "4");
        Survey today = SurveyScreens.stored("survey_promis_pain.json", serial, SystemManager.getTodayDate(), -1, -1,
                false, "5", "1", "2", "2");
        BarChart chart = history(serial, today);
        assertEquals("1:2.00 3:1.00 4:4.00 6:5.00 7:1.00 8:2.00 9:2.00", SurveyScreens.points(chart.getData().getDataSets().get(0)));
        XAxis x = chart.getXAxis();
        assertEquals("Mar 10", x.getValueFormatter().getFormattedValue(4, x));
        // Here today's label sits at x 9 and x 10 stays unlabelled.
        assertEquals(new SimpleDateFormat("MMM dd").format(today.getCreationDate()), x.getValueFormatter().getFormattedValue(9, x));
        assertEquals("", x.getValueFormatter().getFormattedValue(10, x));
    }
}
