/*
 * Loads the stimulation device's compliance history on a background task and draws it as a line
 * chart of minutes per day. readComplianceDataFromDatabase stores the sorted list in a field. Once
 * that work finishes, it hands the list to populateChart, which fills calendar gaps with
 * zero-usage days and builds the used, prescribed and trend data sets. Each plotted point takes
 * the next integer x from 1, and a parallel label list keeps x mapped back to a date.
 * calculateSlopeAndOffset fits a least-squares line over point positions for the trend.
 */
package com.dalvirel.demosot.flows.main.fragments.charts.chartFragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TreatmentHistoryChartFragment extends BaseMainFragment {
    private LineChart lineChart;
    /**
     * Written by the background task and read by its completion callback.
     */
    private List<ComplianceDetail> complianceDetailSorted;
    /**
     * Set false in initView; when true, populateChart fixes the y axis maximum at 100 instead of
     * the largest minute value.
     */
    private boolean isUefiOrLefi;
    private String deviceModelNumber;
    /**
     * Counts load attempts; the retry in the catch block stops once it reaches 3, and it is never
     * reset.
     */
    private int reReadComplianceData;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charts_frame, container, false);
        this.currentView = view;
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        lineChart = view.findViewById(R.id.lineChart);
        // Set before loading so populateChart sees it when the load completes.
        isUefiOrLefi = false;
        readComplianceDataFromDatabase();
    }

    // Function to calculate the slope and offset of the trend line
    public static float[] calculateSlopeAndOffset(List<Entry> data) {
        // Ordinary least squares over points whose x is their list position plus one, so the
        // entries' own X values are ignored, and a y of exactly 7 is counted as 6.5. Example: y
        // values 10, 20, 30 give n=3, sumX=6, sumY=60, sumXY=140, sumXX=14, slope
        // (420-360)/(42-36)=10, offset (60-10*6)/3=0.
        float sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        int n = data.size();
        for (int i = 0; i < data.size(); i++) {
            float x = i;
            float y = data.get(i).getY();
            if (y == 7) {
                y = 6.5f;
            }
            x += 1;
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumXX += x * x;
        }

        float slope = (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
        // With zero or one point the denominator is zero (one point: 1*1-1*1). The trend is then
        // flat at the mean of y, or 0 with no data, and the slope computed above is discarded.
        if ((n * sumXX - sumX * sumX) == 0) {
            float offset = 0F;
            if (n > 0) {
                offset = sumY / n;
            }
            return new float[]{0F, offset};
        }
        float offset = (sumY - slope * sumX) / n;
        return new float[]{slope, offset};
    }


    /**
     * Expects data ordered by date, each item on a later day than the one before. Each item and
     * each missing day adds one entry to the used, prescribed and label lists, so their indices
     * line up.
     */
    public void populateChart(List<ComplianceDetail> data) {
        // Returns without drawing when isSafeForUi() is false.
        if (!isSafeForUi()) return;

        List<Entry> usedMinutesEntries = new ArrayList<>();
        List<Entry> trendLineEntries = new ArrayList<>();
        List<Entry> prescribedMinutesEntries = new ArrayList<>();
        List<String> barDateLabel = new ArrayList<>();

        // Get Current Date
        int indexCount = 0;
        // Largest used or prescribed minutes among the real items. Placeholder days reuse the
        // current item's prescribed minutes, so they never raise it.
        int maxYValue = 0;
        Calendar today = Calendar.getInstance();
        // Null only before the first item; after each item it holds that item's date. The first
        // item therefore skips both the today check and gap filling.
        Calendar previousDate = null;
        for (int i = 0; i < data.size(); i++) {
            ComplianceDetail curItem = data.get(i);
            // Check if data has a missing day
            if (previousDate != null) {
                // Moves to the day after the last plotted date, so the loop below compares the
                // expected next day with this item's date.
                previousDate.add(Calendar.DATE, 1);
                Calendar entryDate = Calendar.getInstance();
                entryDate.setTime(curItem.getUsageDate());
                // An entry dated today is not plotted, but still takes up an index
                if (today.get(Calendar.DATE) == entryDate.get(Calendar.DATE) && today.get(Calendar.MONTH) == entryDate.get(Calendar.MONTH) && today.get(Calendar.YEAR) == entryDate.get(Calendar.YEAR)) {
                    indexCount += 1;
                    continue;
                }
                // Adds a zero-usage placeholder for each calendar day between the previous item
                // and this one. Example: previous Mar 1, current Mar 4. previousDate starts at Mar
                // 2, placeholders are added for Mar 2 and Mar 3, the loop stops at Mar 4, and the
                // real entry follows at the next index.
                while (previousDate.get(Calendar.DATE) != entryDate.get(Calendar.DATE) || previousDate.get(Calendar.MONTH) != entryDate.get(Calendar.MONTH) || previousDate.get(Calendar.YEAR) != entryDate.get(Calendar.YEAR)) {
                    indexCount += 1;
                    usedMinutesEntries.add(new BarEntry(indexCount, 0));
                    barDateLabel.add(new java.text.SimpleDateFormat("MMM dd").format(previousDate.getTime()));
                    prescribedMinutesEntries.add(new BarEntry(indexCount, curItem.getPrescribedMinutes()));
                    previousDate.add(Calendar.DATE, 1);
                }
            } else {
                previousDate = Calendar.getInstance();
            }

            // Resets the running date to this item's own date, discarding however far the gap loop
            // advanced.
            previousDate.setTime(curItem.getUsageDate());
            int usedMinutes = curItem.getUsedMinutes();
            indexCount += 1;
            usedMinutesEntries.add(new BarEntry(indexCount, usedMinutes));
            barDateLabel.add(new java.text.SimpleDateFormat("MMM dd").format(curItem.getUsageDate()));
            prescribedMinutesEntries.add(new BarEntry(indexCount, curItem.getPrescribedMinutes()));
            maxYValue = Math.max(Math.max(maxYValue, usedMinutes), curItem.getPrescribedMinutes());
         }
        // Calculate the slope and offset for the trend line
        float[] slopeAndOffset = calculateSlopeAndOffset(usedMinutesEntries);

        // Generate points for the trend line
        for (int i = 0; i < usedMinutesEntries.size(); i++) {
            // Trend points use x = position + 1, the same scale calculateSlopeAndOffset fitted on.
            // One point is added for each used-minutes entry, placeholders included.
            float x = i + 1;
            float y = slopeAndOffset[0] * x + slopeAndOffset[1];
            trendLineEntries.add(new BarEntry(x, y));
        }

        LineDataSet usedMinutesDataSet = new LineDataSet(usedMinutesEntries, getString(R.string.actual_usage));
        usedMinutesDataSet.setDrawFilled(false);
        usedMinutesDataSet.setDrawValues(false);
        usedMinutesDataSet.setCircleRadius(3f);
        usedMinutesDataSet.setDrawCircleHole(false);
        usedMinutesDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
        usedMinutesDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

        LineDataSet trendLineDataSet = new LineDataSet(trendLineEntries, getString(R.string.usage_trend));
        trendLineDataSet.setDrawFilled(false);
        trendLineDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
        trendLineDataSet.setDrawValues(false);
        trendLineDataSet.setDrawIcons(false);
        trendLineDataSet.setDrawCircles(false);
        trendLineDataSet.setDrawCircleHole(false);
        trendLineDataSet.enableDashedLine(10f, 5f, 0f);

        LineDataSet prescribedMinutesDataSet = new LineDataSet(prescribedMinutesEntries, getString(R.string.prescribed_usage));
        prescribedMinutesDataSet.setDrawFilled(false);
        prescribedMinutesDataSet.setColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        prescribedMinutesDataSet.setDrawValues(false);
        prescribedMinutesDataSet.setDrawIcons(false);
        prescribedMinutesDataSet.setDrawCircles(false);
        prescribedMinutesDataSet.setDrawCircleHole(false);

        LineData lineData = new LineData(usedMinutesDataSet, prescribedMinutesDataSet, trendLineDataSet);
        lineChart.setData(lineData);

        lineChart.setDescription(null);
        lineChart.getLegend().setEnabled(false);

        // Label the x axis with dates
        IAxisValueFormatter dateAxisLabel = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // No labels means nothing was plotted, so an empty label is returned instead of
                // indexing an empty list.
                if (barDateLabel.isEmpty()) {
                    return "";
                }
                // Entry x values start at 1 while labels start at index 0, so 1 is subtracted and
                // the result is clamped into the label range for axis values outside the data.
                // Example: value 2.6 rounds to 3, giving label index 2.
                int index = Math.round(value) - 1;
                if (index < 0) {
                    index = 0;
                }
                if (index >= barDateLabel.size()) {
                    index = barDateLabel.size() - 1;
                }
                return barDateLabel.get(index);
            }
        };
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(dateAxisLabel);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        if (isUefiOrLefi) {
            maxYValue = 100;
        }

        // Set y axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        // The axis top is the largest minute value seen, so the highest point reaches the top of
        // the chart; with no data it is 0.
        leftAxis.setAxisMaximum(maxYValue);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(maxYValue);
        // The right axis gets the same range but is hidden.
        rightAxis.setEnabled(false);

        styleChart(lineChart);

        lineChart.invalidate();
    }


    /**
     * Nothing is loaded without an application context. The first callback runs the database read,
     * and the second draws from the field it filled.
     */
    private void readComplianceDataFromDatabase() {
        Context appContext = getAppContext();
        if (appContext == null) return;
        // Counted before the task starts, so each retry from the catch block adds one.
        reReadComplianceData++;
        runInBackground(
                () -> {
                    try {
                        StimDevice stimDevice = SystemManager.getStimDevice(appContext);
                        if (stimDevice != null) {
                            // If the device or its record is missing, the field keeps whatever it
                            // held before, and the chart is drawn only if a list was stored
                            // earlier.
                            DeviceInfo info = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
                            deviceModelNumber = stimDevice.getModelNumber();

                            if (info != null) {
                                // An empty list makes get(0) throw, which the catch block handles
                                // like any other failure, so no list is stored on that attempt.
                                Log.d("TreatmentHistory", "Info status: " + info.getComplianceDetailsOrderByDayIndex(stimDevice.getSerialNumber()).get(0).getCompliancePercentage());
                                complianceDetailSorted = info.getComplianceDetailsOrderByDayIndex(stimDevice.getSerialNumber());
                            }
                        }
                    } catch (Exception e) {
                         // Any failure starts a fresh load. Counting the first, that allows three
                         // attempts per fragment instance: counter 1 and 2 retry, 3 stops.
                         if (reReadComplianceData < 3) {
                            readComplianceDataFromDatabase();
                        }
                    }
                },
                () -> {
                    // Drawn only when a list has been stored.
                    if (complianceDetailSorted != null) {
                        populateChart(complianceDetailSorted);
                    }
                }
        );
    }
}
