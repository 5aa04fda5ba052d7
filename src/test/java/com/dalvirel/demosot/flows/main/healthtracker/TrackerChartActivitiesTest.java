/*
 * Saves three days of Steps or HeartRates rows in the stored date format and builds the matching
 * chart activity. The chart must plot one point per day, with x taken as the day of the year,
 * together with a least-squares trend at the same x values. The first x must be labelled with
 * FIRST's date. In the heart-rate test a zero reading on the day before FIRST must be left out of
 * both sets.
 */
package com.dalvirel.demosot.flows.main.healthtracker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.models.Steps;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The steps and heart-rate chart screens plot the stored days with a least-squares trend line. */
@RunWith(RobolectricTestRunner.class)
public class TrackerChartActivitiesTest {
    /**
     * Dates are written as midnight strings in this pattern, the form the Steps and HeartRates
     * rows are given here.
     */
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("MM/dd/yyyy 00:00:00 'AM'");
    /**
     * Computed once per class load, so all three stored days run from three days ago through
     * yesterday.
     */
    private static final LocalDate FIRST = LocalDate.now().minusDays(3);

    @Test
    public void stepsChartPlotsStoredDaysWithTrend() {
        int[] steps = {100, 300, 200};
        // Example trend: the mean of 100, 300 and 200 is 200 at the middle day, and the slope is
        // (200 − 100) / 2 = 50.
        for (int i = 0; i < steps.length; i++) new Steps(FIRST.plusDays(i).format(STORED), steps[i]).save();

        LineChart chart = chartOf(Robolectric.buildActivity(StepsChartActivity.class).setup().get());
        // Least squares through (d, 100), (d+1, 300), (d+2, 200): slope 50, so 150, 200, 250.
        assertPlotted(chart, steps, new float[]{150, 200, 250});
    }

    @Test
    public void heartRateChartLeavesOutZeroReadings() {
        // A zero reading one day before FIRST; the asserts expect exactly three points starting at
        // FIRST, so it must be dropped.
        new HeartRates(FIRST.minusDays(1).format(STORED), 0).save();
        int[] rates = {60, 80, 70};
        for (int i = 0; i < rates.length; i++) new HeartRates(FIRST.plusDays(i).format(STORED), rates[i]).save();

        LineChart chart = chartOf(Robolectric.buildActivity(HeartRatesChartActivity.class).setup().get());
        // Trend check: mean 70 at the middle day and slope (70 − 60) / 2 = 5, giving 65, 70, 75.
        assertPlotted(chart, rates, new float[]{65, 70, 75});
    }

    private static LineChart chartOf(Activity activity) {
        return activity.findViewById(R.id.lineChart);
    }

    /** Points on consecutive days of the year from FIRST, the trend at the same days, FIRST's label under the first. */
    private static void assertPlotted(LineChart chart, int[] values, float[] trend) {
        LineData data = chart.getData();
        // Set 0 is expected to hold the stored values and set 1 the trend.
        LineDataSet points = data.getDataSets().get(0);
        LineDataSet line = data.getDataSets().get(1);
        assertEquals(values.length, points.getEntryCount());
        assertEquals(values.length, line.getEntryCount());
        int x0 = FIRST.getDayOfYear();
        for (int i = 0; i < values.length; i++) {
            assertEquals(x0 + i, points.getEntryForIndex(i).getX(), 0f);
            assertEquals(values[i], points.getEntryForIndex(i).getY(), 0f);
            assertEquals(x0 + i, line.getEntryForIndex(i).getX(), 0f);
            // The trend is a float fit, so it is checked to 0.01 while the plotted points must be
            // exact.
            assertEquals(trend[i], line.getEntryForIndex(i).getY(), 0.01f);
        }
        // The axis formatter has to turn the day-of-year x back into the date in the default
        // locale's MMM dd form.
        assertEquals(FIRST.format(DateTimeFormatter.ofPattern("MMM dd", Locale.getDefault())),
                chart.getXAxis().getValueFormatter().getFormattedValue(x0, chart.getXAxis()));
    }
}
