/*
 * Records a pain score from a single slider, where the slider position is the score, and saves it
 * as a completed survey before returning to the treatment page. onCreateView parses a fresh survey
 * template from assets first, because initView and its helpers read the survey field and may
 * replace it. If a completed survey stored for today is found, the slider is prefilled and an
 * alert leads back to the treatment page. Closing the screen asks for confirmation and saves
 * nothing, and submitting a score of zero needs an extra confirmation. On submit the score, end
 * time and completed flag are written to the survey, which is saved and synchronized, and a
 * "NEW_SURVEY_TAKEN" preference is set.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

public class VASQuestionnaireFragment extends TreatmentBaseFragment {
    private ImageView buttonClose;
    private ImageView buttonSubmit;
    private TextView textViewScoreValue;
    private SeekBar seekBarPainLevel;

    private Survey survey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questionnaire_vas, container, false);
        // Must come before initView, which reads survey.getScore() at its end and would fail on a
        // null field.
        survey = loadSurvey();
        currentView = view;
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        textViewScoreValue = view.findViewById(R.id.textViewScoreValue);

        buttonClose = view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button leaves the screen without touching the survey. The cancel button
                // is given a null listener.
                SystemManager.showAlert(getContext(), getString(R.string.warning), getString(R.string.by_exiting_without_saving),
                        getString(R.string.cancel),  null,
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                navigateTo(Constant.TREATMENT_TREATMENT);

                                dialogInterface.dismiss();
                            }
                        });
            }
        });

        seekBarPainLevel = view.findViewById(R.id.seekBarPainLevel);
        // onProgressChanged fires for user drags and also for the setProgress calls below, so the
        // label follows the slider in both cases. The null check covers a change that fires before
        // the label is bound.
        seekBarPainLevel.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (textViewScoreValue != null) {
                    textViewScoreValue.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }));

        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score is read from the slider at click time rather than from the label text.
                int scoreIntValue = seekBarPainLevel.getProgress();

                // A zero score goes through a dialog: "continue" submits and sets the preference,
                // while "back" has no listener. Nonzero scores are submitted at once.
                if (scoreIntValue == 0) {
                    SystemManager.showAlert(getContext(), getString(R.string.warning),
                            getString(R.string.pain_score_zero), getString(R.string.continue_txt),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    submitQuestionnaire(scoreIntValue);
                                    SystemManager.savePreferenceValue(getContext(), "NEW_SURVEY_TAKEN", true);

                                    dialogInterface.dismiss();
                                }
                            },
                            getString(R.string.back),
                            null);
                } else {
                    SystemManager.savePreferenceValue(getContext(), "NEW_SURVEY_TAKEN", true);
                    submitQuestionnaire(scoreIntValue);
                }
            }
        });

        // Runs before the score check below. If today's completed survey is found it replaces the
        // field, so the check then applies to the stored score, not the template's.
        verifyIfSurveyWasTaken();

        // Only a score of zero or more is applied. For example, a stored score of 7 sets the
        // slider to 7 and the label to "7".
        if (survey.getScore() >= 0) {
            seekBarPainLevel.setProgress(survey.getScore());
            textViewScoreValue.setText(String.valueOf(survey.getScore()));
        }
    }

    /**
     * Does nothing until initView has bound the slider. It looks up today's stored survey by the
     * fixed name "VAS", and only a completed one triggers the prefill and an alert whose single
     * button navigates away. Because the field is swapped, a later submit modifies that stored
     * object instead of the template.
     */
    public void verifyIfSurveyWasTaken() {
        if (seekBarPainLevel != null) {
            Log.d("PainChartTest", "verify hit");
            Survey surveyTaken = SystemManager.getTodaySurveyStoragedByName(getContext(), "VAS");
            Log.d("PainChartTest", "Survey Taken? " + surveyTaken);
            if (surveyTaken != null && surveyTaken.isCompleted()) {
                textViewScoreValue.setText(surveyTaken.getScore() + "");
                seekBarPainLevel.setProgress(surveyTaken.getScore());
                SystemManager.showAlert(getContext(),
                        getString(R.string.warning),
                        getString(R.string.pain_score_recorded),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                navigateTo(Constant.TREATMENT_TREATMENT);
                                dialogInterface.dismiss();
                            }
                        });
                survey = surveyTaken;
            }
        }
    }

    /**
     * The score, end time and completed flag are set before saveSurvey so that the saved record
     * carries them. Synchronization is requested before leaving the screen.
     */
    public void submitQuestionnaire(int answer) {
        Log.d("PainChartTest", "Submit hit");
        survey.setScore(answer);
        survey.setSurveyEndTime(SystemManager.getTodayDate());
        survey.setCompleted(true);
        survey.saveSurvey();
        SystemManager.synchronizeSurveyData(getContext());

        navigateTo(Constant.TREATMENT_TREATMENT);
    }

    public String getSurveyName() {
        return "VAS";
    }

    /**
     * Each call parses a new template from the asset file. The creation date and the start time
     * are stamped at load, so the start time marks when the screen opened.
     */
    public Survey loadSurvey() {
        String jsonFile = "survey_vas.json";
        Gson gson = new Gson();
        Survey firstSurvey = gson.fromJson(SystemManager.loadJsonFromAsset(getActivity(), jsonFile), Survey.class);

        firstSurvey.updateCreationDate();
        firstSurvey.setSurveyStartTime(SystemManager.getTodayDate());
        return firstSurvey;
    }
}
