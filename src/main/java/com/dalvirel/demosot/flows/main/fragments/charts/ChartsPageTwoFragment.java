/*
 * Builds the second charts page, whose layout depends on the stored stim device's name. "RC-Stim"
 * only relabels the upper section and sets no click handler. "Spinal-Stim" and "Cervical-Stim"
 * each get one chart, for ODI or NDI. Any other name gets upper- and lower-body charts for UEFI
 * and LEFS. initView sets labels and button handlers for the device, then calls populateCharts,
 * which repeats the same name branching to place the matching chart fragment in each frame. Both
 * steps rely on isDataAvailable, and every details button opens the same chart activity, passing
 * the survey name in the "survey_name" extra.
 */
package com.dalvirel.demosot.flows.main.fragments.charts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyResponseNeckDisabilityCombChartActivity;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.LowerBackChartFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.LowerBodyChartFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.NeckChartFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.UpperBodyChartFragment;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.List;

public class ChartsPageTwoFragment extends BaseMainFragment {

    private ImageView upperBodyChartIv, lowerBodyChartIv;

    private LinearLayout upperBodyBtn, lowerBodyBtn;

    private TextView upperBodyTv, lowerChartNoDataTv, lowerBodyLabelTv;

    private FrameLayout upperBodyFrame, lowerBodyFrame;

    /**
     * Read in initView and read again in populateCharts, so both steps branch on the same stored
     * device name.
     */
    private String deviceName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_charts_page_two, container, false);
        View view = currentView;

        initView(view);

        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        // A stored device with a non-null name is a precondition here, since both are dereferenced
        // straight away.
        deviceName = SystemManager.getStimDevice(getContext()).getDeviceName();

        upperBodyBtn = view.findViewById(R.id.upperBodyDetailsBtn);
        lowerBodyBtn = view.findViewById(R.id.lowerBodyDetailsBtn);

        upperBodyChartIv = view.findViewById(R.id.upperBodyChartIv);
        lowerBodyChartIv = view.findViewById(R.id.lowerBodyChartIv);

        upperBodyTv = view.findViewById(R.id.upperBodyTv);

        lowerBodyLabelTv = view.findViewById(R.id.lowerBodyLabelTv);
        lowerChartNoDataTv = view.findViewById(R.id.lowerChartNoDataTv);

        Log.d("ChartsTest", "device name: " + deviceName);
        // Names are matched exactly and case-sensitively; a name that matches none of the three
        // falls to the final else and gets the two-chart layout.
        if (deviceName.equals("RC-Stim")) {
            // For single-chart devices, the lower label and no-data text are blanked and its image
            // and button are hidden, so only the upper section remains.
            lowerBodyLabelTv.setText("");
            lowerChartNoDataTv.setText("");

            lowerBodyChartIv.setVisibility(View.GONE);

            lowerBodyBtn.setVisibility(View.GONE);

            upperBodyTv.setText(getString(R.string.pain_disability_index));
        } else if (deviceName.equals("Spinal-Stim")) {
            lowerBodyLabelTv.setText("");
            lowerChartNoDataTv.setText("");

            lowerBodyChartIv.setVisibility(View.GONE);

            lowerBodyBtn.setVisibility(View.GONE);

            upperBodyTv.setText(getString(R.string.lower_back));
            // Only the ODI, NDI and default branches attach a listener to upperBodyBtn; under
            // RC-Stim the button does nothing when tapped.
            upperBodyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDataAvailable("ODI")) {
                        SystemManager.showAlert(getContext(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    } else {
                        Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityCombChartActivity.class);
                        intent.putExtra("survey_name", "ODI");
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else if (deviceName.equals("Cervical-Stim")) {
            lowerBodyLabelTv.setText("");
            lowerChartNoDataTv.setText("");

            lowerBodyChartIv.setVisibility(View.GONE);

            lowerBodyBtn.setVisibility(View.GONE);

            upperBodyTv.setText(getString(R.string.neck_pain));
            upperBodyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDataAvailable("NDI")) {
                        SystemManager.showAlert(getContext(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    } else {
                        Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityCombChartActivity.class);
                        intent.putExtra("survey_name", "NDI");
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else {
            upperBodyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDataAvailable("UEFI")) {
                        SystemManager.showAlert(getContext(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    } else {
                        Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityCombChartActivity.class);
                        intent.putExtra("survey_name", "UEFI");
                        getActivity().startActivity(intent);
                    }
                }
            });

            lowerBodyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDataAvailable("LEFS")) {
                        SystemManager.showAlert(getContext(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    } else {
                        Intent intent = new Intent(getActivity(), SurveyResponseNeckDisabilityCombChartActivity.class);
                        intent.putExtra("survey_name", "LEFS");
                        getActivity().startActivity(intent);
                    }
                }
            });
        }

        populateCharts(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Counts rows with a negative score and returns false when every row is negative. For example,
     * scores [-1, 5] give count 1 ≠ 2, so true; [-1, -1] give 2 == 2, so false; an empty list
     * gives 0 == 0, so false.
     */
    public boolean isDataAvailable(String surveyName) {
        // Fetch the list of surveys based on the survey name.
        List<Survey> surveys = Survey.find(Survey.class, "name = ? Order By creation_date", surveyName);

        Boolean isNegativeData = false;
        int negativeCount = 0;
        for (int i = 0; i < surveys.size(); i++) {
            if (surveys.get(i).getScore() < 0) {
                negativeCount++;
            }
        }
        if (negativeCount == surveys.size()) {
            isNegativeData = true;
        }

        // If list is null, empty or holds only negative scores, return false.
        if (surveys == null || isNegativeData) {
            return false;
        }

        // At least one non-negative score was found.
        return true;
    }

    private void populateCharts(View view) {
        // lowerBodyFrame is only shown or hidden in the default branch; for the other devices it
        // keeps the visibility set in the layout.
        upperBodyFrame = view.findViewById(R.id.upperBodyChartFrame);
        lowerBodyFrame = view.findViewById(R.id.lowerBodyChartFrame);

        deviceName = SystemManager.getStimDevice(getContext()).getDeviceName();

        // Under RC-Stim, upperBodyFrame keeps its layout visibility and receives no chart.
        if (deviceName.equals("RC-Stim")) {
            // No charts are added for RC-Stim
        } else if (deviceName.equals("Spinal-Stim")) {
            if (!isDataAvailable("ODI")) {
                upperBodyFrame.setVisibility(View.GONE);
            } else {
                upperBodyFrame.setVisibility(View.VISIBLE);
                upperBodyFrame.removeAllViews();
                // The frame's views are cleared, and the chart fragment replaces any kept in it. The
                // child manager is used because the frames live inside this fragment's own view.
                getChildFragmentManager().beginTransaction().replace(R.id.upperBodyChartFrame, new LowerBackChartFragment()).commit();
            }
        } else if (deviceName.equals("Cervical-Stim")) { // Cervical chart

            // The NDI check mirrors the one on the Cervical-Stim button, so the frame is shown
            // exactly when its button would open a chart.
            if (!isDataAvailable("NDI")) {
                upperBodyFrame.setVisibility(View.GONE);
            } else {
                upperBodyFrame.setVisibility(View.VISIBLE);
                upperBodyFrame.removeAllViews();
                getChildFragmentManager().beginTransaction().replace(R.id.upperBodyChartFrame, new NeckChartFragment()).commit();
            }

        } else { // extremities chart

            // for upper body
            if (!isDataAvailable("UEFI")) {
                upperBodyFrame.setVisibility(View.GONE);

            } else {
                upperBodyFrame.setVisibility(View.VISIBLE);
                upperBodyFrame.removeAllViews();
                // These transactions use commit, which runs asynchronously and throws if called
                // after the fragment state has been saved.
                getChildFragmentManager().beginTransaction().replace(R.id.upperBodyChartFrame, new UpperBodyChartFragment()).commit();
            }


            // for lower body
            if (!isDataAvailable("LEFS")) {
                lowerBodyFrame.setVisibility(View.GONE);
            } else {
                lowerBodyFrame.setVisibility(View.VISIBLE);
                lowerBodyFrame.removeAllViews();
                getChildFragmentManager().beginTransaction().replace(R.id.lowerBodyChartFrame, new LowerBodyChartFragment()).commit();
            }

        }

    }
}
