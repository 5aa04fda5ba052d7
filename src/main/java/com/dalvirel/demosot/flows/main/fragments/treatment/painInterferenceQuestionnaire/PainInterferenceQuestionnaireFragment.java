/*
 * Shows the intro screen for a questionnaire and decides, when the user taps Next, whether to
 * start or resume the survey, show its saved answers, or warn that it is already done today. Both
 * the layout and the Next branch depend on the survey type read from SystemManager when the view
 * is created. initInfo and getSurveyName are the hooks that set the title and pick which stored
 * survey is looked up, here the PROMIS pain survey. Starting with nothing stored falls back to the
 * bundled PROMIS JSON, and a finished survey goes to a responses fragment chosen by its name.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.SurveyResponseHistoryActivity;
import com.dalvirel.demosot.flows.main.fragments.survey.SurveyFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire.NeckDisabilitySurveyResponsesFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.List;

@SuppressWarnings("ALL")
public class PainInterferenceQuestionnaireFragment extends TreatmentBaseFragment {

    /**
     * Read once in onCreateView before initView runs, so initView and the Next handler rely on it
     * being non-null.
     */
    protected String surveyType;

    protected TextView textViewQuestionnaireTitle;
    protected TextView textViewQuestionnaireInstruction;
    protected TextView textViewQuestionnaireDescription;
    protected TextView textViewQuestionnaireVersion;
    protected TextView textSourceInfo;

    private ImageView imageViewExit;
    private ImageView imageViewNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        surveyType = SystemManager.getCurrentSurveyType();

        // Only ODI gets its own layout; NDI, UEFI, LEFI and any other type all inflate the NDI
        // layout.
        if (surveyType.equalsIgnoreCase("NDI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else if (surveyType.equalsIgnoreCase("ODI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_odi, container, false);
        } else if (surveyType.equalsIgnoreCase("UEFI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else if (surveyType.equalsIgnoreCase("LEFI")) {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_pain_interference_questionnaire_ndi, container, false);
        }

        currentView = view;
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        imageViewExit = view.findViewById(R.id.imageViewExit);
        imageViewNext = view.findViewById(R.id.imageViewNext);

        textViewQuestionnaireTitle = view.findViewById(R.id.textViewQuestionnaireTitle);
        textViewQuestionnaireTitle.setTypeface(SystemManager.getFontBold(getContext()));

        textViewQuestionnaireInstruction = view.findViewById(R.id.textViewQuestionnaireInstruction);
        // The instruction text may be absent from the inflated layout, so it is styled only when
        // found.
        if(textViewQuestionnaireInstruction != null) {
            textViewQuestionnaireInstruction.setTypeface(SystemManager.getFontBold(getContext()));
        }
        textViewQuestionnaireDescription = view.findViewById(R.id.textViewQuestionnaireDescription);

        textSourceInfo = view.findViewById(R.id.textSourceInfo);
        // Only NDI gets source text here; other types keep the layout's text unless
        // setTextSourceInfoDescription is called.
        if (surveyType.equalsIgnoreCase("NDI")) {
            textSourceInfo.setText(Html.fromHtml(SystemManager.getSource_NDI()));
        }

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the shared ACHC open flag before leaving for the treatment screen.
                SystemManager.achcOpen = false;
                navigateTo(Constant.TREATMENT_TREATMENT);
            }
        });

        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACHC surveys come from their own store and always open the survey screen, never
                // the completed alert or the responses screen.
                if (surveyType.equalsIgnoreCase("ACHC")) {
                        Survey currentSurvey = SystemManager.getAchcSurvey(getContext());
                        showSurveyFragment(currentSurvey);
                } else {
                    // Looks up today's stored survey under getSurveyName(), so an override of that
                    // method changes which survey this button resumes.
                    Survey currentSurvey = SystemManager.getTodaySurveyStoragedByName(getContext(), getSurveyName());

                    // No survey today, or one still in progress, opens the survey screen;
                    // showSurveyFragment loads a fresh survey when this is null.
                    if (currentSurvey == null || !currentSurvey.isCompleted()) {

                        // show
                        showSurveyFragment(currentSurvey);

                    } else {
                        // Reads the current type again from SystemManager instead of using the
                        // field set in onCreateView.
                        String surveyType = SystemManager.getCurrentSurveyType();

                        // A finished NDI or ODI survey only shows the completed alert; any other
                        // finished survey shows its saved answers.
                        if (surveyType.equalsIgnoreCase("NDI") || surveyType.equalsIgnoreCase("ODI")) {
                            showCompletedSurveyAlert();
                        } else {
                            // show
                            showSurveyResponse(currentSurvey);
                        }
                    }
                }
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

    /**
     * Name under which today's survey and completed surveys are looked up; showSurveyResponse also
     * picks the PROMIS chart screen for this name.
     */
    public String getSurveyName() {
        return "PROMIS";
    }

    public void showCompletedSurveyAlert() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // On confirm the user is sent back to the treatment screen before the dialog closes.
        DialogInterface.OnClickListener listener = (dialog, whichButton) -> {
            navigateTo(Constant.TREATMENT_TREATMENT);
            dialog.dismiss();
        };

        SystemManager.showAlert(activity, getString(R.string.survey_completed), getString(R.string.empty), null, listener);
    }

    public void showSurveyHistory() {
        Activity activity = getActivity();
        showSurveyHistory(activity);
    }

    public void showSurveyHistory(Activity activity) {
        // Returns early when the fragment is detached or its activity is closing, since the intent
        // needs a live activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, SurveyResponseHistoryActivity.class);
        activity.startActivity(intent);
    }

    public void showSurveyResponse(Survey survey) {

        SystemManager systemManager = SystemManager.getInstance();
        // Stores the survey as current before navigating, because PromisSurveyResponsesFragment
        // reads it from SystemManager in its initView.
        systemManager.setCurrentSurvey(survey);

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing())
            return;

        Fragment fragment = null;
        // A survey named PROMIS gets the bar-chart responses screen; every other name gets the
        // neck disability responses screen.
        if(survey.getName().equalsIgnoreCase("PROMIS")) {
            fragment = new PromisSurveyResponsesFragment();
        } else {
            fragment = new NeckDisabilitySurveyResponsesFragment();
        }
        navigateTo(fragment);
    }

    public void showSurveyFragment(Survey survey) {

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing())
            return;

        SurveyFragment fragment = new SurveyFragment();
        // A null survey means nothing is stored for today, so a new survey is parsed from assets.
        if(survey == null) {
            survey = loadSurvey();
        }

        // Sets the shared page to the survey's current question before the survey screen opens, so
        // a partly answered survey resumes where it stopped.
        SystemManager.page = survey.getCurrentQuestion();
        fragment.setSurvey(survey);
        navigateTo(fragment);
    }

    public Survey loadSurvey() {
        Gson gson = new Gson();
        // Always parses the PROMIS pain asset, whatever the current survey type is.
        Survey survey = gson.fromJson(SystemManager.loadJsonFromAsset(getActivity(), "survey_promis_pain.json"), Survey.class);
        // Sets the creation date on the freshly parsed survey.
        survey.updateCreationDate();

        return survey;
    }

    public boolean enableTrendButton() {
        String surveyName = getSurveyName();
        if (surveyName == null) {
            return false;
        }

        // Returns true only with more than one completed survey of this name: one completed survey
        // gives false, two give true.
        List<Survey> completedSurveys = Survey.find(Survey.class, "name = ? and is_completed = 1", surveyName);
        if (completedSurveys != null && completedSurveys.size() > 1) {
            return true;
        }

        return false;
    }

    public void setTextViewQuestionnaireDescriptionText(String description) {
        // The description is parsed as HTML, so markup in the string is rendered rather than
        // shown.
        textViewQuestionnaireDescription.setText(Html.fromHtml(description));
    }

    public void setTextSourceInfoDescription(String sourceInfo) {
        textSourceInfo.setText(Html.fromHtml(sourceInfo));
    }

    public void setTextSourceInfoDescription(String sourceInfo, String fontSize) {
        textSourceInfo.setText(Html.fromHtml(sourceInfo));
    }
}
