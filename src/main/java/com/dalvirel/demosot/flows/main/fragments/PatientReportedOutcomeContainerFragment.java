/*
 * Container for the patient-reported outcome pages, which are shown in pro_container through the
 * child fragment manager. initFragmentList resets the current position and starts an empty page
 * list, but only while the host MainActivity is present and not finishing. replaceFragment then
 * shows the page at a given index of that list.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.BasePatientReportedOutcome;

import java.util.ArrayList;
import java.util.List;

public class PatientReportedOutcomeContainerFragment extends BaseMainFragment {

    private int currentFragmentPosition;
    private List<BasePatientReportedOutcome> fragmentList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_patient_reported_outcome_container, container, false);
        initView(currentView);
        return currentView;
    }

    //init view for pro
    @Override
    public void initView(View view) {
        super.initView(view);
        initFragmentList();
    }

    public void initFragmentList(){
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && !mainActivity.isFinishing()){
            currentFragmentPosition = 0;
            fragmentList = new ArrayList<>();
        }
    }

    /**
     * The list must hold an entry at the given index, or get throws. Position 7 is special: the
     * entry at 7 is removed, and the entry that shifts into 7 is linked to this container and then
     * shown. For example, with 9 entries, the old entry 8 is the one displayed.
     */
    public void replaceFragment(int position){
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && !mainActivity.isFinishing()){
            if(position == 7){
                fragmentList.remove(7);
                fragmentList.get(7).setPatientReportedOutcomeContainerFragment(this);
            }
            // The child manager keeps the pages with this container's view, so they go when it goes.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.pro_container, fragmentList.get(position))
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
