/*
 * Connects the fragment_health_tracker layout to its 28 typed view fields; no expression updates
 * any view. The constructor asks mapBindings for a 29-slot array, with slot 0 for the root
 * ConstraintLayout and slots 1 to 28 filled from the id table. It then hands the slots to the base
 * constructor in that constructor's own parameter order. setShowProgress only stores the flag, and
 * executeBindings clears the dirty flags without touching a view, so all view state comes from app
 * code through the fields.
 */
package com.dalvirel.demosot.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.BR;
import com.dalvirel.demosot.R;

public class FragmentHealthTrackerBindingImpl extends FragmentHealthTrackerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slot numbers follow this table, not the field order: disclaimer_scroll is slot 1 but
        // only the sixth view argument of the base constructor.
        sViewsWithIds.put(R.id.disclaimer_scroll, 1);
        sViewsWithIds.put(R.id.text_disclaimer, 2);
        sViewsWithIds.put(R.id.text_terms, 3);
        sViewsWithIds.put(R.id.help_connect_button, 4);
        sViewsWithIds.put(R.id.layout_connect_tracker, 5);
        sViewsWithIds.put(R.id.layout_disconnect_tracker, 6);
        sViewsWithIds.put(R.id.tracker_header, 7);
        sViewsWithIds.put(R.id.tracker_logo, 8);
        sViewsWithIds.put(R.id.text_tracker_name, 9);
        sViewsWithIds.put(R.id.button_unpair_tracker, 10);
        sViewsWithIds.put(R.id.layout_tracker_data, 11);
        sViewsWithIds.put(R.id.text_last_sync_date, 12);
        sViewsWithIds.put(R.id.button_help, 13);
        sViewsWithIds.put(R.id.layout_tracker_stats, 14);
        sViewsWithIds.put(R.id.hr_center_group, 15);
        sViewsWithIds.put(R.id.image_heart, 16);
        sViewsWithIds.put(R.id.text_hr_range, 17);
        sViewsWithIds.put(R.id.text_hr_label, 18);
        sViewsWithIds.put(R.id.steps_center_group, 19);
        sViewsWithIds.put(R.id.image_steps, 20);
        sViewsWithIds.put(R.id.text_avg_steps, 21);
        sViewsWithIds.put(R.id.text_steps_label, 22);
        sViewsWithIds.put(R.id.pager_tracker_charts, 23);
        sViewsWithIds.put(R.id.text_chart_label, 24);
        sViewsWithIds.put(R.id.button_details, 25);
        sViewsWithIds.put(R.id.tabs_health_tracker, 26);
        sViewsWithIds.put(R.id.button_back, 27);
        sViewsWithIds.put(R.id.button_next, 28);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentHealthTrackerBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 29 is the highest slot, 28, plus one for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    private FragmentHealthTrackerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must line up with the base constructor's parameters. For example, bindings[27]
        // (button_back) comes first because buttonBack is its first view parameter.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[27]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageButton) bindings[28]
            , (android.widget.Button) bindings[10]
            , (android.widget.ScrollView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[14]
            , (androidx.viewpager2.widget.ViewPager2) bindings[23]
            , (android.widget.LinearLayout) bindings[19]
            , (com.google.android.material.tabs.TabLayout) bindings[26]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 and requests a rebind, so hasPendingBindings is true until the first
        // executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Overwrites the all-ones starting value with 0x2.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from invalidateAll until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the binding id of showProgress
        if (BR.showProgress == variableId) {
            // A non-Boolean value throws ClassCastException, while null passes.
            setShowProgress((Boolean) variable);
        }
        else {
            // Returning false tells the caller this layout has no variable with that id.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setShowProgress(@Nullable Boolean ShowProgress) {
        // Only stores the value for getShowProgress; the views keep whatever state app code gave
        // them.
        this.mShowProgress = ShowProgress;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With no expressions to evaluate, clearing the flags is the whole pass.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
