/*
 * Binds the dialog_information_popup layout, whose views are read by no expression. The root
 * RelativeLayout, the image in slot 1 and the close button in slot 2 are looked up once.
 * setVariable routes BR.imageUrl to setImageUrl, which only stores the string. executeBindings
 * just clears the dirty flags, so the views change only when app code sets them directly.
 */
package com.dalvirel.demosot.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.BR;
import com.dalvirel.demosot.R;

public class DialogInformationPopupBindingImpl extends DialogInformationPopupBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.popup_image, 1);
        // The slots are 0 for the root, 1 for popup_image and 2 for popup_close. The constructor
        // passes slot 2 before slot 1 because the base constructor takes popupClose first.
        sViewsWithIds.put(R.id.popup_close, 2);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public DialogInformationPopupBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Size 3, which is the highest slot, 2, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private DialogInformationPopupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty, so hasPendingBindings reports true until the first
        // executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the binding id of imageUrl
        if (BR.imageUrl == variableId) {
            // A non-String value throws ClassCastException here.
            setImageUrl((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setImageUrl(@Nullable String ImageUrl) {
        // Stores the value for getImageUrl; no view is touched by this call.
        this.mImageUrl = ImageUrl;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound, so the pass only resets the flags, after which hasPendingBindings
            // returns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
