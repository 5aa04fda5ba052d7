/*
 * Shows a finished PROMIS survey's answers as a bar chart, one bar per answered question, with
 * buttons back to the treatment screen and to the response history screen. The survey is not
 * passed in: initView reads it from the SystemManager current survey, which the caller must set
 * before navigating here, and then builds the chart.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseHistoryActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class PromisSurveyResponsesFragment extends TreatmentBaseFragment {

    private Survey survey;
    private ImageView imageViewExit;
    private ImageView imageViewHistory;
    private BarChart barChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promis_survey_responses, container, false);
        currentView = view;
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        SystemManager systemManager = SystemManager.getInstance();
        // Must already hold the survey to chart, as populateChart needs it non-null.
        survey = systemManager.getCurrentSurvey();

        barChart = view.findViewById(R.id.barChart);

        imageViewExit = view.findViewById(R.id.imageViewExit);
        imageViewHistory = view.findViewById(R.id.imageViewHistory);

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Constant.TREATMENT_TREATMENT);
            }
        });

        imageViewHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when detached or when the activity is closing, because the
                // activity is needed to build and start the intent.
                if(getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Intent intent = new Intent(getActivity(), SurveyResponseHistoryActivity.class);
                getActivity().startActivity(intent);
            }
        });

        populateChart();

    }

    public void populateChart() {
        List<BarEntry> barEntries = new ArrayList<>();
        List<SurveyQuestions> questions = survey.getQuestions();

        // Bar x is the question's 1-based position, so an unanswered question leaves a gap instead
        // of shifting later bars left.
        for(int i = 0; i < questions.size(); i++) {
            SurveyQuestions question = questions.get(i);
            // Questions with no stored answer get no bar.
            if(question.getResultToAnswers() == null || question.getResultToAnswers().size() == 0) {
                continue;
            }

            // Only the first stored answer is used, parsed as a 1-based option number.
            int answerIndex = Integer.parseInt(question.getResultToAnswers().get(0));
            // Example: the question at index 2 with answer "4" gives a bar at x 3 with height 4,
            // tagged with the answer option at index 3.
            BarEntry barEntry = new BarEntry(i+1, answerIndex, question.getAnswerOptions().get(answerIndex-1));
            barEntries.add(barEntry);
        }

        // Empty label, since the legend is turned off below.
        BarDataSet barDataSet = new BarDataSet(barEntries, "");
        // The six colours are given to bars in turn, starting over from the first after the sixth
        // bar.
        barDataSet.setColors(ContextCompat.getColor(getActivity(), R.color.chartBlue1),
                ContextCompat.getColor(getActivity(), R.color.chartBlue2),
                ContextCompat.getColor(getActivity(), R.color.chartBlue3),
                ContextCompat.getColor(getActivity(), R.color.chartBlue4),
                ContextCompat.getColor(getActivity(), R.color.chartBlue5),
                ContextCompat.getColor(getActivity(), R.color.chartBlue6));

        BarData barData = new BarData(barDataSet);

        barChart.setData(barData);
        barChart.setDescription(null);
        barChart.getLegend().setEnabled(false);
    }
}
