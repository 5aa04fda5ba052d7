/*
 * Shows a stimulation device's daily usage minutes as a line chart together with the prescribed
 * minutes and a dashed least-squares trend. initView sets the title and starts
 * readComplianceDataFromDatabase. That method looks up the stored device, its DeviceInfo and its
 * compliance details ordered by day index on a background thread. It then hands the list to
 * populateChart on the UI thread. populateChart walks the records in order, adds zero-usage points
 * for calendar days that have no record, and fits the trend with calculateSlopeAndOffset over list
 * positions. A load that throws is retried until three attempts have been made, counted in a
 * field.
 */
package com.dalvirel.demosot.flows.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TreatmentHistoryChartActivity extends AppCompatActivity {
    private LineChart lineChart;
    private ImageView imageViewExit;
    private TextView textViewTitleReport;
    /**
     * Set to false in initView and never changed in this class, so the y axis maximum always comes
     * from the data.
     */
    private boolean isUefiOrLefi;
    /**
     * Written on the background thread and then read on the UI thread once populateChart is
     * posted.
     */
    private List<ComplianceDetail> complianceDetailSorted;
    private String deviceModelNumber;
    private String surveyName;
    /**
     * Counts load attempts, including retries; it is never reset, so it caps the retries for the
     * life of the activity.
     */
    private int reReadComplianceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_response_neck_disability);

        initView();
    }
    public void initView() {
        this.lineChart = findViewById(R.id.lineChart);
        this.imageViewExit = findViewById(R.id.imageViewExit);
        this.textViewTitleReport = findViewById((R.id.textViewTitleReport));

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isUefiOrLefi = false;
        textViewTitleReport.setText(getString(R.string.treatment_history));

        // The chart stays empty until the background load posts populateChart.
        readComplianceDataFromDatabase();
    }


    /**
     * Least-squares fit over x = 1..n taken by list position, ignoring each entry's own x. It
     * returns {slope, offset}. For example, y = 2, 4, 6 gives n=3, Σx=6, Σy=12, Σxy=28 and Σx²=14,
     * so the denominator is 6, the slope is 2 and the offset is 0.
     */
    public static float[] calculateSlopeAndOffset(List<Entry> points) {
        // Kept as a float so the sums and divisions below use floating-point arithmetic.
        float numPoints = points.size();
        float sumX = 0;
        float sumY = 0;
        float sumXY = 0;
        float sumX2 = 0;
        int xValue;
        float x;
        float y;
        for (int i = 0; i < points.size(); i++) {
            y = points.get(i).getY();
            // An exact y of 7 is counted as 6.5 in the sums only; the plotted points keep their
            // value.
            if (y == 7f) {
                y = 6.5f;
            }
            xValue = i + 1;
            x = xValue;
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumX2 += x * x;
        }

        // With x = 1..n this equals n²(n² − 1)/12, so it is zero only for n = 0 or n = 1.
        float denominator = numPoints * sumX2 - sumX * sumX;

        if (denominator == 0) {
            float yOffset;
            float slope;

            // An empty list returns {0, 0} rather than dividing 0 by 0. A single point gives a
            // flat line at its own value, for example y = 30 gives {0, 30}.
            if (numPoints == 0)
            {
                yOffset = 0;
            }
            else
            {
                yOffset = sumY / numPoints; // this is y if the trend is just a horizontal line, Y = C
            }
            slope = 0;
            return new float[]{slope, yOffset};
        }

        // Ordinary least-squares slope, with the offset chosen so the line passes through the mean
        // point (Σx/n, Σy/n).
        float slope = (numPoints * sumXY - sumX * sumY) / denominator;
        float yOffset = (sumY - slope * sumX) / numPoints;

        return new float[]{slope, yOffset};
    }
    public void populateChart(List<ComplianceDetail> complianceDetails)
    {
        Typeface typeFaceMedium = ResourcesCompat.getFont(TreatmentHistoryChartActivity.this,R.font.font_medium);
        textViewTitleReport.setTypeface(typeFaceMedium);
        List<Entry> entriesActual = new ArrayList<>();
        List<Entry> entriesTrend = new ArrayList<>();
        List<Entry> entriesPrescribed = new ArrayList<>();

        List<String> barDateLabel = new ArrayList<>();

        // Holds the current time and is used only to recognise records dated today.
        Calendar cal = Calendar.getInstance();
        // Null marks the first record, which is neither compared with a previous date nor preceded
        // by gap days.
        Calendar calNextExpectedDate = null;
        int maxValue = 0;
        ComplianceDetail complianceDetail;
        int xValue = 0;
        for(int i = 0;i < complianceDetails.size(); i++) {
            complianceDetail = complianceDetails.get(i);
            int yValue = complianceDetail.getUsedMinutes();
            if (calNextExpectedDate == null)
            {
                calNextExpectedDate = Calendar.getInstance();
            }
            else
            {
                // Moves the expected date to the day after the previous record before it is
                // compared with this record.
                calNextExpectedDate.add(Calendar.DATE, 1);
                Calendar calActualDate = Calendar.getInstance();
                calActualDate.setTime(complianceDetail.getUsageDate());

                // Dates are compared by day, month and year only, so the time of day never affects
                // a match.
                if (cal.get(Calendar.DAY_OF_MONTH) == calActualDate.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == calActualDate.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == calActualDate.get(Calendar.YEAR))
                {
                    // an entry dated today is not plotted, but still takes up an x position
                    xValue++;
                    continue;
                }
                // Fills each missing day between the previous record and this one. For example,
                // after a record on day d and before one on day d + 3, days d + 1 and d + 2 get y
                // = 0 at the next two x positions. The loop only ends when the expected date
                // reaches this record's date, so records must come in strictly ascending date
                // order.
                while (!(calNextExpectedDate.get(Calendar.DAY_OF_MONTH) == calActualDate.get(Calendar.DAY_OF_MONTH) && calNextExpectedDate.get(Calendar.MONTH) == calActualDate.get(Calendar.MONTH) && calNextExpectedDate.get(Calendar.YEAR) == calActualDate.get(Calendar.YEAR)))
                {
                    //add missing date - no data
                    int yValueMissing  = 0;
                    xValue++;
                    entriesActual.add(new BarEntry(xValue, yValueMissing));

                    SimpleDateFormat shortDate = new SimpleDateFormat("MMM dd");
                    barDateLabel.add(shortDate.format(calNextExpectedDate.getTime()));

                    // A gap day takes the prescribed minutes of the record that ends the gap.
                    entriesPrescribed.add(new BarEntry(xValue, complianceDetails.get(i).getPrescribedMinutes()));
                    calNextExpectedDate.add(Calendar.DATE, 1);
                }
            }
            // Re-syncs the expected date to this record, so the next record's gap is counted from
            // here.
            calNextExpectedDate.setTime(complianceDetail.getUsageDate());

            xValue++;
            entriesActual.add(new BarEntry(xValue, yValue));
            SimpleDateFormat shortDate = new SimpleDateFormat("MMM dd");
            barDateLabel.add(shortDate.format(complianceDetail.getUsageDate()));

            entriesPrescribed.add(new BarEntry(xValue, complianceDetails.get(i).getPrescribedMinutes()));
            // Tracks the largest actual or prescribed value of the real records. Gap points add
            // nothing new, because they are 0 and reuse this record's prescribed value.
            maxValue = Math.max(Math.max(maxValue, yValue), complianceDetails.get(i).getPrescribedMinutes());
        }

        // The fit uses list positions 1..n and counts the zero-filled gap days as real points.
        float[] coef = calculateSlopeAndOffset(entriesActual);
        for(int i = 0;i < entriesActual.size(); i++) {
            // Uses the same 1..n positions as the fit, so the trend line matches the coefficients.
            xValue = i + 1;
            float trendY = coef[0] * xValue + coef[1];
            entriesTrend.add(new BarEntry(xValue, trendY));
        }

        LineDataSet setActual = new LineDataSet(entriesActual, getString(R.string.actual_usage));
        setActual.setValueTypeface(typeFaceMedium);
        setActual.setDrawFilled(false);
        setActual.setDrawValues(false);
        setActual.setCircleRadius(3f);
        setActual.setDrawCircleHole(false);
        setActual.setColor(ContextCompat.getColor(TreatmentHistoryChartActivity.this, R.color.dalvirelBlueColor));
        setActual.setCircleColor(ContextCompat.getColor(TreatmentHistoryChartActivity.this, R.color.dalvirelBlueColor));

        LineDataSet setTrend = new LineDataSet(entriesTrend, getString(R.string.usage_trend));
        setTrend.setValueTypeface(typeFaceMedium);
        setTrend.setDrawFilled(false);
        setTrend.setColor(ContextCompat.getColor(TreatmentHistoryChartActivity.this, R.color.dalvirelRedColor));
        setTrend.setDrawValues(false);
        setTrend.setDrawIcons(false);
        setTrend.setDrawCircles(false);
        setTrend.setDrawCircleHole(false);
        setTrend.enableDashedLine(10f, 5f, 0f);

        LineDataSet setPrescribed = new LineDataSet(entriesPrescribed, getString(R.string.prescribed_usage));
        setPrescribed.setValueTypeface(typeFaceMedium);
        setPrescribed.setDrawFilled(false);
        setPrescribed.setColor(ContextCompat.getColor(TreatmentHistoryChartActivity.this, android.R.color.black));
        setPrescribed.setDrawValues(false);
        setPrescribed.setDrawIcons(false);
        setPrescribed.setDrawCircles(false);
        setPrescribed.setDrawCircleHole(false);

        // The order of the data sets sets the legend order: actual, prescribed, trend.
        LineData lineDatas = new LineData(setActual, setPrescribed, setTrend);

        lineChart.setData(lineDatas);
        lineChart.setDescription(null);

        Legend l = lineChart.getLegend();
        l.setEnabled(true);
        l.setTypeface(typeFaceMedium);

        // Adds extra space below the chart, under the date labels.
        lineChart.setExtraBottomOffset(10f);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Clamps to the label range before indexing. With 5 labels, 0.4 becomes 1 (index
                // 0) and 7.3 becomes 5 (index 4). Inside the range, 2.9 truncates to index 1.
                if (value < 1f) {value = 1f;}
                if (value > barDateLabel.size()) {value = barDateLabel.size();}
                return barDateLabel.get((int) value - 1);
            }

        };
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTypeface(typeFaceMedium);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // This branch is not taken here, so the axis maximum is the data maximum found in the
        // loop.
        if (isUefiOrLefi) {maxValue = 100;}

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTypeface(typeFaceMedium);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(maxValue);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTypeface(typeFaceMedium);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(maxValue);
        rightAxis.setEnabled(false);

        // Redraws the chart with the new data.
        lineChart.invalidate();
    }

    public void addSurveyToChart(Survey survey)
    {
    }
    private void readComplianceDataFromDatabase() {
        // Incremented on every call, including retries: attempts 1 and 2 may retry after an
        // exception, and attempt 3 does not, so at most three loads run.
        reReadComplianceData++;
        System.currentTimeMillis();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StimDevice stimDevice;
                    DeviceInfo deviceInfo;
                    stimDevice = SystemManager.getStimDevice(TreatmentHistoryChartActivity.this);
                    // Without a stored device the method returns and the chart is never filled;
                    // early returns are not retried.
                    if (stimDevice == null) {
                        return;
                    }
                    deviceInfo = DeviceInfo.findDeviceBySerialNumber(stimDevice.getSerialNumber());
                    // Stores the model number in a field.
                    deviceModelNumber = SystemManager.getStimDevice(TreatmentHistoryChartActivity.this).getModelNumber();
                    if (deviceInfo != null) {
                        complianceDetailSorted = deviceInfo.getComplianceDetailsOrderByDayIndex(stimDevice.getSerialNumber());
                        // A null list ends the load with no chart data.
                        if (complianceDetailSorted == null) {
                            return;
                        }
                        // the activity is no longer visible
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // populateChart changes views, so it is posted to the UI thread instead of
                        // being run here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateChart(complianceDetailSorted);
                            }
                        });
                    }
                } catch (Exception e) {
                    if (reReadComplianceData < 3) {

                        readComplianceDataFromDatabase();
                    }
                }
            }
        });
        thread.start();
    }
}
