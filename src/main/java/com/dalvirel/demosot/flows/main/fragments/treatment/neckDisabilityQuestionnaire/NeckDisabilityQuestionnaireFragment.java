/*
 * Reuses the inherited pain interference questionnaire screen for the neck disability survey. It
 * overrides the intro text, the survey asset, the survey name, the history screen and the
 * rendering of the source text. initInfo works on views the parent class holds (the title view,
 * currentView and the source text view), so the parent must have bound them before it runs. On
 * large screens it also enlarges the title and resizes the exit and next images.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire;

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
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

public class NeckDisabilityQuestionnaireFragment extends PainInterferenceQuestionnaireFragment {

    @Override
    public void initInfo() {
        textViewQuestionnaireTitle.setText(getString(R.string.neck_disability_index_questionnaire));
        TextView textViewQuestionnaireDescription = currentView.findViewById(R.id.textViewQuestionnaireDescription);

        ImageView imageViewExit =  currentView.findViewById(R.id.imageViewExit);
        ImageView imageViewNext =  currentView.findViewById(R.id.imageViewNext);

        // Introduction and instructions are joined with SystemManager.SOURCE_NEW_LINE and the
        // result is rendered as HTML.
        textViewQuestionnaireDescription.setText(Html.fromHtml(SystemManager.getNDI_Introduction() + SystemManager.SOURCE_NEW_LINE + SystemManager.getNDIInstructions()));

        setTextSourceInfoDescription(SystemManager.getSource_NDI());

        // The mask comparison matches only the LARGE size bucket exactly, so smaller and
        // extra-large screens keep the layout's sizes.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // setTextSize(float) takes scaled pixels, so the title becomes 25sp.
            textViewQuestionnaireTitle.setTextSize(25);

            setTextSourceInfoDescription(SystemManager.getSource_NDI());

            ViewGroup.LayoutParams ivLpExit = imageViewExit.getLayoutParams();
            // LayoutParams width and height are raw pixels, not dp, so the visible size changes
            // with screen density.
            ivLpExit.height = 42;
            ivLpExit.width = 42;
            imageViewExit.setLayoutParams(ivLpExit);

            ViewGroup.LayoutParams ivLpNext = imageViewNext.getLayoutParams();
            ivLpNext.height = 50;
            ivLpNext.width = 150;
            imageViewNext.setLayoutParams(ivLpNext);
        }
    }

    @Override
    public void showSurveyHistory(Activity activity) {
        // Nothing is launched when there is no activity or it is finishing. The history screen
        // receives "NDI" as the survey_name extra.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, SurveyResponseNeckDisabilityActivity.class);
            intent.putExtra("survey_name", "NDI");
            activity.startActivity(intent);
        }
    }

    /**
     * Unlike the VAS loader, this one stamps only the creation date and sets no start time.
     */
    @Override
    public Survey loadSurvey() {
        String jsonFile = "survey_neck_disability.json";
        Gson gson = new Gson();
        Survey firstSurvey = gson.fromJson(SystemManager.loadJsonFromAsset(getActivity(), jsonFile), Survey.class);

        firstSurvey.updateCreationDate();
        return firstSurvey;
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
