/*
 * Typed handle for the login_list_accounts layout. It gives public final access to the included
 * button bar binding, the accounts RecyclerView, the choose-account TextView and two views typed
 * only as View. Its inflate overloads call inflateInternal with this layout ID, and bind casts
 * whatever binding the mapper returns for that ID.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.itvfusion.R;

public abstract class LoginListAccountsBinding extends ViewDataBinding {
  public final SwitchUserButtonsBinding includeButtons;

  public final RecyclerView listAccounts;

  public final View loginDeviceId;

  public final View loginItvLogo;

  public final TextView tvChooseAcc;

  /**
   * Stores the views unchanged; the caller resolves them and supplies the local field count.
   */
  protected LoginListAccountsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SwitchUserButtonsBinding includeButtons, RecyclerView listAccounts, View loginDeviceId,
      View loginItvLogo, TextView tvChooseAcc) {
    super(_bindingComponent, _root, _localFieldCount);
    this.includeButtons = includeButtons;
    this.listAccounts = listAccounts;
    this.loginDeviceId = loginDeviceId;
    this.loginItvLogo = loginItvLogo;
    this.tvChooseAcc = tvChooseAcc;
  }

  @NonNull
  public static LoginListAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LoginListAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root may be null; with attachToRoot false it only supplies layout params, and the caller
    // attaches the view.
    return ViewDataBinding.<LoginListAccountsBinding>inflateInternal(inflater, R.layout.login_list_accounts, root, attachToRoot, component);
  }

  @NonNull
  public static LoginListAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LoginListAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<LoginListAccountsBinding>inflateInternal(inflater, R.layout.login_list_accounts, null, false, component);
  }

  /**
   * Needs a view tagged "layout/login_list_accounts_0"; any other tag throws
   * IllegalArgumentException from the mapper, and a missing tag throws RuntimeException.
   */
  public static LoginListAccountsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LoginListAccountsBinding bind(@NonNull View view, @Nullable Object component) {
    return (LoginListAccountsBinding)bind(component, view, R.layout.login_list_accounts);
  }
}
