/*
 * Final submit screen of a survey: it shows contact HTML and an internet link for the current
 * survey, and its submit button decides whether to discard, warn, finish or show responses.
 * surveyFragment must be set through setSurveyFragment before the user acts, because Back, submit
 * and the save dialogs all read it. On submit, the day-change check runs first, then NDI and ODI
 * are checked against SystemManager.unansweredQuestions. Each finishing path then sets the end
 * time, marks the Survey completed, saves it and synchronizes it. After that, the user goes either
 * to the treatment screen or to a responses screen.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.other;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.survey.SurveyFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire.NeckDisabilitySurveyResponsesFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PromisSurveyResponsesFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

public class SurveySubmitFragment extends TreatmentBaseFragment {
    private TextView surveyInternetLink;
    private WebView surveyContact;
    /**
     * The question fragment this screen returns to on Back and whose Survey it saves; Back does
     * nothing while it is null.
     */
    private SurveyFragment surveyFragment;
    private ImageView imageViewBack;
    private ImageView imageViewSubmit;
    private ImageView imageViewExit;
    private TextView surveyInternetLinkLabel;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_submit, container, false);
        // The inherited currentView is set before initView, so the base class holds this
        // fragment's layout from the start.
        super.currentView = view;
        initView(view);
        return view;
    }

    public void initView(View view) {
        super.initView(view);
        surveyContact = view.findViewById(R.id.surveyContact);
        surveyInternetLink = view.findViewById(R.id.surveyInternetLink);
        surveyInternetLinkLabel = view.findViewById(R.id.surveyInternetLinkLabel);
        imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewSubmit = view.findViewById(R.id.imageViewSubmit);
        imageViewExit = view.findViewById(R.id.imageViewExit);

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSurveyFragment(false);
            }
        });

        imageViewSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When the day has changed, the in-progress survey is cleared in both the question
                // fragment and SystemManager, and the user goes to the treatment screen without
                // saving.
                if (SystemManager.hasDayChanged(surveyFragment.getSurvey())) {
                    SystemManager.showAlert(getActivity(), getString(R.string.alert), getString(R.string.day_has_changed), getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            surveyFragment.setSurvey(null);
                            SystemManager.setCurrentSurvey(null);
                            navigateTo(Constant.TREATMENT_TREATMENT);
                        }
                    });

                    return;
                }


                // Compared case-insensitively, so "ndi" and "NDI" take the same path.
                String surveyType = SystemManager.getCurrentSurveyType();
                if (surveyType.equalsIgnoreCase("NDI") || surveyType.equalsIgnoreCase("ODI")) {
                    // For NDI and ODI, 10 or more unanswered questions lead to the incomplete
                    // warning, while 9 or fewer fall through to the normal finish.
                    if (SystemManager.unansweredQuestions >= 10) {
                        showSurveyIncomplete();
                        return;
                    }

                }

                // NDI and ODI finish through a thank-you dialog that saves only on continue, but
                // the NEW_SURVEY_TAKEN flag is stored before the dialog, so it stays set even if
                // the user picks Back.
                if (surveyType.equalsIgnoreCase("NDI") || surveyType.equalsIgnoreCase("ODI")) {

                    SystemManager.savePreferenceValue(getContext(), "NEW_SURVEY_TAKEN", true);
                    showSurveyComplete();
                    return;
                }


                // Every other survey type is saved straight away and shows its responses without a
                // dialog.
                SystemManager.savePreferenceValue(getContext(), "NEW_SURVEY_TAKEN", true);
                showSurveyResponse();
            }
        });

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWarningAlert();
            }
        });

        surveyInternetLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The link's displayed text is itself the URL that is opened.
                String url = surveyInternetLink.getText().toString();
                SystemManager.openLinkInApp(url, getActivity(), 2);
            }
        });

        populateWebViewInfo();
        // Runs after all listeners and content are in place, each time the view is built.
        SystemManager.verifyIfIsCloseToMidNight(getActivity());
    }

    public void showSurveyIncomplete() {
        Context context = getActivity();
        if (context == null)
            return;

        // Continue still saves the survey as completed despite the unanswered questions; the Back
        // button gets a null listener.
        SystemManager.showAlert(context, getString(R.string.warning), getString(R.string.submit_warning_ndi), context.getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // These are the same save steps used in showSurveyComplete and showSurveyResponse:
                // end time, completed flag, save, then synchronization.
                Survey survey = surveyFragment.getSurvey();
                survey.setSurveyEndTime(SystemManager.getTodayDate());
                survey.setCompleted(true);
                survey.saveSurvey();
                SystemManager.synchronizeSurveyData(getContext());

                navigateTo(Constant.TREATMENT_TREATMENT);
                dialog.dismiss();
            }
        }, context.getString(R.string.back), null);
    }

    public void showWarningAlert() {
        FragmentActivity context = getActivity();
        if (context == null)
            return;

        // "Exit anyway" goes to the treatment screen without saving the survey.
        SystemManager.showAlert(context, getString(R.string.warning), getString(R.string.exit_warning), getString(R.string.exit_anyway), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                navigateTo(Constant.TREATMENT_TREATMENT);
                dialog.dismiss();
            }
        }, getString(R.string.back), null);
    }

    public void showSurveyComplete() {
        FragmentActivity context = getActivity();
        if (context == null)
            return;

        SystemManager.showAlert(context, getString(R.string.thank_you), getString(R.string.survey_completed_continue), getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Survey survey = surveyFragment.getSurvey();
                survey.setSurveyEndTime(SystemManager.getTodayDate());
                survey.setCompleted(true);
                survey.saveSurvey();
                SystemManager.synchronizeSurveyData(getContext());

                navigateTo(Constant.TREATMENT_TREATMENT);
                dialog.dismiss();
            }
        }, getString(R.string.back), null);
    }

    public void populateWebViewInfo() {
        SystemManager systemManager = SystemManager.getInstance();
        Survey survey = systemManager.getCurrentSurvey();
        // The link stays empty for UEFI, LEFS and any unlisted name; splitting "" yields one empty
        // element, so the link text becomes "".
        String internetLink = "";

        if (survey.getName().equalsIgnoreCase("NDI")) {
            surveyContact.loadData(SystemManager.getSurveyContactNDI(), "text/html", "UTF-8");
            internetLink = SystemManager.getNDISurveyLink();
        }

        if (survey.getName().equalsIgnoreCase("ODI")) {
            surveyContact.loadData(SystemManager.getSurveyContactODI(), "text/html", "UTF-8");
            internetLink = SystemManager.getODISurveyLink();
        }

        // UEFI and LEFS hide both the link and its label but still load their contact HTML.
        if (survey.getName().equalsIgnoreCase("UEFI")) {
            surveyContact.loadData(SystemManager.getSurveyContactUEFI(), "text/html", "UTF-8");
            surveyInternetLink.setVisibility(View.GONE);
            surveyInternetLinkLabel.setVisibility(View.GONE);
        }

        if (survey.getName().equalsIgnoreCase("LEFS")) {
            surveyContact.loadData(SystemManager.getSurveyContactLEFI(), "text/html", "UTF-8");
            surveyInternetLink.setVisibility(View.GONE);
            surveyInternetLinkLabel.setVisibility(View.GONE);
        }

        // The link string is split on single quotes and the second piece is taken: "a'b'c" gives
        // "b", while a string with no quote stays whole as element 0.
        String[] links = internetLink.split("'");
        String link = links[links.length <= 1 ? 0 : 1];

        int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only normal and large screens set the link text and label; on small or xlarge screens
        // they keep their layout values. Large screens also zoom the web view to 180% and shrink
        // the exit image to 38 pixels.
        if ((layoutSize) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            surveyInternetLink.setText(link);
            surveyInternetLink.setTextSize(16f);
            surveyInternetLinkLabel.setText("Internet: ");
            surveyInternetLinkLabel.setTextSize(16f);
        }

        if ((layoutSize) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            surveyContact.getSettings().setTextZoom(180);
            surveyInternetLink.setText(link);
            surveyInternetLink.setTextSize(25f);
            surveyInternetLinkLabel.setText("Internet: ");
            surveyInternetLinkLabel.setTextSize(25f);

            ViewGroup.LayoutParams params = imageViewExit.getLayoutParams();
            params.height = 38;
            params.width = 38;
            imageViewExit.setLayoutParams(params);
        }
    }

    public void showSurveyResponse() {
        // Unlike the dialog save paths, this one also makes the saved survey SystemManager's
        // current survey before navigating.
        Survey survey = surveyFragment.getSurvey();
        survey.setSurveyEndTime(SystemManager.getTodayDate());
        survey.setCompleted(true);
        survey.saveSurvey();
        SystemManager.synchronizeSurveyData(getContext());
        SystemManager systemManager = SystemManager.getInstance();
        systemManager.setCurrentSurvey(survey);

        // Only the name PROMIS opens the PROMIS responses screen, and any other name opens the
        // neck-disability responses screen.
        if (survey.getName().equalsIgnoreCase("PROMIS")) {
            navigateTo(new PromisSurveyResponsesFragment());
        } else {
            navigateTo(new NeckDisabilitySurveyResponsesFragment());
        }
    }

    public void showSurveyFragment(boolean isNext) {
        if (surveyFragment == null)
            return;

        // Back passes false, so the question fragment is told not to advance when it is shown
        // again.
        surveyFragment.setMoveNext(isNext);
        navigateTo(surveyFragment);
    }

    public SurveyFragment getSurveyFragment() {
        return surveyFragment;
    }

    public void setSurveyFragment(SurveyFragment surveyFragment) {
        this.surveyFragment = surveyFragment;
    }


}
