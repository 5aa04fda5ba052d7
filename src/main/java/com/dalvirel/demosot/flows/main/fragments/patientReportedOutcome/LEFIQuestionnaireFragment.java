/*
 * Supplies the LEFS questionnaire to the pain interference questionnaire flow it extends. It sets
 * a title, a description made of an introduction followed by instructions, and source text. It
 * builds the survey from survey_lefi.json and opens history under "LEFS".
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.content.Intent;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class LEFIQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {

    public LEFIQuestionnaireFragment(){
    }

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.pain_score));
        // SOURCE_NEW_LINE is placed between the introduction and the instructions so both appear
        // in the one description view.
        setTextViewQuestionnaireDescriptionText(SystemManager.getLEFI_Introduction() + SystemManager.SOURCE_NEW_LINE + SystemManager.getLEFI_Instructions());
        setTextSourceInfoDescription(SystemManager.getSource_LEFI());
    }

    @Override
    public void showSurveyHistory() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityActivity.class);
            // Both the history extra and getSurveyName() use "LEFS", while the class and the asset
            // file are named LEFI.
            intent.putExtra("survey_name", "LEFS");
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Survey loadSurvey() {
        String json = SystemManager.loadJsonFromAsset(getActivity(), "survey_lefi.json");
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);
        survey.updateCreationDate();
        return survey;
    }

    @Override
    public String getSurveyName() {
        return "LEFS";
    }
}
