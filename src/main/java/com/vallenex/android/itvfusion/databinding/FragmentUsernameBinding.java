/*
 * Gives typed access to the views of the username screen: the name field and its layout, an avatar
 * inside its container, a title, and the nested binding of the included buttons. A concrete
 * subclass passes all of them to the protected constructor. The constructor hands the binding
 * component, the root and the local field count to ViewDataBinding and keeps each view in a final
 * field, so the references never change after construction.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Typed access to the fragment_username views: the profile name field, the avatar shown while a
 * profile is created, the title and the included switch-user buttons binding.
 */
public abstract class FragmentUsernameBinding extends ViewDataBinding {
  @NonNull
  public final ImageView avatar;
  @NonNull
  public final TextInputEditText etUsername;
  /**
   * This is a binding in its own right, so the buttons' views are reached through it, not
   * directly.
   */
  @NonNull
  public final SwitchUserButtonsBinding includeButtons;
  /**
   * This is the container that holds the avatar.
   */
  @NonNull
  public final LinearLayoutCompat llAvatar;
  @NonNull
  public final TextInputLayout tilUsername;
  @NonNull
  public final TextView tvTitle;

  /**
   * The views arrive already found, and each one is stored once.
   */
  protected FragmentUsernameBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView avatar, TextInputEditText etUsername, SwitchUserButtonsBinding includeButtons,
      LinearLayoutCompat llAvatar, TextInputLayout tilUsername, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.etUsername = etUsername;
    this.includeButtons = includeButtons;
    this.llAvatar = llAvatar;
    this.tilUsername = tilUsername;
    this.tvTitle = tvTitle;
  }
}
