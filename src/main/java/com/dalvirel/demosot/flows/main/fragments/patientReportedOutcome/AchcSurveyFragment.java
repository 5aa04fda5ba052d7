/*
 * Shows the "ACHC" questionnaire by reusing the pain interference questionnaire flow from its
 * parent, supplying its own header, description, localized survey asset, history screen and name.
 * Setting up the screen raises the shared SystemManager.achcOpen flag. Only confirming the exit
 * dialog lowers it, then synchronizes ACHC data and returns to the treatment screen. If a
 * completed ACHC survey is already stored, an alert appears whose button also leads back to
 * treatment.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityActivity;
import com.dalvirel.demosot.flows.main.fragments.treatment.painInterferenceQuestionnaire.PainInterferenceQuestionnaireFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.Locale;

public class AchcSurveyFragment  extends PainInterferenceQuestionnaireFragment {

    @Override
    public void initInfo() {
        // This static flag can be read by other code while the screen is open. It stays true until
        // the exit dialog's OK handler clears it.
        SystemManager.achcOpen = true;
        // onResume makes the same call, so the logo setting is applied again each time the
        // fragment comes back to the foreground.
        SystemManager.updateLogo(0);

        textViewQuestionnaireTitle.setText(getString(R.string.achc_header));
        textViewQuestionnaireTitle.setTextSize(30);



        final TextView textViewDescription = currentView.findViewById(R.id.textViewQuestionnaireDescription);
        final ImageView buttonExit = currentView.findViewById(R.id.imageViewExit);
        final ImageView buttonNext = currentView.findViewById(R.id.imageViewNext);
        /*** Note: Html ignores line breaks (\n), so they are turned into <br> tags ***/
        String description = getString(R.string.achc_description);

        description = description.replace("\n", "<br>");
         textViewDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));

                // This runs after the title and description are set, so the alert appears over a
                // finished screen. If no survey is stored, or it is not completed, nothing
                // happens.
                checkSurveyCompleted();

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = getActivity();

                // The click can arrive after the fragment is detached, when getActivity returns
                // null. The dialog needs a context, so the handler just returns.
                if(context == null) return;

                // Cancel is given a null listener, so it only closes the dialog and leaves
                // achcOpen set.
                SystemManager.showAlert(context,
                        getString(R.string.warning_achc),
                        getString(R.string.exit_warning),
                        getString(R.string.cancel), null,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SystemManager.achcOpen = false;
                                // The captured context is used instead of calling getActivity
                                // again, which could return null by the time the dialog button is
                                // pressed.
                                SystemManager.synchronizeACHC(context);
                                navigateTo(Constant.TREATMENT_TREATMENT);
                                dialogInterface.dismiss();
                            }
                        });
            }
        });

    }

    @Override
    public void showSurveyHistory(Activity activity) {

        // With a null or finishing activity the call does nothing.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, SurveyResponseNeckDisabilityActivity.class);
            // The value passed under the "survey_name" extra matches getSurveyName().
            intent.putExtra("survey_name", "ACHC");
            activity.startActivity(intent);
        }
    }

    @Override
    public Survey loadSurvey() {
        String fileName;
        // getLanguage returns only the language part of the locale. For example, a French-Canadian
        // device gives "fr" and loads achc_fr.json. Any language other than fr or es, such as
        // "de", falls back to achc.json.
        String devLocal = Locale.getDefault().getLanguage();
        if("fr".equals(devLocal)){
            fileName = "achc_fr.json";
        } else if("es".equals(devLocal)){
            fileName = "achc_es.json";
        } else {
            fileName = "achc.json";
        }

        String json = SystemManager.loadJsonFromAsset(getActivity(), fileName);
        Gson gson = new Gson();
        Survey survey = gson.fromJson(json, Survey.class);

        survey.updateCreationDate();
        return survey;
    }

    @Override
    public String getSurveyName() {
        return "ACHC";
    }

    /**
     * Reads the stored ACHC survey through SystemManager.getAchcSurvey. Only a non-null, completed
     * survey triggers the thank-you alert, whose listener navigates to the treatment screen.
     */
    public void checkSurveyCompleted() {
        Log.d("ACHCTest", "verify hit");
        Survey achcSurvey = SystemManager.getAchcSurvey(getContext());
        Log.d("ACHCTest", "Survey Taken? " +achcSurvey);

        if (achcSurvey != null && achcSurvey.isCompleted()) {
            SystemManager.showAlert(
                    getContext(),
                    getString(R.string.thank_you),
                    getString(R.string.achc_recorded),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            navigateTo(Constant.TREATMENT_TREATMENT);
                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SystemManager.updateLogo(0);

    }
}
