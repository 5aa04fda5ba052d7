/*
 * Checks the percentage chart screen for one survey name, opened directly with survey_name ODI. Of
 * four stored surveys, it charts only the two scored ones of the ostwestry asset. The
 * neck-disability survey and the unscored one are left out. With two points the least-squares
 * trend runs through both, so both line sets are equal.
 */
package com.dalvirel.demosot.flows.main;

import static com.dalvirel.demosot.flows.main.SurveyScreens.day;
import static com.dalvirel.demosot.flows.main.SurveyScreens.points;
import static com.dalvirel.demosot.flows.main.SurveyScreens.stored;
import static org.junit.Assert.assertEquals;
import android.content.Intent;
import com.dalvirel.demosot.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The percentage trend of the stored surveys of one name. */
@RunWith(RobolectricTestRunner.class)
public class SurveyResponseNeckDisabilityCombChartActivityTest {

    @Test
    public void chartsTheScoredSurveysOfTheGivenNameAsPercentages() {
        String serial = "0A1B2C3D05";
        // The chart plots percentage 40 on day 61 of 2026 (31 + 28 + 2), not the score 20.
        stored("survey_ostwestry_low_back_pain.json", serial, day(2026, 3, 2), 20, 40, true, "4", "4");
        stored("survey_neck_disability.json", serial, day(2026, 3, 5), 10, 20, false, "2");   // another survey
        stored("survey_ostwestry_low_back_pain.json", serial, day(2026, 3, 9), 15, 30, false, "3", "3");
        // Score and percentage -1 mark it unscored, so Mar 16 never appears.
        stored("survey_ostwestry_low_back_pain.json", serial, day(2026, 3, 16), -1, -1, false); // not scored
        // Its caller, ChartsPageTwoFragment, is no page of this build's one-page Charts pager: the
        // screen is opened as that page's lower-back button (Spinal-Stim) opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyResponseNeckDisabilityCombChartActivity.class)
                .putExtra("survey_name", "ODI");
        SurveyResponseNeckDisabilityCombChartActivity screen =
                Robolectric.buildActivity(SurveyResponseNeckDisabilityCombChartActivity.class, intent).setup().get();

        CombinedChart chart = screen.findViewById(R.id.lineChart);
        CombinedData data = chart.getData();
        assertEquals("61:40.00 68:30.00", points(data.getLineData().getDataSets().get(0)));
        // A least-squares line through two points passes through both of them.
        assertEquals("61:40.00 68:30.00", points(data.getLineData().getDataSets().get(1)));
        // Only the Mar 2 survey is the baseline.
        assertEquals("61:40.00", points(data.getScatterData().getDataSets().get(0)));
        XAxis x = chart.getXAxis();
        assertEquals("Mar 09", x.getValueFormatter().getFormattedValue(68, x));
        // The percentage axis tops out at 100.
        assertEquals(100f, chart.getAxisLeft().getAxisMaximum(), 0);
    }
}
