/*
 * Plots every stored step record as a blue line of step counts with a dashed red linear trend. The
 * y axis is scaled from 0 to the largest count. Dates are stored as text and parsed with one fixed
 * pattern; they become running day numbers for x and a day-to-label map for the axis. With no
 * records it hides the chart and shows a no-data text and image instead. Parse failures are
 * printed and tolerated rather than stopping the chart.
 */
package com.dalvirel.demosot.flows.main.fragments.charts.chartFragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.models.Steps;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StepsChartFragment extends BaseMainFragment {
    private LineChart lineChart;
    /**
     * The no-data views start hidden and are shown only when there are no step records.
     */
    private TextView textNoData;
    private ImageView imageNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charts_frame, container, false);
        currentView = view;

        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        lineChart = view.findViewById(R.id.lineChart);
        textNoData = view.findViewById(R.id.textNoData);
        imageNoData = view.findViewById(R.id.imageNoData);
        textNoData.setVisibility(View.INVISIBLE);
        imageNoData.setVisibility(View.INVISIBLE);
        populateChart();
    }

    public void  populateChart() {
        // Every date string below is parsed with this US-locale pattern, so stored dates must
        // match it.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US);

        List<Entry> scoreEntries = new ArrayList<>();

        List<Steps> stepsList = Steps.listAll(Steps.class);
        // Grows to the highest step count in the loop and sets the y axis top; it stays 0 if no
        // count is non-negative.
        int maxYValue = 0;
        // Hiding the chart and showing the placeholder is the only output when there are no
        // records.
        if (stepsList == null || stepsList.size() < 1) {
            lineChart.setVisibility(View.INVISIBLE);
            textNoData.setVisibility(View.VISIBLE);
            imageNoData.setVisibility(View.VISIBLE);
            return;
        }

        // Index 0 is the slope and index 1 the offset of the trend, computed from the step
        // records.
        float [] slopeAndOffset = SystemManager.calculateSlopeAndOffsetSteps(stepsList);
        List<Entry> trendEntries = new ArrayList<>(); // x_asis trend and score

        Map<String, String> map = null;
        try {
            // Uses the first and last records by list position as returned by listAll, not by
            // earliest and latest date.
            map = SystemManager.getDays(sdf.parse(stepsList.get(0).getDate()), sdf.parse(stepsList.get(stepsList.size()-1).getDate()), SystemManager.getDate(sdf.parse(stepsList.get(0).getDate())), SystemManager.getDate(sdf.parse(stepsList.get(stepsList.size()-1).getDate())));
        } catch (ParseException e) {
            // If any of these dates fails to parse, map stays null and every axis label comes out
            // empty.
            e.printStackTrace();
        }
        // If the first date fails to parse, cal keeps the current time, so the days count on
        // from the current year.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(stepsList.get(0).getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The base year for the year-length shifts added to each record's day.
        int year = cal.get(Calendar.YEAR);
        for (int i = 0; i < stepsList.size(); i++) {
            Steps steps = stepsList.get(i);
            // Negative counts are skipped, adding no point and no trend value.
            if (steps.getNumOfSteps() >= 0) {
                float yValue = steps.getNumOfSteps();
                if (yValue > maxYValue)
                    maxYValue = (int)yValue;
                // A failed parse leaves x at 0.
                int xValue = 0;
                try {
                    Date date = sdf.parse(steps.getDate());
                    // shift past each year end between the first record and this one
                    xValue = SystemManager.getDate(date) + SystemManager.daysInYearsBefore(year, date);
                    Log.d("ChartsDate", "xvalue: " + xValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The point is added even when parsing failed, so it sits at x = 0.
                scoreEntries.add(new BarEntry(xValue, yValue));
                // Example: slope 3 and offset 2000 at x = 50 give a trend value of 2150.
                float scoreTrend = slopeAndOffset[0] * xValue + slopeAndOffset[1];
                trendEntries.add(new BarEntry(xValue, scoreTrend));
            }
        }

        LineDataSet scoreData = new LineDataSet(scoreEntries, getString(R.string.steps));
        scoreData.setDrawFilled(false);
        scoreData.setDrawValues(false);
        scoreData.setCircleRadius(3);
        scoreData.setDrawCircleHole(false);
        scoreData.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
        scoreData.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

        LineDataSet scoreTrendData = new LineDataSet(trendEntries, getString(R.string.steps_trend));
        scoreTrendData.setDrawFilled(false);
        scoreTrendData.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
        scoreTrendData.setDrawValues(false);
        scoreTrendData.setDrawIcons(false);
        scoreTrendData.setDrawCircles(false);
        scoreTrendData.setDrawCircleHole(false);
        scoreTrendData.enableDashedLine(10f, 5f, 0f);

        LineData lineData = new LineData(scoreData, scoreTrendData);

        lineChart.setData(lineData);
        lineChart.setDescription(null);
        lineChart.getLegend().setEnabled(false);
        // A final copy lets the anonymous formatter read the map, which may be null.
        final Map<String, String> finalMap = map;
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Checks for null first since a parse failure leaves no map; the cast truncates x
                // to find the key.
                if (finalMap != null && finalMap.containsKey("" + (int) value)) {

                    return finalMap.get("" + (int) value);
                }
                return "";
            }
        };

        XAxis xAxis = lineChart.getXAxis();
        // Steps of one day keep ticks on integer x values the map can label.
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // The y range runs from 0 to the largest count seen, so the highest point touches the top.
        YAxis leftYAxis = lineChart.getAxisLeft();
        leftYAxis.setAxisMinimum(0f);
        leftYAxis.setAxisMaximum(maxYValue);

        YAxis rightYAxis = lineChart.getAxisRight();
        rightYAxis.setAxisMinimum(0f);
        rightYAxis.setAxisMaximum(maxYValue);
        rightYAxis.setEnabled(false);

        // Base fragment styling is applied once data and axes are set.
        styleChart(lineChart);
    }
}
