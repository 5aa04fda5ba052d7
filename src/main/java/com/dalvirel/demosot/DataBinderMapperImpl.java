/*
 * Resolves view-binding objects for four layouts. getDataBinder maps a layout resource id to a
 * local constant from 1 to 4, checks the root view's tag string, and only then builds the matching
 * binding. getLayoutId does the reverse lookup from tag string to resource id, and
 * convertBrIdToString maps property ids to their names. collectDependencies adds the base adapters
 * mapper alongside this one.
 */
package com.dalvirel.demosot;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.databinding.ActivityLoginFitbitBindingImpl;
import com.dalvirel.demosot.databinding.DialogInformationPopupBindingImpl;
import com.dalvirel.demosot.databinding.FragmentHealthTrackerBindingImpl;
import com.dalvirel.demosot.databinding.FragmentTreatmentContainerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * means the layout is not handled here.
   */
  private static final int LAYOUT_ACTIVITYLOGINFITBIT = 1;

  private static final int LAYOUT_DIALOGINFORMATIONPOPUP = 2;

  private static final int LAYOUT_FRAGMENTHEALTHTRACKER = 3;

  private static final int LAYOUT_FRAGMENTTREATMENTCONTAINER = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login_fitbit, LAYOUT_ACTIVITYLOGINFITBIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_information_popup, LAYOUT_DIALOGINFORMATIONPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_health_tracker, LAYOUT_FRAGMENTHEALTHTRACKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_treatment_container, LAYOUT_FRAGMENTTREATMENTCONTAINER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: an id from another module is not in the table, gives 0, and falls through to return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout without a tag throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYLOGINFITBIT: {
          // The tag must match exactly. A different tag on a known layout throws
          // IllegalArgumentException rather than returning null.
          if ("layout/activity_login_fitbit_0".equals(tag)) {
            return new ActivityLoginFitbitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_fitbit is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGINFORMATIONPOPUP: {
          if ("layout/dialog_information_popup_0".equals(tag)) {
            return new DialogInformationPopupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_information_popup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHEALTHTRACKER: {
          if ("layout/fragment_health_tracker_0".equals(tag)) {
            return new FragmentHealthTrackerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_health_tracker is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTREATMENTCONTAINER: {
          if ("layout/fragment_treatment_container_0".equals(tag)) {
            return new FragmentTreatmentContainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_treatment_container is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty views array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case matches for the four layouts, so after the tag check a known id still returns
      // null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value used for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/dialog_information_popup_0" gives R.layout.dialog_information_popup; any
    // other string gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 2 return their names; any other id returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper is the only dependency listed.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      // Id 0, "_all", is listed together with the two named properties.
      sKeys.put(0, "_all");
      sKeys.put(1, "imageUrl");
      sKeys.put(2, "showProgress");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      // Keys are the same tag strings that getDataBinder checks, so the two lookups stay
      // consistent.
      sKeys.put("layout/activity_login_fitbit_0", R.layout.activity_login_fitbit);
      sKeys.put("layout/dialog_information_popup_0", R.layout.dialog_information_popup);
      sKeys.put("layout/fragment_health_tracker_0", R.layout.fragment_health_tracker);
      sKeys.put("layout/fragment_treatment_container_0", R.layout.fragment_treatment_container);
    }
  }
}
