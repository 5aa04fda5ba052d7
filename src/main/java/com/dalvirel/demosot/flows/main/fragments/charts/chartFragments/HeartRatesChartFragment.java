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
import com.dalvirel.demosot.models.HeartRates;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This fragment is used to display heart rates chart
 */
public class HeartRatesChartFragment extends BaseMainFragment {

    private LineChart lineChart;
    private TextView textNoData;
    private ImageView imageNoData;

    /**
     * The chart is built during onCreateView, so it shows the records stored when the view is
     * created. currentView is set before initView runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charts_frame, container, false);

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
        lineChart = view.findViewById(R.id.lineChart);
        textNoData = view.findViewById(R.id.textNoData);
        imageNoData = view.findViewById(R.id.imageNoData);

        // Set no data views visibility
        textNoData.setVisibility(View.INVISIBLE);
        // Both no-data views start hidden. populateChart shows them only when no stored heart rate
        // is nonzero.
        imageNoData.setVisibility(View.INVISIBLE);

        // Populate chart
        populateChart();
    }

    /**
     * Populates heart rates chart
     */
    public void populateChart() {

        // Set simple date format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US);

        // Set entries for chart
        List<Entry> entries = new ArrayList<>();

        // Find the entries for heart rate chart
        List<HeartRates> heartRates = HeartRates.listAll(HeartRates.class);

        // Filter out 0 heart rates
        List<HeartRates> heartRatesFiltered = new ArrayList<>();
        // Zero readings are dropped here, so the slope fit, the day range, the axis labels and the
        // y maximum never see them.
        for (int i = 0; i < heartRates.size(); i++) {
            if (heartRates.get(i).getHeartRate() != 0) {
                heartRatesFiltered.add(heartRates.get(i));
            }
        }

        // Check to make sure size of heart rate list isn't 0
        if (heartRatesFiltered.isEmpty()) {

            // If heart rate size is 0 display no data views and make chart not visible
            lineChart.setVisibility(View.INVISIBLE);
            textNoData.setVisibility(View.VISIBLE);
            imageNoData.setVisibility(View.VISIBLE);

        } else {

            // Calculate the slope/line of best fit
            float[] slopeAndOffset;

            // Index 0 is the slope and index 1 the offset. They are applied below as slope * day +
            // offset, and they come from the filtered list.
            slopeAndOffset = SystemManager.calculateSlopeAndOffsetHeartRates(heartRatesFiltered);

            List<Entry> trendEntries = new ArrayList<>();


            // Variables used to calc days (x axis values)
            Map<String, String> map = null;
            int currentDay;

            // Get a year map of all the days
            try {
                // The first and last filtered records are the range ends, and the days count on
                // from the first record's year, so records are expected in ascending date order.
                // If a date fails to parse, map stays null and every x label is blank.
                map = SystemManager.getDays(
                        simpleDateFormat.parse(heartRatesFiltered.get(0).getDate()),
                        simpleDateFormat.parse(heartRatesFiltered.get(heartRatesFiltered.size() - 1).getDate()),
                        SystemManager.getDate(simpleDateFormat.parse(heartRatesFiltered.get(0).getDate())),
                        SystemManager.getDate(simpleDateFormat.parse(heartRatesFiltered.get(heartRatesFiltered.size() - 1).getDate()))
                );
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The year the days count on from
            Calendar calendar = Calendar.getInstance();
            try {
                // If the first date fails to parse, the calendar keeps the current time, so the
                // days count on from the current year.
                calendar.setTime(simpleDateFormat.parse(heartRatesFiltered.get(0).getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int year = calendar.get(Calendar.YEAR);


            // This is the top of both y axes. If every remaining rate is negative, no entries are
            // made and it stays 0.
            int maxRate = 0;

            // Loop through records and create entries
            for (int i = 0; i < heartRatesFiltered.size(); i++) {

                HeartRates heartRateObject = heartRatesFiltered.get(i);

                // Check to make sure heart rate isn't negative
                if (heartRateObject.getHeartRate() >= 0) {

                    // Assign heart rate
                    int heartRate = heartRateObject.getHeartRate();
                    if (heartRate > maxRate) {
                        maxRate = heartRate;
                    }

                    // Get current day of the year
                    try {
                        // A date that fails to parse is plotted at day 0.
                        Date date = simpleDateFormat.parse(heartRateObject.getDate());
                        // Add the length of each year from the first record's year up to this one's
                        currentDay = SystemManager.getDate(date) + SystemManager.daysInYearsBefore(year, date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        currentDay = 0;
                    }

                    // Add the chart entry
                    entries.add(new BarEntry(currentDay, heartRate));

                    // Calculate the trend line using the slope/line of best fit
                    float trendCalc = slopeAndOffset[0] * currentDay + slopeAndOffset[1];
                    // Slope and offset do not change inside the loop, so the first two lines log
                    // the same values for every record.
                    Log.d("Charts", "slopeAndOffset[0]: " + slopeAndOffset[0]);
                    Log.d("Charts", "slopeAndOffset[1]: " + slopeAndOffset[1]);
                    Log.d("Charts", "trendCalc: " + trendCalc);
                    // The trend point uses the same x as the reading, so the dashed line spans
                    // exactly the plotted days.
                    trendEntries.add(new BarEntry(currentDay, trendCalc));
                }
            }

            // Create line data set for heart rate chart
            LineDataSet heartRateDataSet = new LineDataSet(entries, getString(R.string.heart_rate));
            heartRateDataSet.setDrawFilled(false);
            heartRateDataSet.setDrawValues(false);
            heartRateDataSet.setCircleRadius(3);
            heartRateDataSet.setDrawCircleHole(false);
            // getActivity supplies the context for the colours. It is available here because this
            // runs from onCreateView.
            heartRateDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));
            heartRateDataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.dalvirelBlueColor));

            // Create line data set for trend chart
            LineDataSet lineDataSet = new LineDataSet(trendEntries, getString(R.string.hr_trend));
            lineDataSet.setDrawFilled(false);
            lineDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.dalvirelRedColor));
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawIcons(false);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawCircleHole(false);
            // Dashes of 10 with gaps of 5 and phase 0 set the trend apart from the solid reading
            // line.
            lineDataSet.enableDashedLine(10, 5, 0);

            // Add line data set to line data
            LineData lineData = new LineData(heartRateDataSet, lineDataSet);

            // Set line data
            lineChart.setData(lineData);

            // Remove description object
            lineChart.setDescription(null);

            // Remove legend
            lineChart.getLegend().setEnabled(false);

            // Make final for method below
            final Map<String, String> finalMap = map;

            // Set value formatter to custom x axis values we set earlier
            IAxisValueFormatter formatter = new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Map keys are whole-day numbers as strings. The axis value is truncated, so
                    // 12.7 looks up "12". A null map or a missing key gives an empty label.
                    if (finalMap != null && finalMap.containsKey(String.valueOf((int) value))) {
                        return finalMap.get(String.valueOf((int) value));
                    } else {
                        return "";
                    }
                }
            };

            // Get X-Axis
            XAxis xAxis = lineChart.getXAxis();
            // Ticks stay on whole days, matching the integer keys of the label map.
            xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
            xAxis.setValueFormatter(formatter);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);


            // Get Y-Axis left
            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setAxisMinimum(0);
            // The range is fixed from 0 to the highest reading. Trend values outside it are not
            // shown.
            leftAxis.setAxisMaximum(maxRate);


            // Get Y-Axis right
            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setAxisMinimum(0);
            rightAxis.setAxisMaximum(maxRate);
            // The right axis gets the same range and is then hidden, so only the left axis is
            // drawn.
            rightAxis.setEnabled(false);


            // Style chart
            styleChart(lineChart);

        }
    }
}
