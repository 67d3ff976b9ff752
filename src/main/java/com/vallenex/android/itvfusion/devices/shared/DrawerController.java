/*
 * Builds and runs the app's side navigation drawer. The constructor inflates a base menu, adds one
 * checkable item for each configured NavItem, and shows or hides the fixed items according to
 * session data. A user selection arrives in onNavigationItemSelected, which either hands off to
 * SharedMain or builds a fragment; it saves the outgoing fragment's state by tag, restores any
 * stored state for the new tag, and presents the fragment. The programmatic select helpers check a
 * MenuItem and send it through that same handler. Connectivity changes enable or disable items
 * using the offline id list, which initMenu extends.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SettingsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as the NavigationView's selection listener in the constructor, so taps and the select
 * helpers below share one code path.
 */
public class DrawerController implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "DrawerController";

    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    /**
     * Concatenation of the nav item ids captured when the menu was built; isNavigationMenuChanged
     * compares new configurations against it.
     */
    private String menuToken;
    private final Menu menu;
    private final SharedMain sharedMain;
    private final ManagerHolder holder;
    private final List<NavItem> mNavItems;
    /**
     * Fragment states keyed by fragment tag, which is the string form of the menu item id;
     * restoreState removes an entry when it reads it, so each saved state is applied at most once.
     */
    private final ArrayMap<String, Fragment.SavedState> rootViewsStates = new ArrayMap<>();
    private MenuItem remoteControllerItem;
    private MenuItem parentalMenuItem;
    /**
     * Mirrors the last connectivity value given to onConnectionChanged; while false, clicking the
     * avatar does nothing.
     */
    private boolean switchUserEnabled = true;
    private final View headerView;
    /**
     * Ids that stay enabled while offline; the list is mutable because initMenu appends the hashed
     * id of each configured downloads item.
     */
    private final List<Integer> OFFLINE_ACTIVE_MENU_ITEM_IDS = new ArrayList<>(Arrays.asList(
            R.id.drawer_menu_parental, R.id.drawer_menu_settings, R.id.drawer_menu_debug_settings, R.id.drawer_menu_downloads));
    private Context context;


    /**
     * Order matters here: the menu must be cleared and inflated before initMenu looks up fixed
     * items by id, and holder must exist before initHeader and initMenu read it. The connectivity
     * update runs last so it also covers the dynamically added items.
     */
    DrawerController(DrawerLayout drawerLayout, final SharedMain sharedMain) {
        this.drawerLayout = drawerLayout;
        navigationView = drawerLayout.findViewById(R.id.drawer_navigation_view);
        navigationView.getMenu().clear(); //remove any previous configured items
        MenuInflater menuInflater = sharedMain.getMenuInflater();
        menuInflater.inflate(R.menu.drawer_menu, navigationView.getMenu());
        navigationView.setNavigationItemSelectedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing the tint list keeps the colours that each TextDrawable takes from
            // drawer_color_selector, instead of a tint overriding them.
            navigationView.setItemIconTintList(null);
        }
        headerView = navigationView.findViewById(R.id.drawer_header_layout);
        this.sharedMain = sharedMain;
        ItvSession currentSession = ItvSession.getInstance();
        // Gives this class the config, parental, epg and recordings managers and the session data
        // that every later step reads.
        holder = new ManagerHolder(currentSession, currentSession.getSavedLoginData());
        menu = navigationView.getMenu();

        mNavItems = holder.configManager.getNavigation();

        context = drawerLayout.getContext();
        initHeader(currentSession);
        initMenu(currentSession);
        onConnectionChanged(SharedUtils.isConnectedOrConnectingToInternet(context));
    }

    private void initHeader(ItvSession currentSession) {
        ImageView user_iv = headerView.findViewById(R.id.drawer_header_user_iv);
        ImageView logo_iv = headerView.findViewById(R.id.drawer_header_logo_iv);
        // A named user switches users; an anonymous user gets the login fragment and the drawer
        // closes. Both cases need switchUserEnabled.
        user_iv.setOnClickListener(v -> {
            if (switchUserEnabled && !holder.sessionData.isAnonymousLogin()) {
                sharedMain.switchUsers();
            } else if (switchUserEnabled) {
                sharedMain.showAnonymousLoginFragment(R.id.main_fragment_holder);
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        UserAccountObject account = currentSession.getUsers().getCurrentAccount(holder.sessionData.getAccountId());
        String urlUserAvatar;
        int imgId;
        // The account's avatar URL is the key into LoginUtils.AVATARS; a missing account, a null
        // or unknown URL, or an anonymous login falls back to the default avatar.
        if (account != null && (urlUserAvatar = account.getUrlUserAvatar()) != null && LoginUtils.AVATARS.containsKey(urlUserAvatar) && !holder.sessionData.isAnonymousLogin()) {
            imgId = LoginUtils.AVATARS.get(urlUserAvatar);
        } else imgId = R.drawable.log_in_avatar_00;
        user_iv.setImageResource(imgId);
        logo_iv.setImageResource(R.drawable.logo_itvfusion);
    }

    private void initMenu(ItvSession currentSession) {
        MenuItem downloads = null;
        for (int i = 0; i < mNavItems.size(); i++) {
            NavItem item = mNavItems.get(i);
            // The MenuItem id is the hashCode of the NavItem id string; findItem calls and the
            // default branch of the selection handler recompute the same hash to map back. The
            // order value is the list index, so the configured order is kept.
            MenuItem nav_item = menu.add(R.id.drawer_menu_group_primary_actions, item.id.hashCode(), i, item.getTitle());
            nav_item.setCheckable(true);
            nav_item.setIcon(new TextDrawable(context, String.valueOf(item.svgId), AppCompatResources.getColorStateList(context, R.color.drawer_color_selector)));
            // Configured downloads items stay usable offline; if several exist, the last one
            // becomes the item whose visibility is set below.
            if (item.contentType == Stripe.ContentType.DOWNLOADS) {
                OFFLINE_ACTIVE_MENU_ITEM_IDS.add(item.id.hashCode());
                downloads = nav_item;
            }
        }

        // With no configured downloads item, a fixed one is appended after all nav items (order =
        // mNavItems.size()).
        if (downloads == null) {
            downloads = menu.add(R.id.drawer_menu_group_primary_actions, R.id.drawer_menu_downloads, mNavItems.size(), R.string.dl_downloads);
            setIcon(downloads, R.string.downloads_icon);
            downloads.setCheckable(true);
        }

        boolean multiscreen = holder.sessionData.hasMultiScreen();
        remoteControllerItem = menu.findItem(R.id.drawer_menu_remote_controller);
        setIcon(remoteControllerItem, R.string.remote_controller_icon);
        // Shown only when multiscreen, the soft remote and a remote-controlled companion are all
        // present; companionDeviceUpdated re-evaluates the same condition later.
        remoteControllerItem.setVisible(multiscreen && holder.sessionData.hasSoftRemote() && sharedMain.hasRemoteControlledCompanion());

        MenuItem switchCastMseItem = menu.findItem(R.id.drawer_menu_switch_mse_cast);
        initSwitchCastMse(switchCastMseItem);

        parentalMenuItem = menu.findItem(R.id.drawer_menu_parental);
        // Hidden when there is no unlock string, when parental control is disabled, or when the
        // login is anonymous; setParentalIconState then skips it because it is invisible.
        if (holder.sessionData.getParentalUnlockString() == null || holder.parental.isDisabled() || holder.sessionData.isAnonymousLogin()) {
            parentalMenuItem.setVisible(false);
        }
        setParentalIconState();

        MenuItem manageAccountItem = menu.findItem(R.id.drawer_menu_manage_account);
        setIcon(manageAccountItem, R.string.manage_account_icon);
        // Link-out items appear only when their URL string resource is non-empty.
        manageAccountItem.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_account)));

        MenuItem manageDevicesItem = menu.findItem(R.id.drawer_menu_manage_devices);
        setIcon(manageDevicesItem, R.string.manage_devices_icon);
        manageDevicesItem.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_devices_drawer)));

        MenuItem drawer_menu_settings = menu.findItem(R.id.drawer_menu_settings);
        //Settings item is removed when one of the tabs has a Settings "content type" or the login is anonymous
        setIcon(drawer_menu_settings, R.string.settings_icon);
        // Removal is triggered by any SETTINGS nav item, or on every pass when the login is
        // anonymous; the drawer_menu_settings reference is still used for the visibility call
        // further down.
        for (int i = 0; i < mNavItems.size(); i++) {
            NavItem item = mNavItems.get(i);
            if (item.contentType == Stripe.ContentType.SETTINGS || holder.sessionData.isAnonymousLogin()) {
                menu.removeItem(R.id.drawer_menu_settings);
            }
        }

        MenuItem manage_account_placeholder = menu.findItem(R.id.drawer_menu_manage_account_placeholder);
        setIcon(manage_account_placeholder, R.string.manage_account_placeholder_icon);
        manage_account_placeholder.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_account_placeholder)));

        // Applies to whichever downloads item exists, configured or fallback.
        downloads.setVisible(ItvSession.getInstance().isDownloadsEnabled());
        drawer_menu_settings.setVisible(SettingsFragment.isEnabled(currentSession));

        if (currentSession.getSessionData().isAnonymousLogin()) {
            // Order Menu.FIRST + 0x3FFFF works out to 1 + 262143 = 262144, which sorts this item
            // after items with smaller order values.
            final MenuItem signInAnonymousMenuItem = menu.add(0, R.id.drawer_menu_sign_in_anonymous, Menu.FIRST + 0x3FFFF, context.getString(R.string.anlogin_btn_sign_in));
            signInAnonymousMenuItem.setIcon(R.drawable.ic_power_on_sign_in_anonymous);
        }
        // Built last so the token matches the nav items actually added.
        menuToken = createMenuToken(mNavItems);
    }

    /**
     * Example: ids "home" and "tv" give "home#tv#"; an empty list gives "". The order of the items
     * changes the token.
     */
    private String createMenuToken(List<NavItem> items) {
        StringBuffer sb = new StringBuffer();
        for (NavItem item : items) {
            sb.append(item.id);
            sb.append("#");
        }
        return sb.toString();
    }

    /**
     * Renders the string resource as a text icon coloured by the drawer selector, like the nav
     * item icons.
     */
    private void setIcon(MenuItem item, int text) {
        item.setIcon(new TextDrawable(context, context.getString(text), AppCompatResources.getColorStateList(context, R.color.drawer_color_selector)));
    }

    /**
     * Updates the avatar-click gate as well as the enabled state of the items.
     */
    public void onConnectionChanged(boolean isConnected) {
        switchUserEnabled = isConnected;
        updateMenuItemsOnConnectionChange(isConnected);
    }

    /**
     * Offline, an item is enabled only if its id is in OFFLINE_ACTIVE_MENU_ITEM_IDS and every
     * other item is disabled; online, every item is enabled. Hidden items are updated too, because
     * the loop walks all items of the menu.
     */
    private void updateMenuItemsOnConnectionChange(boolean isConnected) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (!isConnected) {
                if (OFFLINE_ACTIVE_MENU_ITEM_IDS.contains(menuItem.getItemId())) {
                    menuItem.setEnabled(true);
                } else {
                    menuItem.setEnabled(false);
                }
            } else {
                menuItem.setEnabled(true);
            }
        }
    }

    /**
     * Shown only when both Cast and MSE are available; the icon and title name the other mode, for
     * example the MSE icon and "switch to MSE" title when Cast integration is active.
     */
    private void initSwitchCastMse(MenuItem switchCastMseItem) {
        boolean bothCastAndMse = holder.sessionData.hasBothCastAndMse();
        switchCastMseItem.setVisible(bothCastAndMse);
        setIcon(switchCastMseItem, holder.sessionData.hasCastIntegration() ? R.string.multiscreen_icon : R.string.chromecast_icon);
        switchCastMseItem.setTitle(holder.sessionData.hasCastIntegration() ? R.string.menu_switch_to_mse : R.string.menu_switch_to_cast);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // A non-null fragment at the end selects the present path; the -1 animation values are
        // passed through when no animation was chosen.
        SharedFragment fragment = null;
        CharSequence itemTitle = null;
        int animIn = -1;
        int animOut = -1;
        boolean shouldEnableDelegateAndWaitToEnterTab = false;

        switch (item.getItemId()) {
            case R.id.drawer_menu_sign_in_anonymous:
                sharedMain.showAnonymousLoginFragment(R.id.main_fragment_holder);
                break;

            case R.id.drawer_menu_remote_controller:
                // Tablets show the remote through the activity; phones present a remote fragment
                // that enters from and exits to the bottom.
                if (sharedMain.isTablet) {
                    ((MainActivity) sharedMain).showRemoteController();
                } else {
                    fragment = SharedFragment.newInstance(RemoteControlFragment.class, sharedMain.getCompanionDevice());
                    animIn = R.anim.fragment_enter_from_bottom;
                    animOut = R.anim.fragment_exit_to_bottom;
                }
                break;

            case R.id.drawer_menu_settings:
                sharedMain.showSettings();
                break;

            case R.id.drawer_menu_downloads:
                sharedMain.showDownloads(item.getTitle().toString());
                break;

            case R.id.drawer_menu_debug_settings:
                sharedMain.showDebugSettings();
                break;

            case R.id.drawer_menu_switch_mse_cast:
                sharedMain.attemptToSwitchCastMse();
                break;

            case R.id.drawer_menu_parental:
                if (holder.parental.isLocked()) {
                    sharedMain.showUnlockDialog();
                } else {
                    sharedMain.lockParental();
                }
                break;

            case R.id.drawer_menu_manage_account:
            case R.id.drawer_menu_manage_devices:
            case R.id.drawer_menu_manage_account_placeholder:
                sharedMain.linkOut(item);
                break;

            case R.id.drawer_menu_other:
                // Wraps the single apps root in a list because buildStripes takes a list of
                // parents.
                List<ItvParentObject> root = new ArrayList<>();
                root.add(ItvSession.getInstance().getSessionData().getAppsRoot());
                fragment = StripeFragment.newInstance(ItvFragmentType.VOD_STOREFRONT, Stripe.buildStripes(sharedMain, root, false, 20), true);
                break;

            default: {
                // The default branch finds the NavItem whose hashed id equals the MenuItem id;
                // home items get the literal title "ACTIONBAR_NO_TITLE" instead of their own.
                for (NavItem navItem : mNavItems) {
                    if (navItem.id.hashCode() == item.getItemId()) {

                        if (navItem.isHome) itemTitle = "ACTIONBAR_NO_TITLE";
                        else itemTitle = navItem.getTitle();
                        if (navItem.contentType == Stripe.ContentType.EPG) {
                            fragment = SharedFragment.newInstance(LiveTvFragment.class, holder.epg.getRoot());
                        } else {
                            if (navItem.contentType == Stripe.ContentType.RECORDINGS) {
                                // Clears the recordings cache before the categories list is read
                                // for the new stripes.
                                invalidateRecordingCache();
                                fragment = StripeFragment.newInstance(ItvFragmentType.RECORDINGS, Stripe.buildStripes(context, holder.recordings_v3.getCategoriesList(), true, true, 20), true);
                            } else if (navItem.isGOP()) {
                                List<Stripe> stripes = navItem.getPage().getStripes();
                                // A GOP page is built from its first stripe only; isRoot checks
                                // that same stripe.
                                fragment = sharedMain.makeGOPFragment(stripes.get(0));
                            } else if (navItem.contentType == Stripe.ContentType.CUSTOM_APP)
                                sharedMain.launchCustomApplication(navItem.appId);
                            else if (navItem.contentType == Stripe.ContentType.SETTINGS)
                                sharedMain.showSettings();
                            else if (navItem.contentType == Stripe.ContentType.DOWNLOADS) {
                                sharedMain.showDownloads(navItem.getTitle());
                            } else
                                fragment = StripeFragment.newInstance(navItem.isHome ? ItvFragmentType.RECOMMENDATIONS : ItvFragmentType.VOD_STOREFRONT, navItem.getPage().getStripes(), true);
                        }
                        // Tab-enter analytics apply only when a fragment was built, so custom
                        // apps, settings and downloads leave the flag false.
                        shouldEnableDelegateAndWaitToEnterTab = fragment != null;
                        break;
                    }
                }
            }
        }

        if (fragment != null) {
            // A null or empty itemTitle falls back to the MenuItem title.
            fragment.setActionBarTitle(TextUtils.isEmpty(itemTitle) ? item.getTitle() : itemTitle);
            ItvFragmentType type = fragment.getType();
            fragment.setAnalyticsNavigationEnabled(shouldEnableDelegateAndWaitToEnterTab);
            if (shouldEnableDelegateAndWaitToEnterTab) {
                // The fragment type's ordinal is what the analytics listener receives as the tab
                // index.
                sharedMain.getAnalyticsListener().onTabEnter(type.ordinal());
            }
            // Saving before restoring means that reselecting the current item restores the state
            // just saved, because both use the item-id tag.
            saveCurrentFragmentState();
            final String tag = String.valueOf(item.getItemId());
            restoreState(fragment, tag);
            sharedMain.presentFragment(fragment, tag, animIn, animOut);
        }

        // The drawer closes for every selection, and returning true tells NavigationView to show
        // the item as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    private void invalidateRecordingCache() {
        if (holder.recordings_v3 != null) {
            holder.recordings_v3.invalidateCache();
        }
    }

    void companionDeviceUpdated() {
        // Same visibility rule as in initMenu, recomputed after the companion device changes.
        remoteControllerItem.setVisible(holder.sessionData.hasMultiScreen() && holder.sessionData.hasSoftRemote() && sharedMain.hasRemoteControlledCompanion());
    }

    public boolean selectSettingsNavItem() {
        // Returns false when initMenu removed the settings item, because findItem then returns
        // null.
        MenuItem item = menu.findItem(R.id.drawer_menu_settings);
        return selectMenuItem(item);
    }

    private boolean selectNavItem(NavItem navItem) {
        MenuItem item = navigationView.getMenu().findItem(navItem.id.hashCode());
        return selectMenuItem(item);
    }

    /**
     * Checks the item and then routes it through the listener, so a programmatic selection has the
     * same side effects as a tap; a null item returns false.
     */
    private boolean selectMenuItem(MenuItem item) {
        if (item != null) {
            item.setChecked(true);
            return onNavigationItemSelected(item);
        }
        return false;
    }

    /**
     * Only the first EPG nav item is selected.
     */
    void selectEpgPage() {
        for (NavItem navItem : mNavItems) {
            if (navItem.contentType == Stripe.ContentType.EPG) {
                MenuItem item = menu.findItem(navItem.id.hashCode());
                selectMenuItem(item);
                break;
            }
        }
    }

    /**
     * launchMobile takes precedence over isOffline; an offline launch without it lands on
     * downloads.
     */
    boolean selectLandingPage(boolean launchMobile, boolean isOffline) {
        if (launchMobile) {
            return selectLandingPage();
        }
        if (isOffline) {
           return selectDownloads();
        }
        return selectLandingPage();
    }

    /**
     * Tries the configured downloads nav item first, then the fixed fallback item; returns false
     * if neither can be selected.
     */
    boolean selectDownloads() {
        boolean selected = selectItemByContentType(Stripe.ContentType.DOWNLOADS);
        if (!selected) {
            MenuItem item = navigationView.getMenu().findItem(R.id.drawer_menu_downloads);
            selected = selectMenuItem(item);
        }
        return selected;
    }

    public boolean selectLandingPage() {
        MenuItem item = null;
        boolean didClickOnMenuItem = false;
        // While a login fragment is showing, the back stack is popped and item stays null, so
        // nothing is selected and the method returns false.
        if (sharedMain.isAnonymousLoginFragment() || sharedMain.isCognitoAuthLoginFragment()) {
            sharedMain.getSupportFragmentManager().popBackStack();
        } else {
            // only the first home item is considered; a disabled one falls back to the first usable item
            for (NavItem navItem : mNavItems) {
                if (navItem.isHome) {
                    MenuItem homeItem = menu.findItem(navItem.id.hashCode());
                    if (homeItem == null || homeItem.isEnabled()) {
                        item = homeItem;
                    }
                    break;
                }
            }
            if (item == null) {
                // Fallback: the first visible, checkable, enabled item in menu order, for example
                // a downloads item when offline has disabled home.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if (menuItem.isVisible() && menuItem.isCheckable() && menuItem.isEnabled()) {
                        item = menuItem;
                        break;
                    }
                }
            }
        }
        // Returns true only if the item was not already checked; reselecting the checked item
        // still presents it but returns false.
        if (item != null && !item.isChecked())
            didClickOnMenuItem = true;
        selectMenuItem(item);
        return didClickOnMenuItem;
    }

    /**
     * Skips nav items without a page; returns true on an id match even if selectNavItem finds no
     * MenuItem.
     */
    boolean selectPage(String pageId) {
        for (NavItem navItem : mNavItems) {
            NavigationPage navigationPage = navItem.getPage();
            if (navigationPage != null)
                if (navigationPage.id.equals(pageId)) {
                    selectNavItem(navItem);
                    return true;
                }
        }
        return false;
    }


    /**
     * Only the first nav item with the given content type is tried.
     */
    public boolean selectItemByContentType(Stripe.ContentType contentType) {
        for (NavItem navItem : mNavItems) {
            if (navItem.contentType == contentType) {
                return selectNavItem(navItem);
            }
        }
        return false;
    }

    public void selectVodNavItem() {
        // Nothing is selected when getByContentType returns null.
        NavItem navItem = NavItem.getByContentType(mNavItems, false, true, Stripe.ContentType.UNKNOWN);
        if (navItem != null) {
            selectNavItem(navItem);
        }
    }

    /**
     * The title and icon show the current lock state: when locked, the title is "unlock" with the
     * locked icon.
     */
    void setParentalIconState() {
        if (parentalMenuItem.isVisible()) {
            int title = holder.parental.isLocked() ? R.string.unlock : R.string.lock;
            int icon = holder.parental.isLocked() ? R.string.parental_locked_icon : R.string.parental_unlocked_icon;
            setIcon(parentalMenuItem, icon);
            parentalMenuItem.setTitle(title);
        }
    }

    /**
     * A FragmentDetachedException counts as having no current fragment; state is saved only for an
     * added fragment with a view, and it replaces any earlier entry under the same tag.
     */
    private void saveCurrentFragmentState() {
        Fragment oldFragment = null;
        try {
            oldFragment = sharedMain.getCurrentFragment();
        } catch (FragmentDetachedException ignored) {
        }
        if (oldFragment != null && oldFragment.getView() != null && oldFragment.isAdded()) {
            Fragment.SavedState state = sharedMain.getSupportFragmentManager().saveFragmentInstanceState(oldFragment);
            rootViewsStates.put(oldFragment.getTag(), state);
        }
    }

    /**
     * A missing entry yields null, which clears any initial state; setInitialSavedState is used
     * only when the fragment is not yet added.
     */
    private void restoreState(SharedFragment fragment, String tag) {
        Fragment.SavedState state = rootViewsStates.get(tag);
        rootViewsStates.remove(tag);
        if (!fragment.isAdded()) {
            fragment.setInitialSavedState(state);
        }
    }

    /**
     * True when the object equals the first stripe of any GOP nav item's page.
     */
    public boolean isRoot(Object newCategory) {
        for (NavItem navItem : mNavItems) {
            if (navItem.isGOP()) {
                if (navItem.getPage() != null &&
                        navItem.getPage().getStripes().get(0).equals(newCategory)) return true;
            }
        }
        return false;
    }

    /**
     * The comparison depends on order: ["a","b"] gives "a#b#" and ["b","a"] gives "b#a#", so a
     * reordering counts as a change.
     */
    public boolean isNavigationMenuChanged(List<NavItem> newNavItems) {
        String newMenuToken = createMenuToken(newNavItems);
        return !TextUtils.equals(menuToken, newMenuToken);
    }

}
