/*
 * Checks the VAS pain chart. Stored VAS surveys become one point per day at a day-of-year x, plus
 * a least-squares trend line and a scatter mark for the baseline. Surveys are stored through
 * SurveyScreens.stored, MainActivity is started with the demo flag so no sync replaces them, and
 * the chart activity is built from the intent recorded by the Charts tab's details button. The
 * second test checks that x keeps counting past new year, so days in different years never share
 * an x.
 */
package com.dalvirel.demosot.flows.main;

import static com.dalvirel.demosot.flows.main.SurveyScreens.day;
import static com.dalvirel.demosot.flows.main.SurveyScreens.points;
import static com.dalvirel.demosot.flows.main.SurveyScreens.stored;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalvirel.demosot.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

/** The VAS pain chart, opened from the Charts tab. */
@RunWith(RobolectricTestRunner.class)
public class SurveyPainChartActivityTest {

    @Test
    public void chartsThisSerialsPainScoresOnePointADayWithTrendAndBaseline() {
        String serial = "0A1B2C3D04";
        stored("survey_vas.json", serial, day(2025, 12, 30), 7, 0, true);
        // GregorianCalendar months start at 0, so 11 is December: two scores on Dec 31, at 9:00
        // and 18:00.
        stored("survey_vas.json", serial, new GregorianCalendar(2025, 11, 31, 9, 0).getTime(), 5, 0, false);
        stored("survey_vas.json", serial, new GregorianCalendar(2025, 11, 31, 18, 0).getTime(), 4, 0, false);
        // Another serial's score, which must not reach the chart.
        stored("survey_vas.json", "0A1B2C3D99", day(2026, 1, 1), 9, 0, false);   // another device's
        stored("survey_vas.json", serial, day(2026, 1, 2), 2, 0, false);
        MainActivity main = SurveyScreens.start(serial, true);

        main.findViewById(R.id.navigation_charts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.painChartDetailsBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The details button passes the survey name to the chart screen.
        assertEquals("VAS", intent.getStringExtra("survey_name"));
        SurveyPainChartActivity screen = Robolectric.buildActivity(SurveyPainChartActivity.class, intent).setup().get();

        CombinedChart chart = screen.findViewById(R.id.lineChart);
        // Line set 0 holds the scores, line set 1 the trend and the scatter set the baseline; the
        // trend passes through mean x 1096/3 and mean y 13/3 with slope -11/7, so at 364 it is
        // 13/3 + 11/7 × 4/3 ≈ 6.43.
        CombinedData data = chart.getData();
        // Day of the year, a year on after new year; the last score of Dec 31 only.
        assertEquals("364:7.00 365:4.00 367:2.00", points(data.getLineData().getDataSets().get(0)));
        // Least squares through those points: y = (8097 - 22x) / 14.
        assertEquals("364:6.43 365:4.86 367:1.71", points(data.getLineData().getDataSets().get(1)));
        // Only the Dec 30 survey was stored as baseline.
        assertEquals("364:7.00", points(data.getScatterData().getDataSets().get(0)));
        XAxis x = chart.getXAxis();
        // The formatter turns an x back into its date.
        assertEquals("Dec 30", x.getValueFormatter().getFormattedValue(364, x));
        assertEquals("Jan 02", x.getValueFormatter().getFormattedValue(367, x));
        // The VAS axis tops out at 10.
        assertEquals(10f, chart.getAxisLeft().getAxisMaximum(), 0);
    }

    @Test
    public void scoresOverThreeCalendarYearsKeepTheirDaysApart() {
        String serial = "0A1B2C3D05";
        stored("survey_vas.json", serial, day(2024, 12, 30), 8, 0, false);
        stored("survey_vas.json", serial, day(2025, 1, 2), 6, 0, false);
        stored("survey_vas.json", serial, day(2026, 1, 3), 2, 0, false);
        MainActivity main = SurveyScreens.start(serial, true);

        main.findViewById(R.id.navigation_charts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.painChartDetailsBtn).performClick();
        CombinedChart chart = Robolectric.buildActivity(SurveyPainChartActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.lineChart);
        // Day of 2024 (a leap year), then 366 and 366 + 365 days on.
        assertEquals("365:8.00 368:6.00 734:2.00", points(chart.getData().getLineData().getDataSets().get(0)));
        // The slope is about -0.0136 per day through the mean (489, 16/3), so the two early points
        // sit near 7 and day 734 near 2.
        assertEquals("365:7.02 368:6.98 734:1.99", points(chart.getData().getLineData().getDataSets().get(1)));
        XAxis x = chart.getXAxis();
        // 734 maps back to Jan 03, the third survey's day.
        assertEquals("Jan 03", x.getValueFormatter().getFormattedValue(734, x));
    }
}
