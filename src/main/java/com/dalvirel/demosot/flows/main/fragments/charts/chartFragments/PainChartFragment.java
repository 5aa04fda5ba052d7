/*
 * Charts pain (VAS) survey scores for the connected stimulation device: a blue score line, a
 * dashed red linear trend and green markers for baseline surveys. initView binds the chart, turns
 * off percentage mode and calls populateChart. populateChart reads the device from SystemManager
 * and queries that device's surveys. It turns dates into running day numbers for x and labels the
 * axis from a day-to-label map. It returns early, leaving the chart without data, when there is no
 * device or no survey.
 */
package com.dalvirel.demosot.flows.main.fragments.charts.chartFragments;

import android.os.Bundle;
import android.util.Log;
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
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PainChartFragment extends BaseMainFragment {
    private LineChart lineChart;
    private CombinedChart combinedChart;
    /**
     * False here, so raw scores are plotted on a 0 to 10 axis; true would use percentages on 0 to
     * 100.
     */
    private boolean isUefiOrLefi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charts_frame_combined_chart, container, false);
        currentView = view;

        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        // The combined chart in this layout carries the id lineChart.
        combinedChart = view.findViewById(R.id.lineChart);
        // Has to be set before populateChart reads it for the y value and axis limit.
        isUefiOrLefi = false;
        populateChart();
    }

    public void  populateChart() {
        List<Entry> scoreEntries = new ArrayList<>();
        // The serial number of this device filters the survey query, so without a device nothing
        // can be charted.
        StimDevice stimDevice = SystemManager.getStimDevice(getActivity());
        if (stimDevice == null) {
            return;
        }

        // Only this device's VAS surveys, ordered by creation date. The first year the days
        // count from and the first/last label range depend on that order.
        List<Survey> list = Survey.find(Survey.class, "serial_number = ? and name = ? Order By creation_date", stimDevice.getSerialNumber(), "VAS");
        // No surveys for the device leaves the chart empty with no further setup.
        if (list == null || list.size() == 0)
            return;
        // Logs the raw count before duplicates are removed.
        Log.d("PainChartTest", "surveys: " + list.size());
        // Deduplicated before anything else, so dates, trend and labels all use the reduced list.
        List <Survey> filteredList = SystemManager.removeDuplicatedSurvey(list);
        // Returns the slope at index 0 and the offset at index 1 for the trend line below.
        float [] slopeAndOffset = SystemManager.calculateSlopeAndOffset(filteredList, isUefiOrLefi);
        List<Entry> scatterListEntries = new ArrayList(); // baseline
        List<Entry> trendEntries = new ArrayList<>(); // x_asis trend and score

        // Maps each whole x day, as a string, between the first and last survey to its axis label.
        Map<String, String> map = SystemManager.getDays(filteredList.get(0).getCreationDate(), filteredList.get(filteredList.size()-1).getCreationDate(), SystemManager.getDate(filteredList.get(0).getCreationDate()), SystemManager.getDate(filteredList.get(filteredList.size()-1).getCreationDate()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(filteredList.get(0).getCreationDate());
        int year = cal.get(Calendar.YEAR);
        // Each year from the first survey's year up to a survey's own year adds its length.
        // Example: last at day 364 of a 366-day year, next at day 2 of the following year, so x
        // becomes 2 + 366 = 368; a day 2 one year later becomes 2 + 366 + 365 = 733.
        for (int i = 0; i < filteredList.size(); i++) {
            Survey survey = filteredList.get(i);
            // A negative score adds nothing: no score point, no trend point and no baseline
            // marker.
            if (survey.getScore() >= 0) {
                float yValue;
                if (isUefiOrLefi)
                    yValue = survey.getPercentageScore();
                else
                    yValue = survey.getScore();
                int xValue = SystemManager.getDate(survey.getCreationDate());
                // shift past each year end between the first survey and this one
                xValue += SystemManager.daysInYearsBefore(year, survey.getCreationDate());
                // Baseline surveys keep their score point as well; the marker is drawn over it.
                if (survey.isBaseline()) {
                    scatterListEntries.add(new BarEntry(xValue, yValue));
                }
                scoreEntries.add(new BarEntry(xValue, yValue));
                // Example: slope -0.02 and offset 7 at x = 100 give 5.
                float scoreTrend = slopeAndOffset[0] * xValue + slopeAndOffset[1];
                trendEntries.add(new BarEntry(xValue, scoreTrend));
            }
        }

        LineDataSet scoreData = new LineDataSet(scoreEntries, getString(R.string.pain_score));
        scoreData.setDrawFilled(false);
        scoreData.setDrawValues(false);
        scoreData.setCircleRadius(3);
        scoreData.setDrawCircleHole(false);
        scoreData.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
        scoreData.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

        LineDataSet scoreTrendData = new LineDataSet(trendEntries, getString(R.string.pain_score_trend));
        scoreTrendData.setDrawFilled(false);
        scoreTrendData.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
        scoreTrendData.setDrawValues(false);
        scoreTrendData.setDrawIcons(false);
        scoreTrendData.setDrawCircles(false);
        scoreTrendData.setDrawCircleHole(false);
        scoreTrendData.enableDashedLine(10f, 5f, 0f);


        CombinedData combinedData = new CombinedData();
        LineData lineData = new LineData(scoreData, scoreTrendData);
        combinedData.setData(lineData);

        // The scatter layer is added only when at least one baseline survey exists.
        if (scatterListEntries.size() != 0) {
            ScatterDataSet scatterData = new ScatterDataSet(scatterListEntries, getString(R.string.baseline));
            scatterData.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelGreenColor));
            scatterData.setScatterShapeSize(40f);
            scatterData.setDrawValues(false);
            ScatterData sData = new ScatterData(scatterData);
            combinedData.setData(sData);
        }

        combinedChart.setData(combinedData);
        combinedChart.setDescription(null);
        combinedChart.getLegend().setEnabled(false);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Truncating the float picks the map key, so 12.9 reads label "12"; days without a
                // key show nothing.
                if (map.containsKey("" + (int) value)) {

                    return map.get("" + (int) value);
                }
                return "";
            }
        };
        XAxis xAxis = combinedChart.getXAxis();
        // One-day steps keep ticks on integer x values that the map can label.
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        int maxYValue = 0;
        // A VAS score here tops out at 10, so the axis stops there unless percentage mode is on.
        if (isUefiOrLefi) maxYValue = 100;
        else maxYValue = 10;

        YAxis leftYAxis = combinedChart.getAxisLeft();
        leftYAxis.setAxisMinimum(0f);
        leftYAxis.setAxisMaximum(maxYValue);

        // The right axis copies the left range but stays hidden.
        YAxis rightYAxis = combinedChart.getAxisRight();
        rightYAxis.setAxisMinimum(0f);
        rightYAxis.setAxisMaximum(maxYValue);
        rightYAxis.setEnabled(false);

        // Base fragment styling is applied after data and axes are in place.
        styleChart(combinedChart);
    }
}
