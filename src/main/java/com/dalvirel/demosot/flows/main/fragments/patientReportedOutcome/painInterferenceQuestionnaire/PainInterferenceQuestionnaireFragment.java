/*
 * Shows the introduction screen for a questionnaire and starts the survey from it. The layout is
 * picked by the current survey type held in SystemManager: ODI gets its own layout, and every
 * other type, unknown ones included, uses the NDI layout. initView binds the views and wires Exit
 * back to the container's first page. Next looks up today's stored survey under the name from
 * getSurveyName. A completed survey shows an alert, while any other case opens a SurveyFragment in
 * pro_container, either resuming the stored survey or starting a new one read from a JSON asset.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.painInterferenceQuestionnaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyResponseHistoryActivity;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.BasePatientReportedOutcome;
import com.dalvirel.demosot.flows.main.fragments.survey.SurveyFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.List;

public class PainInterferenceQuestionnaireFragment extends BasePatientReportedOutcome{
    private ImageView imageViewExit;
    private ImageView imageViewNext;

    protected TextView textViewQuestionnaireTitle;
    protected TextView textViewQuestionnaireInstruction;
    protected TextView textViewQuestionnaireDescription;
    protected TextView textSourceInfo;
    protected String surveyType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The current survey type must be non-null, since equalsIgnoreCase is called on it here
        // and again in initView.
        surveyType = SystemManager.getCurrentSurveyType();
        View view;
        if (surveyType.equalsIgnoreCase("NDI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else if (surveyType.equalsIgnoreCase("ODI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_odi, container, false);
        } else if (surveyType.equalsIgnoreCase("UEFI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else if (surveyType.equalsIgnoreCase("LEFI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else if (surveyType.equalsIgnoreCase("ACHC")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        }
        // currentView is assigned before initView runs, so anything reached from initView that
        // reads it already sees this view.
        currentView = view;
        initView(view);

        return view;
    }

    @Override
    public void initView(View view) {
        // The base class initialisation runs before this class binds its own views and listeners.
        super.initView(view);

        imageViewExit = view.findViewById(R.id.imageViewExit);
        imageViewNext = view.findViewById(R.id.imageViewNext);
        textViewQuestionnaireTitle = view.findViewById(R.id.textViewQuestionnaireTitle);
        textViewQuestionnaireTitle.setTypeface(SystemManager.getFontBold(getContext()));
        textViewQuestionnaireInstruction = view.findViewById(R.id.textViewQuestionnaireInstruction);
        // The instruction view may be missing from a layout, so it is null-checked. The title and
        // source views are used unchecked, so every layout used above must contain them.
        if (textViewQuestionnaireInstruction != null) textViewQuestionnaireInstruction.setTypeface(SystemManager.getFontBold(getContext()));
        textViewQuestionnaireDescription = view.findViewById(R.id.textViewQuestionnaireDescription);
        textSourceInfo = view.findViewById(R.id.textSourceInfo);

        // Only the NDI type fills the source text here; other types keep the layout's text unless
        // setTextSourceInfoDescription is called.
        if (surveyType.equalsIgnoreCase("NDI")) {
            textSourceInfo.setText(Html.fromHtml(SystemManager.getSource_NDI()));
        }

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 makes the container show its first page again.
                patientReportedOutcomeContainerFragment.replaceFragment(0);
            }
        });

        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result means no survey under this name has been stored for today.
                Survey todaySurvey = SystemManager.getTodaySurveyStoragedByName(getContext(), getSurveyName());
                if (todaySurvey != null && todaySurvey.isCompleted()) {
                    SystemManager.getCurrentSurveyType();
                    showCompletedSurveyAlert();
                    return;
                }
                // A null survey, or today's stored survey that is not yet completed, is passed on;
                // showSurveyFragment resumes the stored one or loads a fresh one.
                showSurveyFragment(todaySurvey);
            }
        });

        initInfo();

        enableTrendButton();
        imageViewNext.setEnabled(true);
        imageViewNext.setClickable(true);
    }

    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.pain_chart));
    }

    public void showCompletedSurveyAlert() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Confirming the alert returns to the container's first page before the dialog is
        // dismissed.
        SystemManager.showAlert(activity, getString(R.string.survey_completed), getString(R.string.empty), getString(R.string.ok), (dialog, which) -> {
            patientReportedOutcomeContainerFragment.replaceFragment(0);
            dialog.dismiss();
        });
    }

    public void showSurveyHistory() {
        Activity activity = getActivity();
        showSurveyHistory(activity);
    }

    public void showSurveyHistory(Activity activity) {
        // A missing or finishing activity cannot start another activity, so the call does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent historyIntent = new Intent(activity, SurveyResponseHistoryActivity.class);
        activity.startActivity(historyIntent);
    }

    public void showSurveyFragment(Survey survey){
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        SurveyFragment surveyFragment = new SurveyFragment();
        surveyFragment.setTreatmentContainerFragment(treatmentContainerFragment);
        if (survey == null ) {
            // With nothing stored for today, a new survey is built from the asset template.
            survey = loadSurvey();
        }

        // The survey's current question is published through the shared SystemManager.page before
        // the survey fragment is attached.
        SystemManager.page = survey.getCurrentQuestion();
        surveyFragment.setSurvey(survey);
        // This replaces whatever is in pro_container without adding a back stack entry.
        transaction.replace(R.id.pro_container, surveyFragment).commit();
    }

    public Survey loadSurvey() {
        Gson gson = new Gson();

        // The asset JSON is mapped onto Survey by Gson, and updateCreationDate stamps the new
        // instance so it is not taken for an older survey.
        String jsonSurvey = SystemManager.loadJsonFromAsset(getActivity(), "survey_promis_pain.json");
        Survey survey = gson.fromJson(jsonSurvey, Survey.class);
        survey.updateCreationDate();

        return survey;
    }

    /**
     * Counts stored surveys with this name that are marked completed, and returns true only for
     * more than one. For example, one completed record gives false and two give true. A null name
     * returns false without querying.
     */
    public boolean enableTrendButton() {
        String surveyName = getSurveyName();
        if (surveyName == null) {
            return false;
        }
        // Searching SQL
        List<Survey> surveysEntity = Survey.find(Survey.class, "name = ? and is_completed = 1", surveyName );
        if (surveysEntity != null && surveysEntity.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    public void setTextViewQuestionnaireDescriptionText(String text) {
        // Html.fromHtml turns markup in the text into styled text instead of showing the tags.
        textViewQuestionnaireDescription.setText(Html.fromHtml(text));
    }

    public void setTextSourceInfoDescription(String text) {
        textSourceInfo.setText(Html.fromHtml(text));
    }

    public void setTextSourceInfoDescription(String text, String fontSize) {
        textSourceInfo.setText(Html.fromHtml(text));
    }

    /**
     * This name is the key for both today's stored-survey lookup and the completed-survey query.
     */
    public String getSurveyName() {
        return "PROMIS";
    }

}
