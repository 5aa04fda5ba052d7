/*
 * Binds the activity_login_fitbit layout so that the showProgress flag sets the visibility of the
 * LinearLayout in slot 1. The constructor maps the views into an array, then invalidateAll marks
 * everything dirty and requests a rebind; setShowProgress sets its own dirty bit and also requests
 * a rebind. executeBindings later reads and clears mDirtyFlags under the object's lock. If bit 0x1
 * (showProgress changed) or 0x2 (invalidate all) is set, it applies VISIBLE or GONE. Holding the
 * lock for both the read and the clear keeps a bit set from another thread from being lost in
 * between.
 */
package com.dalvirel.demosot.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.BR;
import com.dalvirel.demosot.R;

public class ActivityLoginFitbitBindingImpl extends ActivityLoginFitbitBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Puts the WebView in slot 2 of the bindings array; slots 0 and 1 are filled for the root
        // ConstraintLayout and the LinearLayout.
        sViewsWithIds.put(R.id.webview, 2);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public ActivityLoginFitbitBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size is 3: root, LinearLayout and WebView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityLoginFitbitBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Starts with bit 0x2 set, so the first executeBindings applies an initial visibility even
        // if setShowProgress is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning rather than OR-ing replaces the all-ones starting value with just 0x2,
            // which still passes the 0x3 test in executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from invalidateAll or setShowProgress until executeBindings zeroes the
            // flags.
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
            // A non-Boolean value throws ClassCastException here, while null is accepted.
            setShowProgress((Boolean) variable);
        }
        else {
            // Unknown ids return false, so the caller can tell this layout has no such variable.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setShowProgress(@Nullable Boolean ShowProgress) {
        this.mShowProgress = ShowProgress;
        synchronized(this) {
            // Bit 0x1 marks only showProgress as changed, leaving any pending 0x2 in place.
            mDirtyFlags |= 0x1L;
        }
        // Informs callbacks registered for BR.showProgress before the rebind runs.
        notifyPropertyChanged(BR.showProgress);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and then zeroing under the lock means a racing setShowProgress either lands
            // in this pass or leaves its bit for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean showProgress = mShowProgress;
        int showProgressViewGONE = 0;

        if ((dirtyFlags & 0x3L) != 0) {



                    boolean showProgress1 = false;
                    // read safeUnbox(showProgress)
                    showProgress1 = androidx.databinding.ViewDataBinding.safeUnbox(showProgress);
                if((dirtyFlags & 0x3L) != 0) {
                    if(showProgress1) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }


                    // read safeUnbox(showProgress) ? View.VISIBLE : View.GONE
                    showProgressViewGONE = (showProgress1) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Only the slot-1 container changes; the WebView keeps the visibility the layout gave
            // it.
            this.mboundView1.setVisibility(showProgressViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
