package com.dalvirel.demosot.flows.main.fragments.charts.chartFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * This fragment is used to display lower body chart
 */
public class LowerBodyChartFragment extends BaseMainFragment {

    private LineChart lineChart;
    private CombinedChart combinedChart;

    /**
     * Set to true in initView. It selects the percentage score and a y maximum of 100, rather than
     * the raw score and 50.
     */
    private boolean isUefiOrLefi;

    /**
     * The chart is built during onCreateView from the surveys stored at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charts_frame_combined_chart, container, false);

        currentView = view;
        this.initView(currentView);

        return view;
    }


    /**
     * Inits views and populates charts
     *
     * @param view view to be used to find id's
     */
    @Override
    public void initView(View view) {
        super.initView(view);

        // Find Id's
        combinedChart = view.findViewById(R.id.lineChart);


        // Since this is lower body set to UEFI
        isUefiOrLefi = true;

        // Populate chart
        populateChart();
    }

    /**
     * Populates lower body chart
     */
    public void populateChart() {

        // Set entries for chart
        List<Entry> entriesScore = new ArrayList<>();
        // Assigned only when at least one survey exists.
        List<Entry> entriesTrend;

        // Find the entries for lower body
        List<Survey> lefiList = Survey.find(Survey.class, "name = ? Order By creation_date", "LEFS");

        // Check to make sure size of lefi list isn't 0
        if (lefiList != null && lefiList.size() != 0) {

            // Make sure multiple surveys in the same day have been discarded for comprehensive data
            lefiList = SystemManager.removeDuplicatedSurvey(lefiList);

            // Set entries for trend
            entriesTrend = new ArrayList<>();

            // Create entries for baseline
            List<Entry> baselineEntries = new ArrayList<>();

            // Calculate the slope/line of best fit
            float[] slopeAndOffset = SystemManager.calculateSlopeAndOffset(lefiList, isUefiOrLefi);


            // Get a year map of all the days
            Map<String, String> finalMap = SystemManager.getDays(
                    lefiList.get(0).getCreationDate(),
                    lefiList.get(lefiList.size() - 1).getCreationDate(),
                    SystemManager.getDate(lefiList.get(0).getCreationDate()),
                    SystemManager.getDate(lefiList.get(lefiList.size() - 1).getCreationDate())
            );

            // The year the days count on from
            Calendar calendar = Calendar.getInstance();
            // The query orders by creation_date, so index 0 is the earliest survey. Each year from
            // its year up to a survey's own year adds that year's length to the survey's day.
            calendar.setTime(lefiList.get(0).getCreationDate());
            int year = calendar.get(Calendar.YEAR);

            // Loop through records and create entries
            for (int i = 0; i < lefiList.size(); i++) {

                // Get survey at index
                Survey surveyResult = lefiList.get(i);

                // Check to make sure survey score isn't negative
                if (surveyResult.getScore() >= 0) {

                    // Adjust based on uefi or lefi (in percentage)
                    int score;
                    // The negative check above uses the raw score, even when the percentage score
                    // is plotted.
                    if (isUefiOrLefi) {
                        score = surveyResult.getPercentageScore();
                    } else {
                        score = surveyResult.getScore();
                    }

                    // Get current day of the year
                    int currentDay = SystemManager.getDate(surveyResult.getCreationDate());

                    // Add the length of each year from the first survey's year up to this one's.
                    // Example: days 340, 358, 9 become 340, 358, 374 (375 when the first survey's year
                    // is a leap year), and a day 9 a year later 739, so x keeps increasing.
                    currentDay += SystemManager.daysInYearsBefore(year, surveyResult.getCreationDate());

                    // Check for baseline
                    if (surveyResult.isBaseline()) {
                        // A baseline survey appears both on the score line and as a scatter marker
                        // at the same x and y.
                        baselineEntries.add(new BarEntry(currentDay, score));
                    }

                    // Add the chart entry
                    entriesScore.add(new BarEntry(currentDay, score));

                    // Calculate the trend line using the slope/line of best fit
                    float trendCalc = slopeAndOffset[0] * currentDay + slopeAndOffset[1];
                    // The trend is evaluated at each plotted day, with index 0 as the slope and
                    // index 1 as the offset.
                    entriesTrend.add(new BarEntry(currentDay, trendCalc));

                }
            }

            // Create line data sets
            LineDataSet scoreDataSet = new LineDataSet(entriesScore, "Survey Score Percentage");
            scoreDataSet.setDrawFilled(false);
            scoreDataSet.setDrawValues(false);
            scoreDataSet.setCircleRadius(3);
            scoreDataSet.setDrawCircleHole(false);
            scoreDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
            scoreDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

            LineDataSet trendDataSet = new LineDataSet(entriesTrend, "Survey Score Trend");
            trendDataSet.setDrawFilled(false);
            trendDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
            trendDataSet.setDrawValues(false);
            trendDataSet.setDrawIcons(false);
            trendDataSet.setDrawCircles(false);
            trendDataSet.setDrawCircleHole(false);
            trendDataSet.enableDashedLine(10, 5, 0);

            // Combine score and trend data sets
            CombinedData combinedData = new CombinedData();
            // Score and trend share one LineData. CombinedData keeps one data object per chart
            // type, so the scatter data set below is drawn with them.
            LineData lineData = new LineData(scoreDataSet, trendDataSet);
            combinedData.setData(lineData);


            // Check if there is baseline data
            if (baselineEntries.size() != 0) {

                // Create scatter data set
                ScatterDataSet scatterDataSet = new ScatterDataSet(baselineEntries, "Baseline");
                scatterDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelGreenColor));
                // Size 40 makes the baseline marker stand out against the small circles on the
                // score line.
                scatterDataSet.setScatterShapeSize(40f);
                scatterDataSet.setDrawValues(false);

                // Create scatter data
                ScatterData scatterData = new ScatterData(scatterDataSet);

                // Combine scatter data to line data
                combinedData.setData(scatterData);
            }

            // Set combined data
            combinedChart.setData(combinedData);

            // Remove description object
            combinedChart.setDescription(null);

            // Remove legend
            combinedChart.getLegend().setEnabled(false);

            // Set value formatter to custom x axis values we set earlier
            IAxisValueFormatter formatter = new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Keys are whole-day numbers as strings. The axis value is truncated, so 20.9
                    // looks up "20". Days without a key get an empty label.
                    if (finalMap.containsKey(String.valueOf((int) value))) {
                        return finalMap.get(String.valueOf((int) value));
                    } else {
                        return "";
                    }
                }
            };

            // Get X-Axis
            XAxis xAxis = combinedChart.getXAxis();
            // Ticks stay on whole days, matching the integer keys of the label map.
            xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
            xAxis.setValueFormatter(formatter);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // Set max value for y axis
            int maxValue = isUefiOrLefi ? 100 : 50;

            // Get Y-Axis left
            YAxis leftAxis = combinedChart.getAxisLeft();
            leftAxis.setAxisMinimum(0);
            // With isUefiOrLefi true, scores are percentages and the axis runs from 0 to 100.
            leftAxis.setAxisMaximum(maxValue);


            // Get Y-Axis right
            YAxis rightAxis = combinedChart.getAxisRight();
            rightAxis.setAxisMinimum(0);
            rightAxis.setAxisMaximum(maxValue);
            // The right axis mirrors the left range and is then hidden.
            rightAxis.setEnabled(false);


            // Style chart
            styleChart(combinedChart);

        }
    }
}
