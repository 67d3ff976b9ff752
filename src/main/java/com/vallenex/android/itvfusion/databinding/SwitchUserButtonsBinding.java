/*
 * Abstract base binding for the switch_user_buttons layout. It exposes nine views as final public
 * fields, each set once by the constructor from views the generated subclass has mapped. The
 * static inflate and bind factories pass that layout's resource id to ViewDataBinding, which
 * chooses and builds the concrete binding. The overloads without a component fall back to
 * DataBindingUtil's default component.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class SwitchUserButtonsBinding extends ViewDataBinding {
  @NonNull
  public final Button button2;
  @NonNull
  public final ImageView icon;
  @NonNull
  public final ImageView icon2;
  @NonNull
  public final LinearLayoutCompat llButton1;
  @NonNull
  public final LinearLayoutCompat llButton3;
  @NonNull
  public final LinearLayoutCompat switchUserButtonManageProfile;
  @NonNull
  public final ImageView switchUserButtonManageProfileIcon;
  @NonNull
  public final TextView switchUserButtonManageProfileText;
  @NonNull
  public final TextView tvButton1;
  /**
   * The subclass passes views taken from its mapped array; _localFieldCount sizes the base class's
   * observer slots, and the implementation shown passes 0.
   */
  protected SwitchUserButtonsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button2, ImageView icon, ImageView icon2, LinearLayoutCompat llButton1,
      LinearLayoutCompat llButton3, LinearLayoutCompat switchUserButtonManageProfile,
      ImageView switchUserButtonManageProfileIcon, TextView switchUserButtonManageProfileText,
      TextView tvButton1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button2 = button2;
    this.icon = icon;
    this.icon2 = icon2;
    this.llButton1 = llButton1;
    this.llButton3 = llButton3;
    this.switchUserButtonManageProfile = switchUserButtonManageProfile;
    this.switchUserButtonManageProfileIcon = switchUserButtonManageProfileIcon;
    this.switchUserButtonManageProfileText = switchUserButtonManageProfileText;
    this.tvButton1 = tvButton1;
  }
  

  @NonNull
  public static SwitchUserButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // getDefaultComponent returns the component set for the whole app, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SwitchUserButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates switch_user_buttons under root, attaching it only when attachToRoot
    // is true, and returns the binding created for it.
    return ViewDataBinding.<SwitchUserButtonsBinding>inflateInternal(inflater, com.vallenex.android.itvfusion.R.layout.switch_user_buttons, root, attachToRoot, component);
  }

  @NonNull
  public static SwitchUserButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is not attached, and LayoutInflater ignores its XML layout
    // params.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SwitchUserButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SwitchUserButtonsBinding>inflateInternal(inflater, com.vallenex.android.itvfusion.R.layout.switch_user_buttons, null, false, component);
  }

  public static SwitchUserButtonsBinding bind(@NonNull View view) {
    // For a view already inflated from switch_user_buttons; nothing is inflated here.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SwitchUserButtonsBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the binding mapper which binding class to build for the existing view.
    return (SwitchUserButtonsBinding)bind(component, view, com.vallenex.android.itvfusion.R.layout.switch_user_buttons);
  }
}
