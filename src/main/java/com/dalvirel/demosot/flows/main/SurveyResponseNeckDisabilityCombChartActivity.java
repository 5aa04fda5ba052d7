/*
 * Plots the stored answers of one survey type as a dated score line with a dashed linear trend
 * and, when any exist, markers on the baseline surveys. The survey type comes from the
 * "survey_name" intent extra. onCreate calls initView, which sets the title and the percentage
 * flag and then runs populateChart. populateChart loads the matching surveys in date order and
 * drops duplicates through SystemManager. It turns each creation date into a day count that keeps
 * growing across year ends, and uses that count both as the x position and as the key for the axis
 * label. populateChartOld instead numbers surveys 1..n by list position on a plain line chart.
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
import com.github.mikephil.charting.components.Legend;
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
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SurveyResponseNeckDisabilityCombChartActivity extends AppCompatActivity {
    private CombinedChart combinedChart;
    private LineChart lineChart;
    private ImageView imageViewExit;
    private TextView textViewTitleReport;
    private String surveyName;
    /**
     * Chooses both what is plotted and the axis range: when true, each survey's percentage score
     * on a 0–100 axis; when false, the raw score on a 0–50 axis.
     */
    private boolean isUefiOrLefi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_response_neck_disability_comb_chart);

        // A missing or empty extra falls back to NDI, so surveyName is never null when initView
        // compares it with equalsIgnoreCase.
        if (getIntent() != null)
        {
            surveyName = getIntent().getStringExtra("survey_name");
        }

        if (surveyName == null || surveyName.isEmpty()) {surveyName = "NDI";}

        initView();
    }
    public void initView() {
        // The combined chart is bound to the layout view whose id is lineChart.
        this.combinedChart = findViewById(R.id.lineChart);
        this.imageViewExit = findViewById(R.id.imageViewExit);
        this.textViewTitleReport = findViewById((R.id.textViewTitleReport));

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reset first, then set by name: ODI, NDI, UEFI and LEFS turn the flag on, while EQ-5D-5L
        // and any other name leave it off. Every listed name gets the same title text; an unlisted
        // name keeps whatever title the layout has.
        isUefiOrLefi = false;
        if (surveyName.equalsIgnoreCase("ODI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }
        if (surveyName.equalsIgnoreCase("NDI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }
        if (surveyName.equalsIgnoreCase("EQ-5D-5L")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
        }
        if (surveyName.equalsIgnoreCase("UEFI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }
        if (surveyName.equalsIgnoreCase("LEFS")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }

        // Must run after the flag is set, because populateChart reads it to pick the score and the
        // axis maximum.
        populateChart();
    }

    /**
     * Builds six surveys in memory with scores 18, 24, 45, 55, 75 and 67 and ascending creation
     * dates; nothing is saved to the database.
     */
    public List<Survey> testData() {

        List<Survey>surveys = new LinkedList<Survey>();
        Survey s;

        s = new Survey();
        s.setScore(18);
        s.setCreationDate(new GregorianCalendar(3920, 8, 22).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(24);
        s.setCreationDate(new GregorianCalendar(3920, 9, 1).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(45);
        s.setCreationDate(new GregorianCalendar(3920, 9, 11).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(55);
        s.setCreationDate(new GregorianCalendar(3920, 9, 21).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(75);
        s.setCreationDate(new GregorianCalendar(3920, 10, 1).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(67);
        s.setCreationDate(new GregorianCalendar(3920, 10, 10).getTime());
        surveys.add(s);

        return surveys;
    }

    /**
     * Builds three in-memory surveys scored 3, 5 and 7 on the same first three dates as testData.
     */
    public List<Survey> testData2() {

        List<Survey>surveys = new LinkedList<Survey>();
        Survey s;

        s = new Survey();
        s.setScore(3);
        s.setCreationDate(new GregorianCalendar(3920, 8, 22).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(5);
        s.setCreationDate(new GregorianCalendar(3920, 9, 1).getTime());
        surveys.add(s);

        s = new Survey();
        s.setScore(7);
        s.setCreationDate(new GregorianCalendar(3920, 9, 11).getTime());
        surveys.add(s);

        return surveys;
    }
    public void populateChart()
    {
        Typeface typeFaceMedium = ResourcesCompat.getFont(SurveyResponseNeckDisabilityCombChartActivity.this,R.font.font_medium);
        textViewTitleReport.setTypeface(typeFaceMedium);
        List<Entry> entriesDalvirelBlue = new ArrayList<>();

        // Rows come back in ascending creation_date order. The first year the loop counts days
        // from relies on that order. With no rows the method returns before any data is set on the
        // chart.
        List<Survey> surveys = Survey.find(Survey.class, "name = ? Order By creation_date", surveyName);
        if (surveys == null || surveys.size() == 0) {return;}

        surveys = SystemManager.removeDuplicatedSurvey(surveys);

        // coef[0] is used below as the slope per x unit and coef[1] as the offset, so both must be
        // on the same day-count scale as the x values built in the loop.
        float[] coef = SystemManager.calculateSlopeAndOffset(surveys, isUefiOrLefi);

        List<Entry> entriesTrend = new ArrayList<>();

        List<Entry> entriesBaseline = new ArrayList<>();
        // The axis formatter looks labels up by the decimal string of the integer x value, so the
        // map's keys must use the same day numbering as xValue below.
        Map<String, String> mapDays = SystemManager.getDays(surveys.get(0).getCreationDate(), surveys.get(surveys.size() -1).getCreationDate(), SystemManager.getDate(surveys.get(0).getCreationDate()), SystemManager.getDate(surveys.get(surveys.size() - 1).getCreationDate()));

        Calendar cal = Calendar.getInstance();
        cal.setTime(surveys.get(0).getCreationDate());
        // The first survey's year is the fixed base passed to daysInYearsBefore for every survey.
        int year = cal.get(Calendar.YEAR);

        // Each year from the first survey's year up to a survey's own year adds its length. For
        // example, from a 365-day year the values 360, 364, 3 and 10 become 360, 364, 368 and
        // 375, and a day 3 one year later 733 (or 734).
        for(int i = 0;i < surveys.size(); i++) {
            Survey survey = surveys.get(i);
            // A negative score adds nothing: no score point, no trend point and no baseline
            // marker.
            if (survey.getScore() >= 0) {
                int yValue;
                if (isUefiOrLefi) {
                    yValue = survey.getPercentageScore();
                }
                else {
                    yValue = survey.getScore();
                }
                // a year of days is added for each year end between the first survey and this one
                int xValue = SystemManager.getDate(survey.getCreationDate());
                xValue += SystemManager.daysInYearsBefore(year, survey.getCreationDate());
                // A baseline survey is also added to the score line below at the same point, so
                // its marker sits on the line.
                if (survey.isBaseline()) {
                    entriesBaseline.add(new BarEntry(xValue, yValue));
                }
                entriesDalvirelBlue.add(new BarEntry(xValue, yValue));
                // The trend is sampled only at the plotted x values, so the dashed line starts and
                // ends at the first and last plotted days. For example, coef {0.5, 10} at x = 368
                // gives y = 194.
                float trendY = coef[0] * xValue + coef[1];
                entriesTrend.add(new BarEntry(xValue, trendY));
            }
        }

        LineDataSet set1 = new LineDataSet(entriesDalvirelBlue, getString(R.string.survey_percent));
        set1.setValueTypeface(typeFaceMedium);
        set1.setDrawFilled(false);
        set1.setDrawValues(false);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this,R.color.dalvirelBlueColor));
        set1.setCircleColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this, R.color.dalvirelBlueColor));

        LineDataSet setTrend = new LineDataSet(entriesTrend, getString(R.string.survey_trend));
        setTrend.setValueTypeface(typeFaceMedium);
        setTrend.setDrawFilled(false);
        setTrend.setColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this,R.color.dalvirelRedColor));
        setTrend.setDrawValues(false);
        setTrend.setDrawIcons(false);
        setTrend.setDrawCircles(false);
        setTrend.setDrawCircleHole(false);
        // Dashes of 10 followed by gaps of 5, starting with no phase offset.
        setTrend.enableDashedLine(10f, 5f, 0f);

        CombinedData data = new CombinedData();
        LineData lineDatas = new LineData(set1, setTrend);

        // CombinedData keeps its line data and scatter data separately, so the scatter set added
        // below overlays the two lines instead of replacing them.
        data.setData(lineDatas);

        if (entriesBaseline.size() != 0)
        {
            ScatterDataSet baselineMarker = new ScatterDataSet(entriesBaseline, getString(R.string.baseline));
            baselineMarker.setColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this, R.color.dalvirelGreenColor));
            // The baseline scatter set is only built when at least one baseline survey was
            // plotted.
            baselineMarker.setScatterShapeSize(40);
            baselineMarker.setDrawValues(false);
            ScatterData scatterData = new ScatterData(baselineMarker);
            data.setData(scatterData);
        }

        combinedChart.setData(data);
        // A null description removes the chart's description label.
        combinedChart.setDescription(null);

        Legend l = combinedChart.getLegend();
        l.setEnabled(true);
        l.setTypeface(typeFaceMedium);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float value is truncated, so 368.0 looks up "368". A value whose day has no
                // entry in mapDays shows an empty label.
                int dayKey = (int) value;
                if (mapDays.containsKey("" + dayKey)) {
                    return mapDays.get("" + dayKey);
                }
                else {
                    return "";
                }
            }

        };
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setTypeface(typeFaceMedium);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        int maxValue;
        // The axis maximum is fixed by survey type, not by the data: 100 for percentage scores, 50
        // for raw scores.
        if (isUefiOrLefi) {maxValue = 100;}else{maxValue = 50;}

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setTypeface(typeFaceMedium);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(maxValue);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setTypeface(typeFaceMedium);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(maxValue);
        // The right axis is given the same range as the left one but is hidden.
        rightAxis.setEnabled(false);

    }
    /**
     * Draws on lineChart rather than the combined chart and returns unless at least two surveys
     * exist. Each survey takes the next whole x position from 1, and its creation date, formatted
     * as "MMM dd", is stored at index x − 1 in barDateLabel.
     */
    public void populateChartOld()
    {
        List<Entry> entriesDalvirelBlue = new ArrayList<>();

        List<Survey> surveys = Survey.find(Survey.class, "name = ? Order By creation_date", surveyName);
        if (surveys == null || surveys.size() < 2) {return;}

        surveys = SystemManager.removeDuplicatedSurvey(surveys);

        float[] coef = SystemManager.calculateSlopeAndOffset(surveys, isUefiOrLefi);

        List<Entry> entriesTrend = new ArrayList<>();

        List<String> barDateLabel = new ArrayList<>();
        // Incremented before use, so the first survey sits at x = 1 and the last at x = n.
        int xValue = 0;
        for(int i = 0;i < surveys.size(); i++) {
            Survey survey = surveys.get(i);
            int yValue;
            if (isUefiOrLefi) {
                // Unlike populateChart, no survey is skipped here, so negative scores are plotted
                // too.
                yValue = survey.getPercentageScore();
            }
            else {
                yValue = survey.getScore();
            }
            xValue++;
            entriesDalvirelBlue.add(new BarEntry(xValue, yValue));
            SimpleDateFormat shortDate = new SimpleDateFormat("MMM dd");
            barDateLabel.add(shortDate.format(survey.getCreationDate()));

            float trendY = coef[0] * xValue + coef[1];
            entriesTrend.add(new BarEntry(xValue, trendY));
        }

        LineDataSet set1 = new LineDataSet(entriesDalvirelBlue, getString(R.string.survey_percent));
        set1.setDrawFilled(false);
        set1.setDrawValues(false);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this,R.color.dalvirelBlueColor));
        set1.setCircleColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this, R.color.dalvirelBlueColor));

        LineDataSet setTrend = new LineDataSet(entriesTrend, getString(R.string.trend));
        setTrend.setDrawFilled(false);
        setTrend.setColor(ContextCompat.getColor(SurveyResponseNeckDisabilityCombChartActivity.this,R.color.dalvirelRedColor));
        setTrend.setDrawValues(false);
        setTrend.setDrawIcons(false);
        setTrend.setDrawCircles(false);
        setTrend.setDrawCircleHole(false);
        setTrend.enableDashedLine(10f, 5f, 0f);

        LineData data = new LineData(set1, setTrend);
        lineChart.setData(data);
        lineChart.setDescription(null);

        Legend l = lineChart.getLegend();
        l.setEnabled(true);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps x back to its label by index x − 1, so only x values from 1 to n have a
                // label; there is no range check.
                return barDateLabel.get((int) value - 1);
            }

        };
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        int maxValue;
        if (isUefiOrLefi) {maxValue = 100;}else{maxValue = 50;}

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(maxValue);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(maxValue);
        rightAxis.setEnabled(false);

    }

    public void addSurveyToChart(Survey survey)
    {
    }
}
