/*
 * Shows a summary for whichever survey SystemManager currently holds: the answered count over the
 * total, a percentage score, and headings chosen by the survey's name. Although it sits in the
 * neck disability package, the headings cover ODI, EQ-5D-5L, UEFI, LEFI/LEFS and NDI. initView
 * takes the current survey first, and every later step reads that field without a null check.
 * enableTrendButton checks stored completed surveys with the same name for this device's serial
 * number and reports whether more than one exists. initView discards that result.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.models.SurveyQuestions;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.List;

public class NeckDisabilitySurveyResponsesFragment extends TreatmentBaseFragment {
    private TextView textViewScore;
    private ImageView imageViewExit;
    private TextView textViewQuestionsAnswered;

    private TextView questionAnswerTitle;
    private TextView textReportTitle;
    private Survey survey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neck_disability_survey_responses, container, false);
        currentView = view;
        initView(view);

        return view;
    }

    @Override
    public void initView(View view) {
        // The base setup runs before this fragment binds its own views.
        super.initView(view);

        SystemManager systemManager = SystemManager.getInstance();
        // The field must be set here because questionsAnswered, populateScore and
        // enableTrendButton all read it.
        survey = systemManager.getCurrentSurvey();

        questionAnswerTitle = view.findViewById(R.id.questionAnswerTitle);
        textReportTitle = view.findViewById(R.id.textReportTitle);


        textViewScore = view.findViewById(R.id.textViewScore);
        imageViewExit = view.findViewById(R.id.imageViewExit);

        textViewQuestionsAnswered = view.findViewById(R.id.textViewQuestionsAnswered);
        // The label is optional in the layout. With 7 of 10 questions answered it shows "7/10".
        if(textViewQuestionsAnswered!=null){
            int totalAnsweredQuestions = this.questionsAnswered(survey);
            String answered = totalAnsweredQuestions+"/"+survey.getQuestions().size();
            textViewQuestionsAnswered.setText(answered);

        }
        // Names are compared ignoring case, and each check is independent. Names that match none
        // of them keep the layout's default headings, and EQ-5D-5L changes only the report title.
        if (survey.getName().equalsIgnoreCase("ODI")) {
            textReportTitle.setText(getString(R.string.pain_chart));
            questionAnswerTitle.setText(getString(R.string.questions));
        }

        if (survey.getName().equalsIgnoreCase("EQ-5D-5L")) {
            textReportTitle.setText(getString(R.string.pain_chart));
        }

        if (survey.getName().equalsIgnoreCase("UEFI")) {
            textReportTitle.setText(getString(R.string.pain_chart));
            questionAnswerTitle.setText(getString(R.string.questions2));
        }

        if (survey.getName().equalsIgnoreCase("LEFI") || survey.getName().equalsIgnoreCase("LEFS")) {
            textReportTitle.setText(getString(R.string.pain_chart));
            questionAnswerTitle.setText(getString(R.string.questions2));
        }

        if(survey.getName().equalsIgnoreCase("NDI")){
            textReportTitle.setText(getString(R.string.pain_chart));
            questionAnswerTitle.setText(getString(R.string.questions));
        }

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Constant.TREATMENT_TREATMENT);
            }
        });

        populateScore();
        enableTrendButton();
    }

    /**
     * A question counts as answered when its result list is non-null and non-empty. A null survey
     * gives 0.
     */
    public int questionsAnswered(Survey survey) {
        int answeredQuestions = 0;
        if(survey!=null) {
            for (int j = 0; j < survey.getQuestions().size(); j++) {
                SurveyQuestions question = survey.getQuestions().get(j);
                if (question.getResultToAnswers() != null) {
                    if (question.getResultToAnswers().size() > 0) {
                        answeredQuestions++;
                    }
                }
            }
        }
        return answeredQuestions;
    }

    public void populateScore() {
        // Shows the survey's getPercentageScore() value followed by a percent sign, for example
        // "42%".
        textViewScore.setText(survey.getPercentageScore() + "%");
    }

    /**
     * Returns false for a survey with no name or with fewer than two matching completed records.
     * Otherwise it returns true.
     */
    public boolean enableTrendButton() {
        String surveyName = survey.getName();
        if (surveyName == null) {
            return false;
        }

        List<Survey> takenSurveys = null;

        // The placeholders are bound in order: the survey name, then the stim device serial number
        // as a string. is_completed = 1 keeps only completed records.
        takenSurveys = Survey.find(Survey.class, "name = ? and serial_number = ? and is_completed = 1",
                surveyName, String.valueOf(SystemManager.getStimDevice(getContext()).getSerialNumber()));

        if (takenSurveys == null || takenSurveys.size() <= 1) {
            return false;
        }
        return true;
    }

}
