/*
 * Declares the view holder for the dialog_information_popup layout. It exposes the close and image
 * ImageViews and a nullable imageUrl string. Static inflate overloads create the layout through
 * ViewDataBinding.inflateInternal, and bind wraps an already inflated view; the overloads without
 * a component use DataBindingUtil's default. Subclasses decide what setImageUrl does with the URL.
 */
package com.dalvirel.demosot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalvirel.demosot.R;

public abstract class DialogInformationPopupBinding extends ViewDataBinding {
  @NonNull
  public final ImageView popupClose;

  @NonNull
  public final ImageView popupImage;

  @Bindable
  protected String mImageUrl;

  protected DialogInformationPopupBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView popupClose, ImageView popupImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.popupClose = popupClose;
    this.popupImage = popupImage;
  }

  public abstract void setImageUrl(@Nullable String imageUrl);

  @Nullable
  public String getImageUrl() {
    return mImageUrl;
  }

  @NonNull
  public static DialogInformationPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component, then defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInformationPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters for the inflated tree and receives it as a child only when
    // attachToRoot is true.
    return ViewDataBinding.<DialogInformationPopupBinding>inflateInternal(inflater, R.layout.dialog_information_popup, root, attachToRoot, component);
  }

  @NonNull
  public static DialogInformationPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInformationPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and no attach, the caller must add getRoot() to a window or dialog
    // itself.
    return ViewDataBinding.<DialogInformationPopupBinding>inflateInternal(inflater, R.layout.dialog_information_popup, null, false, component);
  }

  public static DialogInformationPopupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogInformationPopupBinding bind(@NonNull View view,
      @Nullable Object component) {
    // view must come from dialog_information_popup, or the cast to this type fails.
    return (DialogInformationPopupBinding)bind(component, view, R.layout.dialog_information_popup);
  }
}
