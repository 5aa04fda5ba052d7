/*
 * Supplies the ODI questionnaire to the pain interference questionnaire flow. It sets the title, a
 * description made of an introduction followed by an interpretation legend, and source text at a
 * small size. On large screens it also enlarges the header texts and resizes the exit and next
 * buttons. The survey is built from survey_ostwestry_low_back_pain.json, and history opens under
 * "ODI".
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class OstwestryQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {

    public OstwestryQuestionnaireFragment(){
    }

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.pain_chart));
        setTextViewQuestionnaireDescriptionText(SystemManager.getODI_Introduction() + SystemManager.SOURCE_NEW_LINE + SystemManager.getLegendInterpretationNDI_ODI());
        // The second argument sets a "9px" size for the source text. The sibling fragments call
        // the one-argument form instead.
        setTextSourceInfoDescription(SystemManager.getSource_ODI(), "9px");

        final ImageView buttonExit = currentView.findViewById(R.id.imageViewExit);
        final ImageView buttonNext = currentView.findViewById(R.id.imageViewNext);
        // These fields are assigned from currentView here, so initInfo must run after the view
        // exists.
        textViewQuestionnaireVersion = currentView.findViewById(R.id.textViewQuestionnaireVersion);
        textViewQuestionnaireInstruction = currentView.findViewById(R.id.textViewQuestionnaireInstruction);
        // Masking keeps only the size bits of screenLayout. Only SCREENLAYOUT_SIZE_LARGE matches,
        // so small, normal and xlarge screens keep the sizes from the layout.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // setTextSize with one argument uses scaled pixels, so this is 25sp.
                textViewQuestionnaireTitle.setTextSize(25);
                textViewQuestionnaireVersion.setTextSize(25);
                textViewQuestionnaireInstruction.setTextSize(25);

                ViewGroup.LayoutParams layoutParams = buttonExit.getLayoutParams();
                // LayoutParams sizes are raw pixels, not dp. The 42x42 exit button and the 150x50
                // next button therefore look smaller on denser screens.
                layoutParams.height = 42;
                layoutParams.width = 42;
                buttonExit.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams layoutParams2 = buttonNext.getLayoutParams();
                layoutParams2.height = 50;
                layoutParams2.width = 150;
                buttonNext.setLayoutParams(layoutParams2);

                break;
        }
    }

    @Override
    public void showSurveyHistory() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityActivity.class);
            intent.putExtra("survey_name", "ODI");
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Survey loadSurvey() {
        String json = SystemManager.loadJsonFromAsset(getActivity(), "survey_ostwestry_low_back_pain.json");
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);
        survey.updateCreationDate();
        return survey;
    }

    @Override
    public String getSurveyName() {
        return "ODI";
    }
}
