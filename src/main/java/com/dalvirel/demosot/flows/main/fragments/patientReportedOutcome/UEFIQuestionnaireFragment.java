/*
 * Supplies the UEFI questionnaire to the pain interference questionnaire flow. It sets a title, a
 * description made of an introduction followed by instructions, and source text. It builds the
 * survey from survey_uefi.json and opens history under "UEFI".
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.content.Intent;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class UEFIQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {

    public UEFIQuestionnaireFragment(){
    }

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.pain_score));
        // SOURCE_NEW_LINE separates the introduction from the instructions within the single
        // description text.
        setTextViewQuestionnaireDescriptionText(SystemManager.getUEFI_Introduction() + SystemManager.SOURCE_NEW_LINE + SystemManager.getUEFI_Instructions());
        setTextSourceInfoDescription(SystemManager.getSource_UEFI());
    }

    @Override
    public void showSurveyHistory() {

        // A detached or finishing fragment has no activity to start history from, so in that case
        // nothing happens.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityActivity.class);
            intent.putExtra("survey_name", "UEFI");
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Survey loadSurvey() {
        String json = SystemManager.loadJsonFromAsset(getActivity(), "survey_uefi.json");
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);
        survey.updateCreationDate();
        return survey;
    }

    @Override
    public String getSurveyName() {
        return "UEFI";
    }

}
