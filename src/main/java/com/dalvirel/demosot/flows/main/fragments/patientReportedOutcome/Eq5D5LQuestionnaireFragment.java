/*
 * Supplies the EQ-5D-5L variant of the pain interference questionnaire flow that it extends. It
 * sets the title and description, builds the survey from the survey_eq5d5l.json asset, and opens
 * history under "EQ-5D-5L".
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.content.Intent;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class Eq5D5LQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {



    public Eq5D5LQuestionnaireFragment(){

    }

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.pain_chart));
        // The description text comes from the achc_description string resource.
        setTextViewQuestionnaireDescriptionText(getString(R.string.achc_description));

    }

    @Override
    public void showSurveyHistory() {

        // A null or finishing activity means no history screen is started.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityActivity.class);
            // Uses the same string that getSurveyName() returns.
            intent.putExtra("survey_name", "EQ-5D-5L");
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Survey loadSurvey() {
        String json = SystemManager.loadJsonFromAsset(getActivity(), "survey_eq5d5l.json");
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);
        survey.updateCreationDate();
        return survey;
    }

    @Override
    public String getSurveyName() {
        return "EQ-5D-5L";
    }
}
