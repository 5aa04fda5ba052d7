/*
 * Sets up a report screen for a named survey and defaults the name to NDI when the intent gives
 * none. It finds the chart, exit button and title views, and chooses the title and the
 * isUefiOrLefi flag from the survey name. Each resume sets SystemManager.achcOpen and calls
 * updateLogo(0).
 */
package com.dalvirel.demosot.flows.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.utility.SystemManager;

public class SurveyResponseNeckDisabilityActivity extends AppCompatActivity {

    private LineChart lineChart;
    private ImageView imageViewExit;
    private TextView textViewTitleReport;
    private boolean isUefiOrLefi;
    private String surveyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_response_neck_disability);

        if (getIntent() != null)
            surveyName = getIntent().getStringExtra("survey_name");

        // A missing or empty name falls back to "NDI", so surveyName is never null when initView
        // runs.
        if (surveyName == null || surveyName.isEmpty())
            surveyName = "NDI";

        initView();
    }

    public void initView(){
        lineChart = findViewById(R.id.lineChart);
        imageViewExit = findViewById(R.id.imageViewExit);
        textViewTitleReport = findViewById(R.id.textViewTitleReport);

        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The flag becomes true for ODI, NDI, UEFI and LEFS, compared ignoring case. EQ-5D-5L only
        // sets the title, and any other name keeps the layout's title with the flag false.
        isUefiOrLefi = false;

        if (surveyName.equalsIgnoreCase("ODI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }

        if (surveyName.equalsIgnoreCase("NDI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }

        if (surveyName.equalsIgnoreCase("EQ-5D-5L"))
            textViewTitleReport.setText(getString(R.string.pain_score_trend));

        if (surveyName.equalsIgnoreCase("UEFI")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }

        if (surveyName.equalsIgnoreCase("LEFS")) {
            textViewTitleReport.setText(getString(R.string.pain_score_trend));
            isUefiOrLefi = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, so the shared flag and the logo are set again
        // each time.
        SystemManager.achcOpen = true;
        SystemManager.updateLogo(0);
    }
}
