/*
 * Draws a bar chart of the answers to every stored survey named PROMIS, with one bar per answered
 * question, grouped by survey. populateChart walks each survey and its questions and places bars
 * at consecutive x positions, leaving one blank slot between surveys. It fills a label list
 * alongside the bars, so the x-axis formatter can show each survey's date under its bars.
 */
package com.dalvirel.demosot.flows.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SurveyResponseHistoryActivity extends AppCompatActivity {

    private BarChart barChart;
    private ImageView imageViewExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_response_history);

        initView();
    }

    public void initView(){
        barChart = findViewById(R.id.barChart);
        imageViewExit = findViewById(R.id.imageViewExit);

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        populateChart();
    }

    public void populateChart(){
        List<BarEntry> entries = new ArrayList<>();

        // All PROMIS surveys are read, with no device filter, in the order the query returns them.
        List<Survey> surveyList = Survey.find(Survey.class, "name = \"PROMIS\"");

        final List<String> barDateLabel = new ArrayList<>();

        // Offset added to each survey's question numbers, so the first question of a survey lands
        // at index + 1.
        int index = 0;

        for (int i = 0; i < surveyList.size(); i++) {
            Survey item = surveyList.get(i);

            List<SurveyQuestions> questionsList = SurveyQuestions.find(SurveyQuestions.class, "survey = ? ", Long.toString(item.getId()));

            for (int q = 0; q < questionsList.size(); q++) {
                SurveyQuestions qItem = questionsList.get(q);

                if (qItem.getResultToAnswers() != null && qItem.getResultToAnswers().size() != 0) {
                    // The first result must be a numeric string of at least 1; it is the bar
                    // height and also a 1-based index into the answer options, so "3" gives height
                    // 3 and attaches the option at position 2.
                    int answer = Integer.valueOf(qItem.getResultToAnswers().get(0));

                    entries.add(new BarEntry(q + 1 + index, answer, qItem.getAnswerOptions().get(answer - 1)));
                }

                // The default locale's month names are used, giving labels such as "Mar 07".
                SimpleDateFormat shortDate = new SimpleDateFormat("MMM dd");

                // A label is added for every question, answered or not, as x advances for every
                // question, so labels line up with the bars.
                barDateLabel.add(shortDate.format(item.getCreationDate()));
            }

            // Empty label separates the bars of consecutive surveys
            barDateLabel.add("");
            // With four questions in the first survey, its bars sit at x 1 to 4, the empty label
            // sits at slot 5 and index becomes 5, so the next survey starts at x 6.
            index = index + questionsList.size() + 1;
        }

        BarDataSet barDataSet = new BarDataSet(entries, "");

        // Six colours cycle over the bars in entry order.
        barDataSet.setColors(ContextCompat.getColor(this, R.color.chartBlue1),
                ContextCompat.getColor(this, R.color.chartBlue2),
                ContextCompat.getColor(this, R.color.chartBlue3),
                ContextCompat.getColor(this, R.color.chartBlue4),
                ContextCompat.getColor(this, R.color.chartBlue5),
                ContextCompat.getColor(this, R.color.chartBlue6));

        BarData barData = new BarData(barDataSet);

        barChart.setData(barData);
        barChart.setDescription(null);
        barChart.getLegend().setEnabled(false);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The label list is indexed from x − 1 because bars start at x 1; 0 is mapped to 1
                // so it shows the first label instead of reaching index −1.
                if (value == 0)
                    value = 1f;

                return barDateLabel.get(((int) value) - 1);
            }
        };

        XAxis xAxis = barChart.getXAxis();
        // Granularity 1 keeps the axis on whole positions, one label slot per x.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
    }

    public void addSurveyToChart(Survey item){

    }
}
