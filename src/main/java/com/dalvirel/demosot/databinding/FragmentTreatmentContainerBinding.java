/*
 * Declares the view holder for the fragment_treatment_container layout. Its only exposed view is
 * the FrameLayout treatmentContainer, and it has no bindable variables. The static inflate
 * overloads create that layout through ViewDataBinding.inflateInternal, and the bind overloads
 * wrap an existing view of it. Overloads without a component use DataBindingUtil's default.
 */
package com.dalvirel.demosot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.R;

public abstract class FragmentTreatmentContainerBinding extends ViewDataBinding {
  /**
   * FragmentTreatmentContainerBindingImpl fills this from slot 0, the layout root, so it is the
   * same view as getRoot().
   */
  @NonNull
  public final FrameLayout treatmentContainer;

  protected FragmentTreatmentContainerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout treatmentContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.treatmentContainer = treatmentContainer;
  }

  @NonNull
  public static FragmentTreatmentContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTreatmentContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters for the inflated FrameLayout and receives it only when
    // attachToRoot is true.
    return ViewDataBinding.<FragmentTreatmentContainerBinding>inflateInternal(inflater, R.layout.fragment_treatment_container, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTreatmentContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTreatmentContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Detached inflate, so the caller must add getRoot() to a parent.
    return ViewDataBinding.<FragmentTreatmentContainerBinding>inflateInternal(inflater, R.layout.fragment_treatment_container, null, false, component);
  }

  public static FragmentTreatmentContainerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTreatmentContainerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id lets the base bind pick this class; a view from another layout makes the cast
    // fail.
    return (FragmentTreatmentContainerBinding)bind(component, view, R.layout.fragment_treatment_container);
  }
}
