/*
 * Asks a yes/no question during a survey and hands the answer back to the SurveyFragment set
 * through setSurveyFragment, which must be set before any navigation click. Next starts disabled
 * and only becomes enabled after Yes or No is tapped. Next then passes the chosen answer to
 * setMoveNext, while Back always passes false. Text sizes, exit-icon size and the source text are
 * adjusted for normal and large screens. Exit asks for confirmation before going to the treatment
 * screen.
 */
package com.dalvirel.demosot.flows.main.fragments.survey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.utility.Constant;
import com.dalvirel.demosot.utility.SystemManager;

public class NoResponseFragment extends TreatmentBaseFragment {
    private ImageView imageViewBack;
    private ImageView imageViewNext;
    private ImageView imageViewExit;
    private Button yesButton;
    private Button noButton;
    private TextView textViewNoResponse;
    private TextView textSourceInfo;
    /**
     * Although the default is true, Next stays disabled until Yes or No sets this value, so Next
     * never sends the default.
     */
    private boolean userResponse = true;
    private SurveyFragment surveyFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_response, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewNext = view.findViewById(R.id.imageViewNext);
        imageViewExit = view.findViewById(R.id.imageViewExit);
        yesButton = view.findViewById(R.id.yesButton);
        noButton = view.findViewById(R.id.noButton);
        textViewNoResponse = view.findViewById(R.id.textViewNoResponse);
        textSourceInfo = view.findViewById(R.id.textSourceInfo);

        enableNext(false);

        // The current survey and its name must be non-null when this view is built.
        String surveyName =  SystemManager.getCurrentSurvey().getName();

        // Only the normal and large size classes are adjusted. Small and extra-large screens keep
        // the layout's sizes and get no source text from here.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            textViewNoResponse.setTextSize(15);
            yesButton.setTextSize(15);
            noButton.setTextSize(15);
            if (surveyName.equalsIgnoreCase("ODI"))
                setTextSourceInfoDescription(SystemManager.getSource_ODI(), "9px");
            if (surveyName.equalsIgnoreCase("NDI"))
                setTextSourceInfoDescription(SystemManager.getSource_NDI(), "9px");
            ViewGroup.LayoutParams params = imageViewExit.getLayoutParams();
            // Layout params are in raw pixels, so 52 is not scaled by screen density.
            params.height = 52;
            params.width = 52;
            imageViewExit.setLayoutParams(params);
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            textViewNoResponse.setTextSize(24);
            yesButton.setTextSize(20);
            noButton.setTextSize(20);
            // Only ODI and NDI surveys get source text; for any other survey it keeps the layout's
            // value.
            if (surveyName.equalsIgnoreCase("ODI"))
                setTextSourceInfoDescription(SystemManager.getSource_ODI(), "18px");
            if (surveyName.equalsIgnoreCase("NDI"))
                setTextSourceInfoDescription(SystemManager.getSource_NDI(), "18px");
            ViewGroup.LayoutParams params = imageViewExit.getLayoutParams();
            // On large screens the exit icon is set to 38 raw pixels, smaller than the 52 used on
            // normal screens.
            params.height = 38;
            params.width = 38;
            imageViewExit.setLayoutParams(params);
        }

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWarningAlert(getActivity());
            }
        });
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSurveyFragment(false);
            }
        });
        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSurveyFragment(userResponse);
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userResponse = true;
                // The MULTIPLY tint highlights the chosen button and greys the other. The No
                // handler below mirrors this, so exactly one button looks selected once either is
                // tapped.
                yesButton.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelLightBlueColor), PorterDuff.Mode.MULTIPLY);
                yesButton.setTextColor(Color.WHITE);
                noButton.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelSuperLightGrayColor), PorterDuff.Mode.MULTIPLY);
                noButton.setTextColor(Color.BLACK);
                enableNext(true);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userResponse = false;
                noButton.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelLightBlueColor), PorterDuff.Mode.MULTIPLY);
                noButton.setTextColor(Color.WHITE);
                yesButton.getBackground().setColorFilter(getResources().getColor(R.color.dalvirelSuperLightGrayColor), PorterDuff.Mode.MULTIPLY);
                yesButton.setTextColor(Color.BLACK);
                enableNext(true);
            }
        });
    }

    public void showWarningAlert(Context context) {
        if (context == null) return;

        SystemManager.showAlert(context, getString(R.string.warning), getString(R.string.exit_warning),
                getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming leaves the survey for the treatment screen; the Back button
                        // is given no listener of its own.
                        navigateTo(Constant.TREATMENT_TREATMENT);
                        dialog.dismiss();
                    }
                }, getString(R.string.back), null);
    }

    /* Start Mark: Enable / Disable buttons ===================================================================================================================== */
    public void enableNext(boolean enabled) {
        // Setting enabled stops clicks, and the icon swap shows the state: a grey icon while
        // disabled and the normal next icon once enabled.
        imageViewNext.setEnabled(enabled);
        if (!enabled)
            imageViewNext.setImageDrawable(getResources().getDrawable(R.drawable.buttonnextgrey));
        else
            imageViewNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_next));
    }

    public void showSurveyFragment(boolean value){
        // surveyFragment must have been set, or this call throws NullPointerException. The flag
        // tells the survey fragment whether to move on after returning.
        surveyFragment.setMoveNext(value);
        navigateTo(surveyFragment);
    }

    /* Start Mark: Set text of Source Information depending on Type of Screen ===================================================================================================================== */
    public void setTextSourceInfoDescription(String text, String fontSize) {
        textSourceInfo.setText(Html.fromHtml(text));
        // The size is given in CSS pixels, which are density-independent.
        textSourceInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(fontSize.replace("px", "")));
    }

    public SurveyFragment getSurveyFragment() {
        return surveyFragment;
    }

    /**
     * The caller sets this before the fragment is shown, since the Back and Next handlers use it
     * without a null check.
     */
    public void setSurveyFragment(SurveyFragment surveyFragment) {
        this.surveyFragment = surveyFragment;
    }
}
