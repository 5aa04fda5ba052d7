/*
 * Shows the answers of the survey currently held in SystemManager as a bar chart, with one bar for
 * each answered question. Exit returns the container to its first page, and History opens
 * SurveyResponseHistoryActivity. initView reads the survey before populateChart uses it, so a
 * survey must already be current when this fragment is created.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.painInterferenceQuestionnaire;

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
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.BasePatientReportedOutcome;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class PromisSurveyResponsesFragment extends BasePatientReportedOutcome {
    private ImageView imageViewExit;
    private ImageView imageViewHistory;
    private BarChart barChart;

    private Survey survey;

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

        SystemManager.getInstance();
        // Must be non-null here, since populateChart reads its questions right after without a
        // check.
        survey = SystemManager.getCurrentSurvey();

        barChart = view.findViewById(R.id.barChart);

        imageViewExit = view.findViewById(R.id.imageViewExit);
        imageViewHistory = view.findViewById(R.id.imageViewHistory);

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patientReportedOutcomeContainerFragment.replaceFragment(0);
            }
        });

        imageViewHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                Intent historyIntent = new Intent(getActivity(), SurveyResponseHistoryActivity.class);
                getActivity().startActivity(historyIntent);
            }
        });

        populateChart();
    }

    public void populateChart() {
        // Each entry pairs a one-based question position with the chosen answer number, and
        // carries the answer option text as its data.
        List<BarEntry> entries = new ArrayList<>();
        List<SurveyQuestions> surveyQuestions = survey.getQuestions();

        for (int i=0; i<surveyQuestions.size(); i++) {
            SurveyQuestions surveyQuestion = surveyQuestions.get(i);
            // Unanswered questions add no bar, but positions still follow i + 1. If only questions
            // 1 and 3 are answered, bars appear at x = 1 and x = 3 with a gap at 2.
            if (surveyQuestion.getResultToAnswers() == null || surveyQuestion.getResultToAnswers().size() == 0) {
                continue;
            }
            String selectedAnswer = surveyQuestion.getResultToAnswers().get(0);
            // Only the first stored result is used, and it must be a one-based option number in
            // text form. For example, "3" gives a bar of height 3 tagged with the third option.
            // Non-numeric text throws NumberFormatException, and a number outside the options
            // throws an index exception.
            int selectedAnswerInt = Integer.parseInt(selectedAnswer);
            entries.add(new BarEntry(i + 1, selectedAnswerInt, surveyQuestion.getAnswerOptions().get(selectedAnswerInt - 1)));
        }

        BarDataSet dataSet = new BarDataSet(entries, "");
        // Six colours are given, and the charting library cycles through them by entry index, so a
        // seventh bar reuses the first colour.
        dataSet.setColors(ContextCompat.getColor(getActivity(), R.color.chartBlue1), ContextCompat.getColor(getActivity(), R.color.chartBlue2), ContextCompat.getColor(getActivity(), R.color.chartBlue3), ContextCompat.getColor(getActivity(), R.color.chartBlue4), ContextCompat.getColor(getActivity(), R.color.chartBlue5), ContextCompat.getColor(getActivity(), R.color.chartBlue6));

        BarData barData = new BarData(dataSet);
        barChart.setData(barData);
        // Description and legend are hidden, which leaves only the bars and axes.
        barChart.setDescription(null);
        barChart.getLegend().setEnabled(false);
    }
}
