/*
 * Plots the score history of one named survey for the current stim device. It shows the scores as
 * a line, a dashed linear trend line over them and larger scatter markers for baseline surveys.
 * onCreate reads the survey name from the intent, and initView then wires the exit button and
 * title before calling populateChart. populateChart queries the stored surveys and drops
 * duplicates. It maps each creation date to a day count on one x axis that runs across years, then
 * builds the chart data and axes. The x-axis labels come from a day map that SystemManager builds
 * for the range from the first to the last survey.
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
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SurveyPainChartActivity extends AppCompatActivity {

    private CombinedChart combinedChart;
    private LineChart lineChart;
    private ImageView imageViewExit;
    private TextView textViewTitleReport;
    /**
     * Chooses the percentage score on a 0–100 axis over the raw score on a 0–10 axis; it is set to
     * false in initView and not changed anywhere in this class.
     */
    private boolean isUefiOrLefi;
    private String surveyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_pain_chart);

        // The name stays null when the intent has no "survey_name" extra; it is used as a query
        // argument below.
        if (getIntent() != null)
            surveyName = getIntent().getStringExtra("survey_name");

        initView();
    }

    public void initView(){
        combinedChart = findViewById(R.id.lineChart);
        imageViewExit = findViewById(R.id.imageViewExit);
        textViewTitleReport = findViewById(R.id.textViewTitleReport);

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isUefiOrLefi = false;
        textViewTitleReport.setText(getString(R.string.pain_score_trend_graph));

        populateChart();
    }

    public void populateChart(){
        Typeface typeface = ResourcesCompat.getFont(this, R.font.font_medium);
        textViewTitleReport.setTypeface(typeface);

        List<Entry> entries = new ArrayList<>();

        // Without a stored device the chart gets no data.
        StimDevice device = SystemManager.getStimDevice(this);

        if (device != null) {
            // Ordering by creation_date makes the first and last items the earliest and latest.
            // The day range and the first year the days count from depend on this.
            List<Survey> surveyList = Survey.find(Survey.class, "serial_number = ? and name = ? Order By creation_date",
                    device.getSerialNumber(), surveyName);

            // An empty result also leaves the chart without data.
            if (surveyList != null && surveyList.size() != 0) {
                // The deduplicated list feeds the trend fit, the day range and the points alike.
                surveyList = SystemManager.removeDuplicatedSurvey(surveyList);

                // Index 0 is used as the slope and index 1 as the offset, as y = x * slope +
                // offset below.
                float[] slopeOffset = SystemManager.calculateSlopeAndOffset(surveyList, isUefiOrLefi);
                List<Entry> entriesTrend = new ArrayList<>();

                //Add baseline value if is set
                List<Entry> entriesBaseline = new ArrayList<>();

                // Keys of dayMap are day numbers as strings and must match the x values built
                // below, since the axis formatter looks labels up by them.
                Map<String, String> dayMap = SystemManager.getDays(surveyList.get(0).getCreationDate(), surveyList.get(surveyList.size() - 1).getCreationDate(),
                        SystemManager.getDate(surveyList.get(0).getCreationDate()), SystemManager.getDate(surveyList.get(surveyList.size() - 1).getCreationDate()));

                Calendar cal = Calendar.getInstance();
                // Days are counted on from the first survey's year, adding the length of each
                // year that lies between it and a survey's own year.
                cal.setTime(surveyList.get(0).getCreationDate());
                int year = cal.get(Calendar.YEAR);

                int lastDate = 0;

                for (int i = 0; i < surveyList.size(); i++) {
                    Survey item = surveyList.get(i);

                    // A survey with a negative score gets no point, no trend value and no baseline
                    // marker.
                    if(item.getScore() >= 0) {
                        int score = 0;

                        if (isUefiOrLefi)
                            score = item.getPercentageScore();
                        else
                            score = item.getScore();

                        // Starts from the day number that SystemManager.getDate gives for this
                        // survey's date.
                        int date = SystemManager.getDate(item.getCreationDate());

                        // Each year from the first survey's year up to this survey's year adds its
                        // own length. With a non-leap first year, day 5 of the next year gives
                        // x = 370, and day 5 of the year after that x = 735 (or 736 if that next
                        // year is a leap year).
                        date += SystemManager.daysInYearsBefore(year, item.getCreationDate());

                        lastDate = date;

                        // A baseline survey is also added to the score line below, so its marker
                        // sits on a line point.
                        if (item.isBaseline())
                            entriesBaseline.add(new BarEntry(lastDate, score));

                        entries.add(new BarEntry(lastDate, score));

                        // With slope -0.01 and offset 7, the point at x = 370 gets a trend value
                        // of 3.3.
                        float y = lastDate * slopeOffset[0] + slopeOffset[1];

                        // The trend is evaluated only at plotted x values, so the dashed line
                        // joins those points.
                        entriesTrend.add(new BarEntry(lastDate, y));
                    }
                }

                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.pain_score));
                dataSet.setValueTypeface(typeface);
                dataSet.setDrawFilled(false);
                dataSet.setDrawValues(false);
                dataSet.setCircleRadius(3f);
                dataSet.setDrawCircleHole(false);
                dataSet.setColor(ContextCompat.getColor(this, R.color.dalvirelBlueColor));
                dataSet.setCircleColor(ContextCompat.getColor(this, R.color.dalvirelBlueColor));

                LineDataSet lineDataSet = new LineDataSet(entriesTrend, getString(R.string.pain_score_trend));
                lineDataSet.setValueTypeface(typeface);
                lineDataSet.setDrawFilled(false);
                lineDataSet.setColor(ContextCompat.getColor(this, R.color.dalvirelRedColor));
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawIcons(false);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                // Dashes are 10 long with gaps of 5, starting at phase 0.
                lineDataSet.enableDashedLine(10f, 5f, 0f);

                CombinedData combinedData = new CombinedData();

                LineData lineData = new LineData(dataSet, lineDataSet);
                combinedData.setData(lineData);

                // Scatter data is added only when at least one baseline survey was plotted.
                if (entriesBaseline.size() != 0) {
                    ScatterDataSet dataSetBaseline = new ScatterDataSet(entriesBaseline, getString(R.string.baseline));
                    dataSetBaseline.setColor(ContextCompat.getColor(this, R.color.dalvirelGreenColor));
                    dataSetBaseline.setScatterShapeSize(40f);
                    dataSetBaseline.setDrawValues(false);
                    ScatterData scatterData = new ScatterData(dataSetBaseline);
                    combinedData.setData(scatterData);
                }

                combinedChart.setData(combinedData);
                combinedChart.setDescription(null);
                combinedChart.getLegend().setEnabled(true);
                combinedChart.getLegend().setTypeface(typeface);

                IAxisValueFormatter formatter = new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // The value is truncated to an int, so 370.6 looks up "370"; days missing
                        // from the map get an empty label.
                        if(dayMap.containsKey(""+(int)value))
                            return dayMap.get(""+(int)value);

                        return "";
                    }
                };

                XAxis xAxis = combinedChart.getXAxis();
                xAxis.setTypeface(typeface);
                // Granularity 1 keeps axis labels on whole day numbers.
                xAxis.setGranularity(1f);
                xAxis.setValueFormatter(formatter);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

                // The axis range follows isUefiOrLefi, which gives 0–10 in this class.
                int valueMax = 10, valueMin = 0;

                if (isUefiOrLefi)
                    valueMax = 100;
                else
                    valueMax = 10;

                YAxis leftAxis = combinedChart.getAxisLeft();
                leftAxis.setTypeface(typeface);
                leftAxis.setAxisMinimum(valueMin);
                leftAxis.setAxisMaximum(valueMax);
                YAxis rightAxis = combinedChart.getAxisRight();
                rightAxis.setTypeface(typeface);
                rightAxis.setAxisMinimum(valueMin);
                rightAxis.setAxisMaximum(valueMax);
                // The right axis gets the same range as the left one although it is hidden.
                rightAxis.setEnabled(false);
            }
        }
    }

    public void addSurveyToChart(Survey item){

    }
}
