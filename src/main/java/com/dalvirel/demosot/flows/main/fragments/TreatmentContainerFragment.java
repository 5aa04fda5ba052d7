/*
 * Shows the treatment page or one of several questionnaire pages in treatment_container through
 * the child fragment manager. It caches one page per type in treatmentMap, so switching back to a
 * type reuses the same instance. The current page receives forwarded device data and connection
 * changes. trackFragmentType limits onResume forwarding to the treatment page. At creation it
 * removes any activity-managed fragment in the same container, and after the view is created it
 * adds the treatment page unless a restored child is already there.
 */
package com.dalvirel.demosot.flows.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.databinding.FragmentTreatmentContainerBinding;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.AchcSurveyFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.LEFIQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.OstwestryQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome.UEFIQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.VASQuestionnaireFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.neckDisabilityQuestionnaire.NeckDisabilityQuestionnaireFragment;
import com.dalvirel.demosot.models.STIMCharacteristic;
import com.dalvirel.demosot.utility.Constant;

import java.util.HashMap;
import java.util.Map;

public class TreatmentContainerFragment extends TreatmentBaseFragment {
    private FragmentTreatmentContainerBinding binding;
    private Map<Integer, TreatmentBaseFragment> treatmentMap;
    private TreatmentBaseFragment currentTreatmentBaseFragment;
    private int trackFragmentType;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the framework attaches the returned root itself.
        binding = FragmentTreatmentContainerBinding.inflate(getLayoutInflater(), null, false);
        currentView = binding.getRoot();
        // A new map is made on each view creation, so cached pages do not survive a recreated
        // view.
        treatmentMap = new HashMap<>();
        initView(currentView);
        return currentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes a fragment that the activity's own manager placed in treatment_container, so it
        // does not share the container id with this fragment's child pages. The removal is queued,
        // since onCreate can run while that manager executes a transaction, and is allowed even
        // after state is saved.
        removeLegacyActivityManagedFragments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is added only when the container is empty, so a child restored by the
        // framework is kept. It is linked as the current page, and tracked as type 0 only when it
        // is the treatment page.
        Fragment child = getChildFragmentManager().findFragmentById(R.id.treatment_container);
        if (child == null) {
            replaceFragment(Constant.TREATMENT_TREATMENT);
        } else if (child instanceof TreatmentBaseFragment) {
            currentTreatmentBaseFragment = (TreatmentBaseFragment) child;
            currentTreatmentBaseFragment.setTreatmentContainerFragment(this);
            trackFragmentType = child instanceof TreatmentFragment ? Constant.TREATMENT_TREATMENT : -1;
        }
    }

    @Override
    public void initView(View view) {
        // Sets the tracked type to the treatment page before onViewCreated decides which page to
        // show.
        trackFragmentType = Constant.TREATMENT_TREATMENT;
    }

    private void removeLegacyActivityManagedFragments() {
        if (getActivity() == null) {
            return;
        }
        Fragment legacyFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.treatment_container);
        // Only a fragment that is not a child of this container is removed. One that the
        // activity's own manager added has no parent fragment, so it is removed.
        if (legacyFragment != null && legacyFragment.getParentFragment() != this) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .remove(legacyFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Nothing is committed once the fragment is detached. After state is saved, commit would throw
     * IllegalStateException, so the transaction falls back to commitAllowingStateLoss.
     */
    private void commitChildFragmentTransaction(@NonNull FragmentTransaction transaction) {
        if (!isAdded()) {
            return;
        }
        if (getChildFragmentManager().isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Returns the cached page for the type, or creates and caches a new one. An unknown type
     * returns null and is not cached, although trackFragmentType is still set to it.
     */
    public TreatmentBaseFragment getFragmentByType(int type){
        TreatmentBaseFragment fr = null;
        //check if already exists
        if(treatmentMap.containsKey(type)){
            fr = treatmentMap.get(type);
        }
        if(fr == null){
            trackFragmentType = type;
            switch (type){
                case Constant.TREATMENT_TREATMENT:
                    fr = new TreatmentFragment();
                    break;
                case Constant.TREATMENT_REPORT_PAIN:
                    fr = new VASQuestionnaireFragment();
                    break;
                case Constant.TREATMENT_NDI:
                    fr = new NeckDisabilityQuestionnaireFragment();
                    break;
                case Constant.TREATMENT_UEFI:
                    fr = new UEFIQuestionnaireFragment();
                    break;
                case Constant.TREATMENT_LEFI:
                    fr = new LEFIQuestionnaireFragment();
                    break;
                case Constant.TREATMENT_ODI:
                    fr = new OstwestryQuestionnaireFragment();
                    break;
                case Constant.TREATMENT_ACTIVITY_TRACKER:
                    fr = new HealthTrackerFragment();
                    break;
                case Constant.ACHC:
                    fr = new AchcSurveyFragment();
                    break;
            }
            if(fr != null){
                treatmentMap.put(type,fr);
            }
        }
        return fr;
    }

    /**
     * If the page is null or the activity is missing or finishing, no transaction is made. The
     * page is linked to this container before the commit so it can call back into it.
     */
    public void replaceFragment(int type){
        TreatmentBaseFragment fr = getFragmentByType(type);
        MainActivity mainActivity = (MainActivity)getActivity();
        if(fr != null && mainActivity != null && !mainActivity.isFinishing()){
            trackFragmentType = type;
            currentTreatmentBaseFragment = fr;
            fr.setTreatmentContainerFragment(this);
            commitChildFragmentTransaction(getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.treatment_container, fr));
        }
    }

    /**
     * Takes any fragment, but only a TreatmentBaseFragment becomes the current page. Another type
     * leaves the previous current page and trackFragmentType unchanged, so forwarding still
     * targets the old page.
     */
    public void replaceChildFragment(Fragment fr) {
        if (fr == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (fr instanceof TreatmentBaseFragment) {
            currentTreatmentBaseFragment = (TreatmentBaseFragment) fr;
            ((TreatmentBaseFragment) fr).setTreatmentContainerFragment(this);
        }
        commitChildFragmentTransaction(getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.treatment_container, fr));
    }

    @Override
    public void populateDataInTheUI(STIMCharacteristic stimCharacteristic){
        // Forwarding is skipped while the current page is not added, for example between its
        // replace transaction and its attach.
        if(currentTreatmentBaseFragment != null && currentTreatmentBaseFragment.isAdded())
            currentTreatmentBaseFragment.populateDataInTheUI(stimCharacteristic);
    }

    @Override
    public void onConnectionStateChange(int newCurrentState){
        super.onConnectionStateChange(newCurrentState);
        if(currentTreatmentBaseFragment != null && currentTreatmentBaseFragment.isAdded())
            currentTreatmentBaseFragment.onConnectionStateChange(newCurrentState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The treatment page's onResume is called directly, and only when the tracked type is the
        // treatment page. After a switch to a questionnaire type, this step is skipped.
        if(trackFragmentType == Constant.TREATMENT_TREATMENT && currentTreatmentBaseFragment != null
                && currentTreatmentBaseFragment.isAdded()){
            currentTreatmentBaseFragment.onResume();
        }
    }
}
