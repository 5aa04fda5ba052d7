/*
 * Lets treatment screens find the container fragment that hosts them and pass navigation requests
 * to it. A container that is found or set is kept in a public field, so later navigations reuse it
 * without searching again. Both navigateTo overloads resolve the container the same way. When no
 * container is found they only log a warning, so the navigation request has no effect.
 */
package com.dalvirel.demosot.flows.main.fragments.treatment;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvirel.demosot.flows.main.fragments.BaseMainFragment;
import com.dalvirel.demosot.flows.main.fragments.TreatmentContainerFragment;

/**
 * Base class for treatment module fragments with standardized navigation.
 */
public class TreatmentBaseFragment extends BaseMainFragment {
    private static final String TAG = "TreatmentBaseFragment";

    /**
     * Cached reference to the parent TreatmentContainerFragment, either set explicitly
     * or found by {@link #getTreatmentContainerFragment()}.
     */
    public TreatmentContainerFragment treatmentContainerFragment;

    /**
     * Get the parent TreatmentContainerFragment by walking up the fragment hierarchy.
     * If that fails, falls back to searching the activity's FragmentManager directly.
     */
    public TreatmentContainerFragment getTreatmentContainerFragment() {
        // A non-null cached value skips both searches, so passing null to the setter is the way to
        // force a fresh lookup on the next call.
        if (treatmentContainerFragment != null) {
            return treatmentContainerFragment;
        }
        Fragment current = getParentFragment();
        // The walk goes from the nearest parent outward, so the closest enclosing container wins
        // if several are nested.
        while (current != null) {
            if (current instanceof TreatmentContainerFragment) {
                treatmentContainerFragment = (TreatmentContainerFragment) current;
                return treatmentContainerFragment;
            }
            current = current.getParentFragment();
        }
        // The fallback scans only the fragments that the activity's own manager reports, not their
        // children, and takes the first container in list order. getActivity() is null while
        // detached, and then the method returns null.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TreatmentContainerFragment) {
                    treatmentContainerFragment = (TreatmentContainerFragment) fragment;
                    return treatmentContainerFragment;
                }
            }
        }
        // A miss is not cached, so every later call searches again.
        return null;
    }

    /**
     * A value set here replaces any container found earlier and is returned by every later lookup.
     */
    public void setTreatmentContainerFragment(TreatmentContainerFragment container) {
        this.treatmentContainerFragment = container;
    }

    /**
     * pageType is handed unchanged to the container's replaceFragment. Subclasses pass
     * Constant.TREATMENT_TREATMENT to return to the treatment page.
     */
    protected void navigateTo(int pageType) {
        TreatmentContainerFragment container = getTreatmentContainerFragment();
        if (container != null) {
            container.replaceFragment(pageType);
        } else {
            Log.w(TAG, "navigateTo skipped: TreatmentContainerFragment not found, type=" + pageType);
        }
    }

    /**
     * Passes a fragment the caller has already built to the container's replaceChildFragment
     * instead of a page identifier.
     */
    protected void navigateTo(Fragment newFragment) {
        TreatmentContainerFragment container = getTreatmentContainerFragment();
        if (container != null) {
            container.replaceChildFragment(newFragment);
        } else {
            Log.w(TAG, "navigateTo skipped: TreatmentContainerFragment not found");
        }
    }
}
