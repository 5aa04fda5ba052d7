/*
 * Hosts a one-page chart pager and a care report button. The pager's page indicators and arrows
 * are hidden, and onResume makes the pager rebuild its page. Tapping the button opens the care
 * report web screen straight away if today's compliance record exists. Otherwise an alert is shown
 * first, and its continue button still navigates. Navigation itself shows a no-connection alert
 * when the network is unavailable.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.CareReportWebActivity;
import com.dalvirel.demosot.flows.main.fragments.charts.ChartsPageOneFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.BasePatientReportedOutcome;
import com.dalvirel.demosot.models.ComplianceDetail;
import com.dalvirel.demosot.models.DeviceInfo;
import com.dalvirel.demosot.models.StimDevice;
import com.dalvirel.demosot.utility.SystemManager;

import java.util.Calendar;
import java.util.List;

public class ChartsContainerFragment extends BaseMainFragment {

    private ViewPager chartsVp;
    private ChartsPagerAdapter chartsPagerAdapter;
    private ImageView leftCircle, rightCircle, middleCircle;
    private ImageView leftArrow, rightArrow;
    private LinearLayout careReportBtn;
    private List<BasePatientReportedOutcome> fragmentList;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_charts_container, container, false);
        initView(currentView);
        return currentView;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        // The adapter uses the child fragment manager, so the chart pages belong to this fragment
        // and not to the activity.
        chartsPagerAdapter = new ChartsPagerAdapter(this.getChildFragmentManager());
        chartsVp = view.findViewById(R.id.charts_vp);
        chartsVp.setAdapter(chartsPagerAdapter);

        leftCircle = view.findViewById(R.id.left_circle_iv);
        middleCircle = view.findViewById(R.id.middle_circle_iv);
        rightCircle = view.findViewById(R.id.right_circle_iv);

        leftArrow = view.findViewById(R.id.left_arrow_iv);
        rightArrow = view.findViewById(R.id.right_arrow_iv);

        // The adapter has only one page, so the circle indicators and arrows are all hidden.
        leftCircle.setVisibility(View.GONE);
        middleCircle.setVisibility(View.GONE);
        rightCircle.setVisibility(View.GONE);

        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);

        careReportBtn = view.findViewById(R.id.care_report_btn);

        careReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failed lookup in userPairedTodayWithDevice counts as not paired today. The
                // user is then asked to confirm, and cancel does nothing.
                if(userPairedTodayWithDevice())
                    navigateToCareReport();
                else {
                    SystemManager.showAlert(getContext(), getString(R.string.more_info_needed), getString(R.string.more_info_needed_description),
                            getString(R.string.continue_txt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    navigateToCareReport();
                                }
                            }, getString(R.string.cancel), null);
                }
            }
        });
    }

    public void navigateToCareReport(){
        // With a network connection the web activity is started through the host activity;
        // otherwise an alert is shown instead.
        if(SystemManager.isConnectedToNetwork(getContext())) {
            Intent intent = new Intent(getActivity(), CareReportWebActivity.class);
            getActivity().startActivity(intent);
        }
        else
            SystemManager.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.check_internet), null, null);
    }

    /**
     * Takes the stored device, finds its DeviceInfo by serial number and fetches the compliance
     * record for the last treatment date. A null at any step returns false. The result is true
     * only when the record's usage date has the same day, month and year as now, using the default
     * calendar. For example, the same day and month in the previous year gives false.
     */
    private boolean userPairedTodayWithDevice(){
        boolean didPairToday = false;

        //true only if the compliance record of the last treatment date has today's date
        StimDevice device = SystemManager.getStimDevice(getActivity());

        if(device != null) {
            DeviceInfo dvInfo = DeviceInfo.findDeviceBySerialNumber(device.getSerialNumber());

            if(dvInfo != null) {
                ComplianceDetail complianceToday =
                        dvInfo.getComplianceDetailsForGivenDate(device.getSerialNumber(),
                                SystemManager.getRealLastTreatmentDate(getActivity()));
                if(complianceToday != null) {
                    Calendar cal_now = Calendar.getInstance();
                    Calendar cal_compliance = Calendar.getInstance();
                    cal_compliance.setTime(complianceToday.getUsageDate());

                    if (cal_now.get(Calendar.DATE) == cal_compliance.get(Calendar.DATE) &&
                            cal_now.get(Calendar.MONTH) == cal_compliance.get(Calendar.MONTH) && cal_now.get(Calendar.YEAR) == cal_compliance.get(Calendar.YEAR)) {
                        didPairToday = true;
                    }
                }
            }
        }

        return didPairToday;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getItemPosition returns POSITION_NONE, so this notify makes the pager destroy the
        // current page and ask getItem for a new ChartsPageOneFragment each time the fragment
        // resumes.
        if (chartsVp != null && chartsVp.getAdapter() != null) {
            chartsVp.getAdapter().notifyDataSetChanged();
        }
    }
    private class ChartsPagerAdapter extends FragmentStatePagerAdapter {

        public ChartsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is ignored, and every call builds a new page instance.
            return new ChartsPageOneFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            Log.d("ChartLoad", "getItemPosition Hit");
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
