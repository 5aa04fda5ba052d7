/*
 * Specializes the pain-interference questionnaire screen for the neck-disability (NDI) survey by
 * overriding the base fragment's hooks for intro text, source note, history screen, survey asset
 * and survey name. initInfo fills the title and description from SystemManager strings parsed as
 * HTML, and enlarges the title and the exit and next images on large screens. loadSurvey builds a
 * new Survey from a bundled JSON asset on each call.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.neckDisabilityQuestionnaire;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class NeckDisabilityQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.neck_disability_index_questionnaire));
        final TextView textViewQuestionnaireDescription = currentView.findViewById(R.id.textViewQuestionnaireDescription);
        final ImageView imageViewExit = currentView.findViewById(R.id.imageViewExit);
        ImageView imageViewNext = currentView.findViewById(R.id.imageViewNext);
        // The introduction and the instructions are joined with SystemManager's line separator and
        // then parsed as HTML, so both strings may carry markup.
        String text = SystemManager.getNDI_Introduction() + SystemManager.SOURCE_NEW_LINE + SystemManager.getNDIInstructions();
        textViewQuestionnaireDescription.setText(Html.fromHtml(text));
        setTextSourceInfoDescription(SystemManager.getSource_NDI());
        // Masking screenLayout keeps only the size class; only SCREENLAYOUT_SIZE_LARGE gets the
        // bigger title and resized images, and every other size keeps the layout's values.
        int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ((layoutSize) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            textViewQuestionnaireTitle.setTextSize(25f);
            setTextSourceInfoDescription(SystemManager.getSource_NDI());
            ViewGroup.LayoutParams params = imageViewExit.getLayoutParams();
            // LayoutParams sizes are raw pixels, so these images come out physically smaller on
            // denser large screens.
            params.height = 42;
            params.width = 42;
            imageViewExit.setLayoutParams(params);

            params = imageViewNext.getLayoutParams();
            params.height = 50;
            params.width = 150;
            imageViewNext.setLayoutParams(params);
        }
    }

    @Override
    public void showSurveyHistory(Activity activity) {
        // Skips the launch when the fragment has no live host activity to start from.
        if (activity == null || activity.isFinishing())
            return;
        Intent intent = new Intent(activity, SurveyResponseNeckDisabilityActivity.class);
        // The "NDI" extra matches the value returned by getSurveyName.
        intent.putExtra("survey_name", "NDI");
        activity.startActivity(intent);
    }

    @Override
    public Survey loadSurvey() {

        Gson gson = new Gson();
        // Parses the asset text with Gson and calls updateCreationDate on the result before
        // returning it.
        String text = SystemManager.loadJsonFromAsset(getActivity(), "survey_neck_disability.json");
        Survey survey = gson.fromJson(text, Survey.class);
        survey.updateCreationDate();
        return survey;
    }

    @Override
    public void setTextSourceInfoDescription(String description) {
        textSourceInfo.setText(Html.fromHtml(description));
    }

    @Override
    public String getSurveyName() {
        return "NDI";
    }
}
