/*
 * Declares the view holder for the fragment_health_tracker layout. It has 28 final view fields,
 * covering the disclaimer, the connect and disconnect tracker panels, the heart and steps
 * summaries, the chart pager with its tabs, and the back and next buttons, plus a nullable
 * showProgress flag. The constructor takes the views in the alphabetical order of the fields and
 * stores each one, so a subclass must pass its array slots in that same order. Static inflate and
 * bind overloads tie an instance to R.layout.fragment_health_tracker through ViewDataBinding, with
 * or without an explicit component.
 */
package com.dalvirel.demosot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.dalvirel.demosot.R;

public abstract class FragmentHealthTrackerBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton buttonBack;

  /**
   * Typed as LinearLayout, so only View-level methods and listeners apply to it.
   */
  @NonNull
  public final LinearLayout buttonDetails;

  /**
   * Typed as ImageView; any click handling has to be set on it as a View listener.
   */
  @NonNull
  public final ImageView buttonHelp;

  @NonNull
  public final ImageButton buttonNext;

  @NonNull
  public final Button buttonUnpairTracker;

  @NonNull
  public final ScrollView disclaimerScroll;

  @NonNull
  public final ImageView helpConnectButton;

  @NonNull
  public final LinearLayout hrCenterGroup;

  @NonNull
  public final ImageView imageHeart;

  @NonNull
  public final ImageView imageSteps;

  @NonNull
  public final LinearLayout layoutConnectTracker;

  @NonNull
  public final ConstraintLayout layoutDisconnectTracker;

  @NonNull
  public final ConstraintLayout layoutTrackerData;

  @NonNull
  public final LinearLayout layoutTrackerStats;

  /**
   * A ViewPager2 shows no pages until app code gives it an adapter; this class sets none.
   */
  @NonNull
  public final ViewPager2 pagerTrackerCharts;

  @NonNull
  public final LinearLayout stepsCenterGroup;

  /**
   * Nothing here connects this TabLayout to pagerTrackerCharts, so app code links them.
   */
  @NonNull
  public final TabLayout tabsHealthTracker;

  @NonNull
  public final TextView textAvgSteps;

  @NonNull
  public final TextView textChartLabel;

  @NonNull
  public final TextView textDisclaimer;

  @NonNull
  public final TextView textHrLabel;

  @NonNull
  public final TextView textHrRange;

  @NonNull
  public final TextView textLastSyncDate;

  @NonNull
  public final TextView textStepsLabel;

  @NonNull
  public final TextView textTerms;

  @NonNull
  public final TextView textTrackerName;

  @NonNull
  public final TextView trackerHeader;

  @NonNull
  public final ImageView trackerLogo;

  @Bindable
  protected Boolean mShowProgress;

  protected FragmentHealthTrackerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageButton buttonBack, LinearLayout buttonDetails, ImageView buttonHelp,
      ImageButton buttonNext, Button buttonUnpairTracker, ScrollView disclaimerScroll,
      ImageView helpConnectButton, LinearLayout hrCenterGroup, ImageView imageHeart,
      ImageView imageSteps, LinearLayout layoutConnectTracker,
      ConstraintLayout layoutDisconnectTracker, ConstraintLayout layoutTrackerData,
      LinearLayout layoutTrackerStats, ViewPager2 pagerTrackerCharts, LinearLayout stepsCenterGroup,
      TabLayout tabsHealthTracker, TextView textAvgSteps, TextView textChartLabel,
      TextView textDisclaimer, TextView textHrLabel, TextView textHrRange, TextView textLastSyncDate,
      TextView textStepsLabel, TextView textTerms, TextView textTrackerName, TextView trackerHeader,
      ImageView trackerLogo) {
    // _localFieldCount is the number of observable fields the binding tracks; the subclass passes
    // 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonBack = buttonBack;
    this.buttonDetails = buttonDetails;
    this.buttonHelp = buttonHelp;
    this.buttonNext = buttonNext;
    this.buttonUnpairTracker = buttonUnpairTracker;
    this.disclaimerScroll = disclaimerScroll;
    this.helpConnectButton = helpConnectButton;
    this.hrCenterGroup = hrCenterGroup;
    this.imageHeart = imageHeart;
    this.imageSteps = imageSteps;
    this.layoutConnectTracker = layoutConnectTracker;
    this.layoutDisconnectTracker = layoutDisconnectTracker;
    this.layoutTrackerData = layoutTrackerData;
    this.layoutTrackerStats = layoutTrackerStats;
    this.pagerTrackerCharts = pagerTrackerCharts;
    this.stepsCenterGroup = stepsCenterGroup;
    this.tabsHealthTracker = tabsHealthTracker;
    this.textAvgSteps = textAvgSteps;
    this.textChartLabel = textChartLabel;
    this.textDisclaimer = textDisclaimer;
    this.textHrLabel = textHrLabel;
    this.textHrRange = textHrRange;
    this.textLastSyncDate = textLastSyncDate;
    this.textStepsLabel = textStepsLabel;
    this.textTerms = textTerms;
    this.textTrackerName = textTrackerName;
    this.trackerHeader = trackerHeader;
    this.trackerLogo = trackerLogo;
  }

  /**
   * Implementations store the flag, and any effect on the views belongs to the subclass.
   */
  public abstract void setShowProgress(@Nullable Boolean showProgress);

  @Nullable
  public Boolean getShowProgress() {
    return mShowProgress;
  }

  @NonNull
  public static FragmentHealthTrackerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component and defers to the overload below.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHealthTrackerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters and receives the inflated tree only when attachToRoot is
    // true.
    return ViewDataBinding.<FragmentHealthTrackerBinding>inflateInternal(inflater, R.layout.fragment_health_tracker, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHealthTrackerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHealthTrackerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attach, so getRoot() must be added to a container by the
    // caller.
    return ViewDataBinding.<FragmentHealthTrackerBinding>inflateInternal(inflater, R.layout.fragment_health_tracker, null, false, component);
  }

  public static FragmentHealthTrackerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentHealthTrackerBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id lets the base bind pick this class; a view from another layout makes the cast
    // fail.
    return (FragmentHealthTrackerBinding)bind(component, view, R.layout.fragment_health_tracker);
  }
}
