/*
 * Turns an inflated layout view into its typed binding class for four layouts. A layout resource
 * ID is first mapped through INTERNAL_LAYOUT_ID_LOOKUP to a local number from 1 to 4. The root
 * view's tag must then equal "layout/<name>_0" before the matching binding is built. getLayoutId
 * runs the reverse mapping from tag to resource ID, convertBrIdToString names binding field IDs,
 * and collectDependencies adds the library's base adapter mapper so its layouts are resolved too.
 */
package com.vallenex.android.itvfusion;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.vallenex.android.itvfusion.databinding.FragmentChooseAvatarBindingImpl;
import com.vallenex.android.itvfusion.databinding.FragmentUsernameBindingImpl;
import com.vallenex.android.itvfusion.databinding.LoginListAccountsBindingImpl;
import com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class  DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTCHOOSEAVATAR = 1;

  private static final int LAYOUT_FRAGMENTUSERNAME = 2;

  private static final int LAYOUT_LOGINLISTACCOUNTS = 3;

  private static final int LAYOUT_SWITCHUSERBUTTONS = 4;

  /**
   * SparseIntArray.get returns 0 for an absent key, which is why the local numbers start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_choose_avatar, LAYOUT_FRAGMENTCHOOSEAVATAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_username, LAYOUT_FRAGMENTUSERNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.login_list_accounts, LAYOUT_LOGINLISTACCOUNTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.switch_user_buttons, LAYOUT_SWITCHUSERBUTTONS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero means the layout is not one of the four handled here, so the method falls through to
    // return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCHOOSEAVATAR: {
          // For example, fragment_choose_avatar maps to 1, and a root tagged
          // "layout/fragment_choose_avatar_0" yields FragmentChooseAvatarBindingImpl; any other
          // non-null tag throws IllegalArgumentException.
          if ("layout/fragment_choose_avatar_0".equals(tag)) {
            return new FragmentChooseAvatarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_choose_avatar is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERNAME: {
          if ("layout/fragment_username_0".equals(tag)) {
            return new FragmentUsernameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_username is invalid. Received: " + tag);
        }
        case  LAYOUT_LOGINLISTACCOUNTS: {
          if ("layout/login_list_accounts_0".equals(tag)) {
            return new LoginListAccountsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_list_accounts is invalid. Received: " + tag);
        }
        case  LAYOUT_SWITCHUSERBUTTONS: {
          if ("layout/switch_user_buttons_0".equals(tag)) {
            return new SwitchUserButtonsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for switch_user_buttons is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * The multi-root variant returns null at once for a null or empty array. Otherwise it checks
   * only the first view's tag and then returns null for every layout, the four mapped ones
   * included.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Keeping each table in a nested class means Java class initialisation builds it only on first
   * use.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/fragment_choose_avatar_0", R.layout.fragment_choose_avatar);
      sKeys.put("layout/fragment_username_0", R.layout.fragment_username);
      sKeys.put("layout/login_list_accounts_0", R.layout.login_list_accounts);
      sKeys.put("layout/switch_user_buttons_0", R.layout.switch_user_buttons);
    }
  }
}
