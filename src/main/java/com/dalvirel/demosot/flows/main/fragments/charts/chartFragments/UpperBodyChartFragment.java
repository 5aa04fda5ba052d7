/*
 * Draws a combined chart of survey results over time, running synchronously from initView. UEFI
 * surveys are read in creation order, and SystemManager removes duplicates. Each survey is placed
 * at an x derived from its creation date, so points keep increasing across year boundaries. Each
 * plotted survey adds a line point and a trend point from SystemManager's slope and offset, and
 * baseline surveys also add a scatter marker. A map from x values to date labels, built by
 * SystemManager.getDays, drives the x-axis labels.
 */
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

public class UpperBodyChartFragment extends BaseMainFragment {
    private LineChart lineChart;
    /**
     * Found by the id lineChart in the combined-chart layout; all drawing goes to this chart.
     */
    private CombinedChart combinedChart;
    /**
     * Set true in initView, which selects the percentage score for y and a 0 to 100 axis. When
     * false, the raw score and a 0 to 50 axis are used.
     */
    private boolean isUefiOrLefi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charts_frame_combined_chart, container, false);
        this.currentView = view;
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        combinedChart  = view.findViewById(R.id.lineChart);
        // Set before populateChart, which reads it.
        isUefiOrLefi = true;
        populateChart();
    }

    /**
     * Query, deduplication and chart building all run on the calling thread. If no UEFI survey
     * exists, the method returns before any chart data is set.
     */
    public void populateChart() {
        List<Entry> surveyPercentageEntries = new ArrayList<>();

        // Ordered by creation date; the first year the days below count from depends on this
        // order.
        List<Survey> surveys = Survey.find(Survey.class, "name = ? Order By creation_date", "UEFI");
        if (surveys == null || surveys.size() == 0) return;
        // The first and last unique surveys bound the day range and the base year below, so this
        // list must be non-empty and in date order.
        List<Survey> uniqueSurveys = SystemManager.removeDuplicatedSurvey(surveys);

        // Calculate the slope and offset for the trend line
        float[] slopeAndOffset = SystemManager.calculateSlopeAndOffset(uniqueSurveys, isUefiOrLefi);
        // Trend points are evaluated at the same x as each plotted survey, so skipped surveys also
        // get no trend point.
        List<Entry> trendLineEntries = new ArrayList<>();

        List<Entry> baselineEntries = new ArrayList<>();
        // Keys are the decimal string of an x value, the same form the axis formatter builds from
        // (int)value; the values are the labels shown.
        Map<String, String> days = SystemManager.getDays(uniqueSurveys.get(0).getCreationDate(), uniqueSurveys.get(uniqueSurveys.size() - 1).getCreationDate(),
                                                         SystemManager.getDate(uniqueSurveys.get(0).getCreationDate()), SystemManager.getDate(uniqueSurveys.get(uniqueSurveys.size() - 1).getCreationDate()));

        // Each x is shifted by the length of every year from the first survey's year up to its
        // own, so points keep increasing. Example: non-leap first year, x 360 then 3 of the next
        // year becomes 3 + 365 = 368, and 3 of the year after 3 + 365 + 365 (or 366).
        int prevX = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(uniqueSurveys.get(0).getCreationDate());
        // Base year for daysInYearsBefore, taken from the first unique survey, which the query
        // order makes the earliest.
        int year = c.get(Calendar.YEAR);

        for (int i = 0; i < uniqueSurveys.size(); i++) {
            Survey survey = uniqueSurveys.get(i);
            // Negative scores are not plotted.
            if (survey.getScore() < 0) continue;
            // Skipping is decided by the raw score, while yValue may be the percentage score
            // instead.
            int yValue;
            if (isUefiOrLefi) {
                yValue = survey.getPercentageScore();
            } else {
                yValue = survey.getScore();
            }
            int x = SystemManager.getDate(survey.getCreationDate());
            x += SystemManager.daysInYearsBefore(year, survey.getCreationDate());
            // prevX only mirrors x for the current survey.
            prevX = x;
            // A baseline survey appears both as a line point and as a scatter marker at the same
            // coordinates.
            if (survey.isBaseline()) {
                baselineEntries.add(new BarEntry(prevX, yValue));
            }
            surveyPercentageEntries.add(new BarEntry(prevX, yValue));
            float y = slopeAndOffset[0] * prevX + slopeAndOffset[1];
            trendLineEntries.add(new BarEntry(prevX, y));

        }

        LineDataSet surveyPercentageDataSet = new LineDataSet(surveyPercentageEntries, getString(R.string.survey_percent));
        surveyPercentageDataSet.setDrawFilled(false);
        surveyPercentageDataSet.setDrawValues(false);
        surveyPercentageDataSet.setCircleRadius(3f);
        surveyPercentageDataSet.setDrawCircleHole(false);
        surveyPercentageDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
        surveyPercentageDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

        LineDataSet trendLineDataSet = new LineDataSet(trendLineEntries, getString(R.string.survey_trend));
        trendLineDataSet.setDrawFilled(false);
        trendLineDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
        trendLineDataSet.setDrawValues(false);
        trendLineDataSet.setDrawIcons(false);
        trendLineDataSet.setDrawCircles(false);
        trendLineDataSet.setDrawCircleHole(false);
        trendLineDataSet.enableDashedLine(10f, 5f, 0f);

        CombinedData combinedData = new CombinedData();
        LineData lineData = new LineData(surveyPercentageDataSet, trendLineDataSet);
        combinedData.setData(lineData);

        // The scatter layer is set only when a baseline exists; otherwise the combined data holds
        // just the two lines.
        if (baselineEntries.size() != 0) {
            ScatterDataSet scatterDataSet = new ScatterDataSet(baselineEntries, getString(R.string.baseline));
            scatterDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelGreenColor));
            scatterDataSet.setScatterShapeSize(40f);
            scatterDataSet.setDrawValues(false);
            ScatterData scatterData = new ScatterData(scatterDataSet);
            combinedData.setData(scatterData);
        }

        combinedChart.setData(combinedData);

        combinedChart.setDescription(null);
        combinedChart.getLegend().setEnabled(false);
        // Label the x axis with dates
        IAxisValueFormatter dateAxisLabel = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float axis value is truncated to an int before lookup, so 12.9 looks up key
                // 12. Values with no entry in the map get an empty label.
                if (days.containsKey("" + (int)value)) {
                    return days.get("" + (int)value);
                }
                return "";
            }
        };
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(dateAxisLabel);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Set y axis
        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        // Fixed range rather than data-driven: 0 to 100 for percentages, which applies here
        // because isUefiOrLefi is true.
        leftAxis.setAxisMaximum((isUefiOrLefi) ? 100f : 50f);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum((isUefiOrLefi) ? 100f : 50f);
        // The right axis mirrors the left range but is hidden.
        rightAxis.setEnabled(false);
        styleChart(combinedChart);


    }

}
