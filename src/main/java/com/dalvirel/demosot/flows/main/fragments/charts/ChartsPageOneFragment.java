/*
 * Builds the first charts page, which embeds a treatment-history chart and a VAS pain chart as
 * child fragments only when each has data, with a details button per chart. onCreateView inflates
 * the layout, keeps it in currentView and passes it to initView. initView wires both buttons, then
 * calls populateCharts to fill the frames. A button tap repeats the data check at that moment, so
 * it either opens a full chart activity or shows a "no data" warning, while the embedded charts
 * reflect the data as it was when the view was built.
 */
package com.dalvirel.demosot.flows.main.fragments.charts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.SurveyPainChartActivity;
import com.dalvirel.demosot.flows.main.TreatmentHistoryChartActivity;
import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.PainChartFragment;
import com.dalvirel.demosot.flows.main.fragments.charts.chartFragments.TreatmentHistoryChartFragment;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.models.Survey;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.List;

public class ChartsPageOneFragment extends BaseMainFragment {

    private LinearLayout treatmentHistoryBtn, painChartBtn;

    private FrameLayout treatmentHistoryFrame, painChartFrame;

    private AlertDialog currentDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_charts_page_one, container, false);
        View view = currentView;

        initView(view);

        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        treatmentHistoryBtn = view.findViewById(R.id.treatmentHistoryDetailsBtn);
        painChartBtn = view.findViewById(R.id.painChartDetailsBtn);

        treatmentHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Availability is checked again on each tap rather than cached, so the result
                // follows the stored data at tap time.
                if (!isComplianceDataAvailable()) {
                    // Only show the alert while the activity is still usable
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        SystemManager.showAlert(getActivity(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), TreatmentHistoryChartActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        painChartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDataAvailable("VAS")) {
                    // Only show the alert while the activity is still usable
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        SystemManager.showAlert(getActivity(), getString(R.string.warning),
                                getString(R.string.no_data_available), null, null);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), SurveyPainChartActivity.class);
                    // The "survey_name" extra tells the chart activity which survey to plot; "VAS"
                    // is the same name that isDataAvailable matched against the name column.
                    intent.putExtra("survey_name", "VAS");
                    getActivity().startActivity(intent);
                }
            }
        });

        populateCharts(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes only when three lookups succeed in order: a stored stim device, a DeviceInfo record
     * for its serial number, and at least two compliance entries for that serial. For example, one
     * entry gives size 1 < 2 and returns false, while two entries return true.
     */
    private boolean isComplianceDataAvailable() {
        // Check if the compliance data is available
        StimDevice stimDevice = SystemManager.getStimDevice(getContext());
        if (stimDevice == null) {
            return false; // No device info available
        }

        String sn = stimDevice.getSerialNumber();
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(sn);
        if (deviceInfo == null) {
            return false; // No device info found for this serial number
        }

        List<ComplianceDetail> complianceDetails = DeviceInfo.getComplianceDetails(sn);
        if (complianceDetails == null || complianceDetails.size() < 2) {
            return false; // Not enough data points to display the chart
        }

        return true;
    }

    /**
     * Looks up Survey rows whose name column equals chartType, sorted by creation_date. It is true
     * when at least one row exists, whatever its score, which is a looser rule than
     * ChartsPageTwoFragment uses.
     */
    public boolean isDataAvailable(String chartType) {
        List<Survey> surveys = Survey.find(Survey.class, "name = ? Order By creation_date", chartType);

        if (surveys == null || surveys.size() < 1) {
            return false;
        }

        return true;
    }

    private void populateCharts(View view) {
        // for treatment history
        treatmentHistoryFrame = view.findViewById(R.id.treatmentHistoryChartFrame);

        // The charts sit inside this fragment's own layout, so they go through the child manager,
        // and their lifecycle follows this fragment.
        FragmentManager fragmentManager = getChildFragmentManager(); // Get the FragmentManager

        // Check if compliance data is available
        if (!isComplianceDataAvailable()) {
            // Hide the FrameLayout if no compliance data is available
            treatmentHistoryFrame.setVisibility(View.GONE);
        } else {
            // Show the FrameLayout and replace its content with the TreatmentHistoryChartFragment
            treatmentHistoryFrame.setVisibility(View.VISIBLE);
            // replace swaps out any chart already in the frame, so a rebuilt view does not stack a
            // second one. commitAllowingStateLoss still commits after state has been saved, but
            // the change can then be lost on restore.
            fragmentManager.beginTransaction()
                    .replace(R.id.treatmentHistoryChartFrame, new TreatmentHistoryChartFragment())
                    .commitAllowingStateLoss();
        }

        // for vas chart
        painChartFrame = view.findViewById(R.id.painChartFrame);

        // Check if survey data is available for "VAS"
        if (!isDataAvailable("VAS")) {
            // Hide the FrameLayout
            painChartFrame.setVisibility(View.GONE);
        } else {
            // Show the FrameLayout and replace its content with the PainChartFragment
            painChartFrame.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction()
                    .replace(R.id.painChartFrame, new PainChartFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Differs from populateCharts: it clears the frame's views, then adds a new fragment rather
     * than replacing one, and uses commit, which throws if called after the fragment state is
     * saved.
     */
    private void populatePain(View view) {
        painChartFrame = view.findViewById(R.id.painChartFrame);

        // Check if survey data is available for "VAS"
        if (!isDataAvailable("VAS")) {
            // Hide the FrameLayout
            painChartFrame.setVisibility(View.GONE);
        } else {
            // Show the FrameLayout and add the PainChartFragment
            painChartFrame.setVisibility(View.VISIBLE);
            painChartFrame.removeAllViews();
            getChildFragmentManager().beginTransaction().add(R.id.painChartFrame, new PainChartFragment()).commit();
        }
    }
}
