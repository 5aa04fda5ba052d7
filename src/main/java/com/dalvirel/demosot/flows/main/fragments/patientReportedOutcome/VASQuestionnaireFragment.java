/*
 * Shows the single-slider "VAS" pain survey, built directly on the treatment base fragment.
 * onCreateView loads a fresh survey from survey_vas.json with its start time set, then initView
 * wires the close button, slider and submit button. If a completed VAS survey is stored, it
 * replaces the fresh one and its score is shown. Submitting writes the slider value, end time and
 * completed flag into the held survey, saves it and asks SystemManager to synchronize survey data.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

public class VASQuestionnaireFragment extends TreatmentBaseFragment {

    private SeekBar seekBarPainLevel;
    private TextView textViewScoreValue;
    private ImageView buttonSubmit, buttonClose;
    /**
     * Holds the fresh survey from loadSurvey, or the stored one after verifyIfSurveyWasTaken finds
     * it. submitQuestionnaire writes into whichever one it holds.
     */
    private Survey survey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_questionnaire_vas, container, false);
        // Must run before initView, which ends by reading survey.getScore().
        survey = loadSurvey();
        currentView = view;

        initView(view);
        return view;
    }

    @Override
    public void initView(View fragmentView) {
        textViewScoreValue = fragmentView.findViewById(R.id.textViewScoreValue);
        buttonClose = fragmentView.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Exit anyway" goes to the treatment screen without saving. "Back" has a null
                // listener, so it only closes the dialog and keeps the slider value.
                SystemManager.showAlert(getContext(),
                        getString(R.string.warning),
                        getString(R.string.by_exiting_without_saving),
                        getString(R.string.exit_anyway),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                navigateTo(Constant.TREATMENT_TREATMENT);
                                dialogInterface.dismiss();
                            }
                        }, getString(R.string.back), null);
            }
        });

        seekBarPainLevel = fragmentView.findViewById(R.id.seekBarPainLevel);
        seekBarPainLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether dragged or set in code through setProgress, is
                // shown as its number. For example, progress 7 shows "7".
                if (textViewScoreValue != null)
                    textViewScoreValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        buttonSubmit = fragmentView.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int painLevel = seekBarPainLevel.getProgress();

                // A score of 0 must be confirmed: Continue submits 0, and Back closes the dialog
                // without saving. Any other value, such as 4, is submitted at once.
                if (painLevel == 0) {
                    SystemManager.showAlert(getContext(),
                            getString(R.string.warning),
                            getString(R.string.pain_score_zero),
                            getString(R.string.continue_txt),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    submitQuestionnaire(painLevel);
                                    dialogInterface.dismiss();
                                }
                            }, getString(R.string.back), null);
                } else {
                    submitQuestionnaire(painLevel);
                }
            }
        });
        // Runs before the setProgress below. When a completed stored survey exists, survey then
        // points to it and the slider shows its saved score. Otherwise the slider shows the score
        // the fresh asset survey carries.
        verifyIfSurveyWasTaken();
        seekBarPainLevel.setProgress(survey.getScore());
    }




    public void verifyIfSurveyWasTaken() {
        // The lookup name "VAS" is the same string getSurveyName returns.
        Survey existingSurvey = SystemManager.getTodaySurveyStoragedByName(getContext(), "VAS");
        if (existingSurvey != null && existingSurvey.isCompleted()) {

            textViewScoreValue.setText(existingSurvey.getScore() + "");
            seekBarPainLevel.setProgress(existingSurvey.getScore());


            SystemManager.showAlert(
                    getContext(),
                    getString(R.string.warning),
                    getString(R.string.pain_score_recorded),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();
                        }
                    });
            // After this swap, a later submit updates this stored instance instead of the fresh
            // one.
            survey = existingSurvey;
        }
    }

    public void submitQuestionnaire(int score) {
        // The score, end time and completed flag are all set before saveSurvey is called, and
        // synchronization runs only after the save.
        survey.setScore(score);
        survey.setSurveyEndTime(SystemManager.getTodayDate());
        survey.setCompleted(true);
        survey.saveSurvey();

        SystemManager.synchronizeSurveyData(getContext());
    }

    public String getSurveyName() {
        return "VAS";
    }

    public Survey loadSurvey() {
        String json = SystemManager.loadJsonFromAsset(getActivity(), "survey_vas.json");
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);

        survey.updateCreationDate();
        // The start time is taken when the screen is created; the end time is taken on submit.
        survey.setSurveyStartTime(SystemManager.getTodayDate());
        return survey;
    }
}
