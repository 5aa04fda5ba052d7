/*
 * Declares the typed view holder for the activity_login_fitbit layout. It exposes the layout's
 * WebView and a nullable showProgress flag. Its static inflate and bind overloads create an
 * instance through ViewDataBinding, using the layout id R.layout.activity_login_fitbit. Subclasses
 * supply setShowProgress, which decides whether and how the flag reaches the views.
 */
package com.dalvirel.demosot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.R;

public abstract class ActivityLoginFitbitBinding extends ViewDataBinding {
  @NonNull
  public final WebView webview;

  @Bindable
  protected Boolean mShowProgress;

  protected ActivityLoginFitbitBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webview = webview;
  }

  /**
   * Implementations store the flag, and the subclass decides whether a view update follows.
   */
  public abstract void setShowProgress(@Nullable Boolean showProgress);

  @Nullable
  public Boolean getShowProgress() {
    return mShowProgress;
  }

  @NonNull
  public static ActivityLoginFitbitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component, so callers that never set one still get a
    // binding.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginFitbitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_login_fitbit, adds it to root only when
    // attachToRoot is true, and returns the binding for the inflated tree.
    return ViewDataBinding.<ActivityLoginFitbitBinding>inflateInternal(inflater, R.layout.activity_login_fitbit, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLoginFitbitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginFitbitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the tree comes back detached, so the caller must
    // add getRoot() to a hierarchy itself.
    return ViewDataBinding.<ActivityLoginFitbitBinding>inflateInternal(inflater, R.layout.activity_login_fitbit, null, false, component);
  }

  public static ActivityLoginFitbitBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLoginFitbitBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if view was inflated from activity_login_fitbit; the base bind uses that
    // layout id to choose the binding class.
    return (ActivityLoginFitbitBinding)bind(component, view, R.layout.activity_login_fitbit);
  }
}
