/*
 * Typed handle for the fragment_choose_avatar layout, exposing its avatar GridView and the
 * included button bar's binding as public final fields. The static inflate and bind methods pass
 * this layout ID to ViewDataBinding's inflateInternal or bind. The overloads without a component
 * argument use DataBindingUtil's default component.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.vallenex.android.itvfusion.R;

public abstract class FragmentChooseAvatarBinding extends ViewDataBinding {
  public final GridView gvAvatars;

  public final SwitchUserButtonsBinding includeButtons;

  protected FragmentChooseAvatarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      GridView gvAvatars, SwitchUserButtonsBinding includeButtons) {
    super(_bindingComponent, _root, _localFieldCount);
    this.gvAvatars = gvAvatars;
    this.includeButtons = includeButtons;
  }

  @NonNull
  public static FragmentChooseAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentChooseAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentChooseAvatarBinding>inflateInternal(inflater, R.layout.fragment_choose_avatar, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and attachToRoot false, so the caller must attach the returned root
   * itself.
   */
  @NonNull
  public static FragmentChooseAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentChooseAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentChooseAvatarBinding>inflateInternal(inflater, R.layout.fragment_choose_avatar, null, false, component);
  }

  public static FragmentChooseAvatarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentChooseAvatarBinding bind(@NonNull View view, @Nullable Object component) {
    // The view's tag must be "layout/fragment_choose_avatar_0". The mapper throws
    // IllegalArgumentException for another tag on this layout ID and RuntimeException for a null
    // tag, so the cast only ever sees the right class.
    return (FragmentChooseAvatarBinding)bind(component, view, R.layout.fragment_choose_avatar);
  }
}
