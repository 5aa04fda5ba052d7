/*
 * Base for patient-reported-outcome fragments: it keeps a reference to their container fragment
 * and lets a fragment step back one page. The container must be set through the setter before
 * goBack is called.
 */
package com.dalvirel.demosot.flows.main.fragments.patientReportedOutcome;

import com.dalvirel.demosot.flows.main.fragments.PatientReportedOutcomeContainerFragment;
import com.dalvirel.demosot.flows.main.fragments.treatment.TreatmentBaseFragment;

public class BasePatientReportedOutcome extends TreatmentBaseFragment {
    protected PatientReportedOutcomeContainerFragment patientReportedOutcomeContainerFragment;

    public PatientReportedOutcomeContainerFragment getPatientReportedOutcomeContainerFragment() {
        return patientReportedOutcomeContainerFragment;
    }

    public void setPatientReportedOutcomeContainerFragment(PatientReportedOutcomeContainerFragment containerFragment) {
        this.patientReportedOutcomeContainerFragment = containerFragment;
    }

    public void goBack() {
        // position is inherited. At 0 nothing happens; at 2 the container is asked to show page 1.
        if (position > 0)
            patientReportedOutcomeContainerFragment.replaceFragment(this.position - 1);
    }

}
