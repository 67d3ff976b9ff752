package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.SearchContentProvider;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ChannelPackage;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.FlowLayout;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SearchResultResolveActivity;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.WebActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.OnFilterClickListener;
import com.vallenex.itvfusion.tv.yourtv.search.ChipClickListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV shared utils
 */
@SuppressWarnings("unused")
public class TvUtils {

    private static final String TAG = "TvUtils";

    /**
     * Each pattern's text is also the canonical name returned. find() matches a substring ignoring
     * case, so "Sports News" matches both SPORTS and NEWS.
     */
    private static final Pattern[] CANNONICAL_GENRES = {
            Pattern.compile("ANIMAL_WILDLIFE", Pattern.CASE_INSENSITIVE),
            Pattern.compile("ARTS", Pattern.CASE_INSENSITIVE),
            Pattern.compile("COMEDY", Pattern.CASE_INSENSITIVE),
            Pattern.compile("DRAMA", Pattern.CASE_INSENSITIVE),
            Pattern.compile("EDUCATION", Pattern.CASE_INSENSITIVE),
            Pattern.compile("ENTERTAINMENT", Pattern.CASE_INSENSITIVE),
            Pattern.compile("FAMILY_KIDS", Pattern.CASE_INSENSITIVE),
            Pattern.compile("GAMING", Pattern.CASE_INSENSITIVE),
            Pattern.compile("LIFE_STYLE", Pattern.CASE_INSENSITIVE),
            Pattern.compile("MOVIES", Pattern.CASE_INSENSITIVE),
            Pattern.compile("MUSIC", Pattern.CASE_INSENSITIVE),
            Pattern.compile("NEWS", Pattern.CASE_INSENSITIVE),
            Pattern.compile("PREMIER", Pattern.CASE_INSENSITIVE),
            Pattern.compile("SHOPPING", Pattern.CASE_INSENSITIVE),
            Pattern.compile("SPORTS", Pattern.CASE_INSENSITIVE),
            Pattern.compile("TECH_SCIENCE", Pattern.CASE_INSENSITIVE),
            Pattern.compile("TRAVEL", Pattern.CASE_INSENSITIVE)
    };

    /**
     * the App Player custom data is default filled with this values
     */
    public static JSONObject PLAYBACK_CUSTOM_DATA;

    /**
     * Static members only. Never instantiated.
     */
    private TvUtils() {
    }

    /**
     * @param url url to open
     */
    public static void openUrl(Context context, String url) {
        final Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Flag 0 accepts any matching activity. When none exists, the in-app WebActivity shows the
        // page.
        if (context.getPackageManager().resolveActivity(openUrlIntent, 0) != null) {
            context.startActivity(openUrlIntent);
        } else {
            WebActivity.startWebActivity(context, url);
        }
    }

    /**
     * Open Apps menu
     */
    public static void openAppsMenu(Context context) {
        Intent intent = new Intent();
        // The apps view is addressed by explicit component. On devices without that launcher, the
        // failure is only logged.
        intent.setClassName("com.google.android.tvlauncher", "com.google.android.tvlauncher.appsview.AppsViewActivity");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ItvLog.e(TAG, "Can't launch apps menu", e);
        }
    }

    /**
     * Handle Search key press
     *
     * @param context the Activity that handles the event
     * @return if it has been handled
     */
    public static boolean onSearchRequested(Context context) {
        return handleSearchKey(context, KeyEvent.KEYCODE_SEARCH);
    }

    /**
     * Handle Search key press
     *
     * @param context        the Activity that handles the event
     * @param pressedKeyCode key code to be searched
     * @return if it has been handled
     */
    public static boolean handleSearchKey(Context context, int pressedKeyCode) {
        if (pressedKeyCode == KeyEvent.KEYCODE_SEARCH) {
            startSearch(context);
            return true;
        }
        return false;
    }

    /**
     * Start search
     *
     * @param context the Activity that is used to start the Activity
     */
    public static void startSearch(Context context) {
        startSearch(context, null, null);
    }

    /**
     * Start search
     *
     * @param context    the Activity that is used to start the Activity
     * @param query      The search query to start with.
     * @param searchList The search list type
     */
    public static void startSearch(Context context, String query, String searchList) {
        final Intent searchIntent = new Intent(context, SingleActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        // A null query opens an empty search. query_type is only added when a list type is given.
        searchIntent.putExtra(SearchManager.QUERY, query);
        if (searchList != null) searchIntent.putExtra("query_type", searchList);

        // Inside SingleActivity, the search is delivered to the running instance instead of
        // starting another activity.
        if (context instanceof SingleActivity) {
            ((SingleActivity) context).onNewIntent(searchIntent);
        } else {
            context.startActivity(searchIntent);
        }
    }

    /**
     * Handle Guide key press
     *
     * @param context        the Activity that handles the event
     * @param pressedKeyCode key code to be handled
     * @return if it has been handled
     */
    public static boolean handleGuideKey(Context context, int pressedKeyCode) {
        boolean eventConsumed = false;
        // The key is reported consumed even when the top fragments cannot be closed and nothing is
        // opened. The same applies to the Home, VOD and DVR handlers below.
        if (pressedKeyCode == KeyEvent.KEYCODE_GUIDE) {
            eventConsumed = true;
            if (context instanceof SingleActivity) {
                final SingleActivity singleActivity = (SingleActivity) context;
                if (singleActivity.tryCloseTopFragments()) {
                    singleActivity.handleGuideKeyPress();
                }
            } else {
                // Outside SingleActivity, navigation goes through a content path instead.
                HomeFragment.openContent(context, "content/livetv");
            }
        }
        return eventConsumed;
    }

    /**
     * Handle Home key press
     *
     * @param context        the Activity that handles the event
     * @param pressedKeyCode key code to be handled
     * @return if it has been handled
     */
    public static boolean handleHomeKey(Context context, int pressedKeyCode) {
        boolean eventConsumed = false;
        if (pressedKeyCode == KeyEvent.KEYCODE_MOVE_HOME) {
            eventConsumed = true;
            if (context instanceof SingleActivity) {
                final SingleActivity singleActivity = (SingleActivity) context;
                if (singleActivity.tryCloseTopFragments()) {
                    singleActivity.selectHome();
                }
            } else {
                HomeFragment.openContent(context, "content/home");
            }
        }
        return eventConsumed;
    }

    /**
     * Navigate to home
     *
     * @return true if navigated to Home
     */
    public static boolean navigateHome(Context context) {
        // Always returns true, since the key code passed always matches.
        return handleHomeKey(context, KeyEvent.KEYCODE_MOVE_HOME);
    }

    /**
     * Handle OnDemand key press
     *
     * @param context        the Activity that handles the event
     * @param pressedKeyCode key code to be handled
     * @return if it has been handled
     */
    public static boolean handleVodKey(Context context, int pressedKeyCode) {
        boolean eventConsumed = false;
        if (pressedKeyCode == KeyEvent.KEYCODE_F3) {
            eventConsumed = true;
            if (context instanceof SingleActivity) {
                final SingleActivity singleActivity = (SingleActivity) context;
                if (singleActivity.tryCloseTopFragments()) {
                    singleActivity.selectVod();
                }
            } else {
                HomeFragment.openContent(context, "content/vod");
            }
        }
        return eventConsumed;
    }

    /**
     * Handle DVR key press
     *
     * @param context        the Activity that handles the event
     * @param pressedKeyCode key code to be handled
     * @return if it has been handled
     */
    public static boolean handleDvrKey(Context context, int pressedKeyCode) {
        boolean eventConsumed = false;
        if (pressedKeyCode == KeyEvent.KEYCODE_DVR) {
            eventConsumed = true;
            if (context instanceof SingleActivity) {
                final SingleActivity singleActivity = (SingleActivity) context;
                if (singleActivity.tryCloseTopFragments()) {
                    singleActivity.selectRecordings();
                }
            } else {
                HomeFragment.openContent(context, "content/recordings");
            }
        }
        return eventConsumed;
    }

    /**
     * Seek key press is handled
     */
    public static boolean isSeekEventHandled(KeyEvent keyEvent, boolean successfulSeek) {
        // Only forward-seek keys are swallowed after a successful seek. Backward keys always
        // return false.
        if (successfulSeek && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_PLUS || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
            ItvLog.d(TAG, "dispatchKeyEvent: Skipping event for seek !");
            return true;
        }
        return false;
    }

    /**
     * Show the keyboard for a given view.
     *
     * @param view the view that has focus (text editor).
     */
    public static void showKeyboardForView(@NonNull View view) {
        // The keyboard is only requested when the view actually takes focus.
        if (view.requestFocus()) {
            final InputMethodManager imm = getInputMethodManager(view.getContext());
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Nullable
    private static InputMethodManager getInputMethodManager(@NonNull Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Show the keyboard for a given view on next pre-draw.
     *
     * @param view the view that has focus (text editor).
     */
    public static void showKeyboardForViewOnPreDraw(View view) {
        if (view != null) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed before anything else so the keyboard request runs once. Returning
                    // false skips this frame's draw.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    showKeyboardForView(view);
                    return false;
                }
            });
        }
    }

    /**
     * Hides the keyboard
     *
     * @param view any view of the window that contains the keyboard.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            final InputMethodManager imm = getInputMethodManager(view.getContext());
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hide soft keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        // A focused view is required because its window token identifies the keyboard's window.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * @param activity activity to check if in Picture-in-picture mode
     * @return is in Picture-in-picture mode
     */
    public static boolean isInPictureInPicture(Activity activity) {
        // The API level is tested first because isInPictureInPictureMode exists only from API 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && supportsPictureInPicture(activity) && activity.isInPictureInPictureMode();
    }

    /**
     * @return if current device supports Picture-in-picture mode
     */
    public static boolean supportsPictureInPicture(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                !isFireTV(context);
    }

    /**
     * This method checks and returns in how many canonical genres a program may be classified.
     * A genre is classified under a canonical genre when it contains that canonical genre's name,
     * ignoring case.
     */
    public static String[] getCanonicalGenres(@Nullable CommonInfo info) {
        // A set, so a canonical genre hit by several genres is returned once. The order of the
        // result is not defined.
        final Set<String> result = new HashSet<>();

        if (info instanceof Genre) {
            // Genres are split only on a comma followed by one space. A null or non-Genre info
            // gives an empty array.
            final String[] genres = ((Genre) info).getGenre().split(", ");
            for (String genre : genres) {
                for (Pattern gp : CANNONICAL_GENRES) {
                    if (gp.matcher(genre).find()) {
                        result.add(gp.pattern());
                    }
                }
            }
        }

        return new ArrayList<>(result).toArray(new String[result.size()]);
    }

    /**
     * Generates chips based on selected filters from Vod Filtering
     */
    public static void generateFilterView(final RecyclerView shelfRecyclerView, final FlowLayout filterLayout, final OnFilterClickListener onFilterClickListener,
                                          final VodFilterGroup filterGroup, final int selectedPosition, final int previousHolderPos) {
        // Old chips are removed first so a repeated call replaces the row instead of appending to
        // it.
        filterLayout.removeAllViews();
        generateFilterList(shelfRecyclerView, filterLayout, onFilterClickListener, filterGroup, selectedPosition, previousHolderPos);
    }

    /**
     * Generate Filter List
     */
    private static void generateFilterList(final RecyclerView shelfRecyclerView, final ViewGroup parentViewGroup, final OnFilterClickListener onFilterClickListener,
                                           final VodFilterGroup vodFilterGroup, final int selectedPosition, final int previousHolderPos) {
        // Long.MIN_VALUE as the group id marks the group of filters already applied. Those chips
        // are drawn as applied, with the remove icon shown.
        final boolean isClearAllApplied = vodFilterGroup.getId() == Long.MIN_VALUE;
        // one extra item for "clear all" when several filters are applied
        final int filterSize = isClearAllApplied && !vodFilterGroup.getFilters().isEmpty() && vodFilterGroup.getFilters().size() > 1
                ? vodFilterGroup.getFilters().size() + 1
                : vodFilterGroup.getFilters().size();

        for (int i = 0; i < filterSize; i++) {
            final LinearLayout filterItem = (LinearLayout) LayoutInflater
                    .from(parentViewGroup.getContext())
                    .inflate(R.layout.vod_filter_item, parentViewGroup, false);
            final TextView filterItemTv = filterItem.findViewById(R.id.vod_filter_name);
            final ImageView filterItemIv = filterItem.findViewById(R.id.vod_filter_item_remove_iv);

            final ColorStateList filterNormalColor = ContextCompat.getColorStateList(parentViewGroup.getContext(), R.color.filter_item_text_selector);
            final int filterAppliedColor = ContextCompat.getColor(parentViewGroup.getContext(), android.R.color.black);

            // filterSize > 2 holds exactly when the extra "clear all" chip was added, because that
            // only happens with at least two filters.
            if (filterSize > 2 && i == filterSize - 1 && isClearAllApplied) {
                filterItemTv.setText(parentViewGroup.getContext().getString(R.string.filters_clear_all));
            } else {
                filterItemTv.setText(vodFilterGroup.getFilters().get(i).getName());
            }

            final int onClickPosition = i;
            filterItem.setOnClickListener(v -> {
                VodFilterItem clickedFilter = null;
                // The last chip of the applied group is answered with a synthesized item whose id
                // is "-1" rather than an entry from the list.
                if (onClickPosition == filterSize - 1 && isClearAllApplied)
                    clickedFilter = new VodFilterItem("-1", parentViewGroup.getContext().getString(R.string.filters_clear_all), 0);
                else
                    clickedFilter = vodFilterGroup.getFilters().get(onClickPosition);
                onFilterClickListener.onFilterClicked(clickedFilter);
            });

            if (isClearAllApplied) {
                filterItemTv.setTextColor(filterAppliedColor);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background_selector_applied);
                filterItemIv.setVisibility(View.VISIBLE);
            } else {
                filterItemTv.setTextColor(filterNormalColor);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background_selector_normal);
                filterItemIv.setVisibility(View.GONE);
            }
            filterItem.setOnFocusChangeListener((v, hasFocus) -> {
                // selectedPosition is the value passed in when the chips were built, not the index
                // of the chip gaining focus. Every chip scrolls the shelf to the top while it is
                // below 2.
                if (hasFocus) {
                    // scroll up recyclerview on first filter selected
                    if (selectedPosition < 2)
                        shelfRecyclerView.smoothScrollToPosition(0);
                }
            });
            filterItem.setFocusable(true);
            filterItem.setFocusableInTouchMode(true);

            parentViewGroup.addView(filterItem);
        }
    }

    public static void generateCastView(FlowLayout filterLayout, List<ItvPersonObject> castList, ChipClickListener castItemClickListener, String castType) {
        // Only names are forwarded. castType reaches the click listener as the search filter.
        List<String> stringList = new ArrayList<>(castList.size());
        for (final ItvPersonObject castObject : castList) {
            stringList.add(castObject.name);
        }

        generateChipsView(filterLayout, stringList, castItemClickListener, castType);
    }

    /**
     * Generate chips based on search results
     */
    public static void generateChipsView(FlowLayout filterLayout, List<String> chipsList, ChipClickListener castItemClickListener, String searchFilters) {
        final LayoutInflater layoutInflater = LayoutInflater.from(filterLayout.getContext());
        // Existing chips are dropped so each call shows exactly the given list.
        filterLayout.removeAllViews();

        for (int i = 0; i < chipsList.size(); i++) {
            final LinearLayout castFilterItem = (LinearLayout) layoutInflater.inflate(R.layout.cast_filter_item, filterLayout, false);
            final TextView castFilterItemName = castFilterItem.findViewById(R.id.cast_filter_tv);

            final int filterTextColor = ContextCompat.getColor(filterLayout.getContext(), R.color.gray_20);
            final int selectedFilterTextColor = ContextCompat.getColor(filterLayout.getContext(), R.color.details_btn_text_selected);

            castFilterItem.setBackgroundResource(R.drawable.vod_filter_background_selector_normal);

            final int position = i;
            castFilterItemName.setText(chipsList.get(i));

            //if chip is selected
            castFilterItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int filterColor = hasFocus ? selectedFilterTextColor : filterTextColor;
                    castFilterItemName.setTextColor(filterColor);
                }
            });

            //on chip is clicked
            castFilterItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chip's own text is reported, together with the filter value passed at
                    // build time.
                    castItemClickListener.onChipClick(chipsList.get(position), searchFilters);
                }
            });


            castFilterItem.setFocusable(true);
            castFilterItem.setFocusableInTouchMode(true);

            filterLayout.addView(castFilterItem);
        }
    }

    /**
     * @param context context
     * @return true if application is running on Amazon FireTV
     */
    public static boolean isFireTV(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Check if apk package is installed on this device
     *
     * @param apkPackage        - Application package
     * @param packageManager    - PackageManager instance
     * @return true if package is found on device, otherwise return false
     */
    private static boolean isPackageInstalled(String apkPackage, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(apkPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void sendPlayStoreSearchQuery(Context context, ArrayList<String> packageNames) {
        String q = "";
        for (String packageName : packageNames) {
            if (!TextUtils.isEmpty(q)) q += "+OR+";
            q += packageName;
        }
        final Uri uri = Uri.parse("market://search?q=" + q);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Restricts the intent to the Play Store app. The resolveActivity check below turns a
        // missing store into a log line instead of an exception.
        intent.setPackage("com.android.vending");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            ItvLog.i(TAG, "Start Google Play to search with uri: %s", uri);
            context.startActivity(intent);
        } else {
            ItvLog.i(TAG, "Google Play is NOT installed to search for %s", uri);
        }
    }

    private static void sendPlayStoreInstallQuery(Context context, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri googlePlayLink = Uri.parse("https://play.google.com/store/apps/details")
                .buildUpon()
                .appendQueryParameter("id", packageName)
                .appendQueryParameter("launch", "true")
                .build();

        ItvLog.i(TAG, "Start Google Play to install app using: %s", googlePlayLink);

        intent.setData(googlePlayLink);
        intent.setPackage("com.android.vending"); // package name of the play store app

        safeStartActivity(context, intent);
    }

    private static void sendAmazonAppStoreInstallQuery(Context context, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri amazonAppStoreLink = Uri.parse("amzn://apps/android?p=" + packageName);

        ItvLog.i(TAG, "Start Amazon App Store to install app using: %s", amazonAppStoreLink);

        intent.setData(amazonAppStoreLink);

        safeStartActivity(context, intent);
    }

    /**
     * Checks if there's an app in current device, that can handle intent that opens WiFi settings.
     *
     * @param context current context
     * @return true if WiFi settings can be opened - false otherwise
     */
    public static boolean canOpenWiFiSettings(Context context) {
        // A null context gives false instead of an exception.
        return context != null && (context.getPackageManager().resolveActivity(getWiFiSettingsIntent(), 0) != null);
    }

    /**
     * Opens WiFi settings. It's recommended to use {@link #canOpenWiFiSettings(Context)} to check if intent can be resolved...
     *
     * @param context current context
     */
    public static void openWiFiSettings(Context context) {
        safeStartActivity(context, getWiFiSettingsIntent());
        // Reported even when the settings activity could not be started.
        AnalyticsEventListenerImpl.screenPresented("NetworkSettings");
    }

    /**
     * @return intent that opens WiFi settings
     */
    private static Intent getWiFiSettingsIntent() {
        final Intent wifiSettingsIntent = new Intent();
        wifiSettingsIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
        return wifiSettingsIntent;
    }

    /**
     * Same as {@link Context#startActivity(Intent)} but handles any thrown exceptions.
     *
     * @param context current context
     * @param intent  intent - if it resolves to no activities call will be ignored
     */
    private static void safeStartActivity(Context context, Intent intent) {
        if (context == null) { // if context is null there's nothing we can do here...
            return;
        }
        // Only ActivityNotFoundException is caught. Any other exception still reaches the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            ItvLog.w(TAG, "Unable to start activity for intent: " + intent, exception);
        }
    }

    /**
     * FireTV opens the Amazon store for the first package name only. Elsewhere, one name opens its
     * details page and several become one search. No name shows the wrong-link error everywhere.
     */
    private static void moveToPlayStore(Context context, ArrayList<String> packageNames) {
        if (TvUtils.isFireTV(context) && !packageNames.isEmpty()) {
            ItvLog.d(TAG, "Send Amazon App Store install query for package name = %s", packageNames.get(0));
            sendAmazonAppStoreInstallQuery(context, packageNames.get(0));
        } else {
            if (packageNames.size() == 1) {
                ItvLog.d(TAG, "Send Google Play install query for package name = %s", packageNames.get(0));
                sendPlayStoreInstallQuery(context, packageNames.get(0));
            } else if (packageNames.size() > 1) {
                TvUtils.sendPlayStoreSearchQuery(context, packageNames);
            } else {
                ErrorActivity.showError(context, R.string.error_wrong_link);
            }
        }
    }

    /**
     * Method is responsible to resolve app link and start the corresponding activity or move us to Google Play or Amazon App Store
     *
     * @param context context
     * @param appLink app link that may be resolved by another application
     */
    public static void startApplication(final Context context, final String appLink) {
        Uri parsedUri = null;
        try {
            // Any exception while parsing is logged and ends the call with nothing started.
            parsedUri = Uri.parse(appLink);
        } catch (Exception ex) {
            ItvLog.e(TAG, "startApplication, error parse Uri for appLink=" + appLink);
        }

        if (parsedUri == null) return;

        final Uri uri = parsedUri;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            //If can not associate an activity with this app link, an exception is thrown
            // check if exists only frameworkpackagestubs package that can resolve
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // A single resolver that is one of these platform stub packages or com.amazon.cloud9
            // means no real app handles the link. Throwing ActivityNotFoundException here sends
            // the call into the same store lookup as a real resolution failure.
            if (list.size() == 1 &&
                    ("com.google.android.tv.frameworkpackagestubs".equals(list.get(0).activityInfo.packageName)
                            || "com.android.tv.frameworkpackagestubs".equals(list.get(0).activityInfo.packageName)
                            || "com.amazon.cloud9".equals(list.get(0).activityInfo.packageName))) {
                throw new ActivityNotFoundException();
            }

            // check if exists only framework packages that can resolve on FireTV
            if (TvUtils.isFireTV(context) && list.size() == 2) {
                List<String> listPackagesNames = new ArrayList<>();
                for (ResolveInfo info : list) {
                    listPackagesNames.add(info.activityInfo.packageName);
                }
                if (listPackagesNames.contains("com.amazon.tv.intentsupport") && listPackagesNames.contains("com.amazon.cloud9")) {
                    throw new ActivityNotFoundException();
                }
            } else if (list.size() == 0) {
                ErrorActivity.showError(context, R.string.error_wrong_link);
                ItvLog.i(TAG, "The app link is wrong (or it's a deep link and the application is not installed)");
                return;
            }

            // on FireTV this app link must exact package name
            if (TvUtils.isFireTV(context) && (list.size() == 2 || list.size() == 3)) {
                for (ResolveInfo info : list) {
                    if (!info.activityInfo.packageName.equals("com.amazon.tv.intentsupport") && !info.activityInfo.packageName.equals("com.amazon.cloud9"))
                        intent.setPackage(info.activityInfo.packageName);
                }
            }

            ItvLog.d(TAG, "startApplication with link: " + appLink);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The back office is asked which packages serve this link, off the caller through the
            // network promise. The answer decides between the disabled-app error and a store page.
            final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
            edgeManager.getNetwork().makePromise(new Callable<Promise<ArrayList<String>>>() {
                @Override
                public Promise<ArrayList<String>> call() throws Exception {
                    return Promise.forValue(edgeManager.getPackageNamesFromAppLink(uri));
                }
            }).subscribe(new Promise.AbstractCallback<ArrayList<String>>() {
                @Override
                protected void onArrival(ArrayList<String> packageNames) {
                    boolean isAppInstalledDisabled = false;
                    // A listed package that is installed but could not resolve the link is
                    // reported as disabled. Only when none is installed does the user go to a
                    // store.
                    for (String packageName : packageNames) {
                        if (TvUtils.isPackageInstalled(packageName, context.getPackageManager())) {
                            isAppInstalledDisabled = true;
                            break;
                        }
                    }
                    // app is installed but disable
                    if (isAppInstalledDisabled) {
                        ErrorActivity.showError(context, R.string.link_error_app_disabled);
                    } else {
                        // move to play store
                        TvUtils.moveToPlayStore(context, packageNames);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    ErrorActivity.showError(context, R.string.error);
                }
            });
        }
    }

    /**
     * Return true if device is an emulator.
     */
    private static boolean isEmulator() {
        final String model = Build.MODEL;

        return
                model.startsWith("sdk") ||
                        "google_sdk".equals(model) ||
                        model.contains("Emulator") ||
                        model.contains("Android SDK");
    }

    /**
     * Fix an issue with an error text selection on FireTV
     */
    public static void disableEditTextSelectionOnErrorForFireTV(Context context, String error, CustomGuidedActionsStylist customGuidedActionsStylist) {
        if (TvUtils.isFireTV(context) && !TextUtils.isEmpty(error)) {
            // The flag is set again on every call, so it must be called whenever the error changes
            // to clear it.
            customGuidedActionsStylist.setDisableFirstEditActionOpened(true);
        } else {
            customGuidedActionsStylist.setDisableFirstEditActionOpened(false);
        }
    }

    /**
     * @param context context
     * @return error resource id
     */
    public static int getErrorMessage(final Context context) {
        // A connection still being set up counts as connected and yields the communication error.
        if (!SharedUtils.isConnectedOrConnectingToInternet(context)) {
            return R.string.connectivity_error;
        } else {
            return R.string.comm_error;
        }
    }

    /**
     * If it is free, or user is already purchased return false.
     *
     * @param info program or movie (contains pacakgeId)
     * @return true if need to purchase
     */
    public static boolean isPurchaseRequired(CommonInfo info) {
        // Purchasable is tested first, so only other types fall through to PurchasePageItem rules.
        // Any other type never requires purchase.
        if (info instanceof Purchasable) {
            return !(((Purchasable) info).isFree() || ((Purchasable) info).isPurchased());
        } else if (info instanceof PurchasePageItem) {
            return ((PurchasePageItem) info).isEnableBuy() && ((PurchasePageItem) info).isPurchasePriceValid();
        } else {
            return false;
        }
    }

    /**
     * Get currency formatter
     *
     * @return NumberFormat for {@link Locale}
     */
    public static NumberFormat getCurrencyFormatter(Locale locale) {
        return NumberFormat.getCurrencyInstance(locale);
    }

    /**
     * Get decimal format
     *
     * @return DecimalFormat for given currency symbol
     */
    public static DecimalFormat getDecimalFormat(@Nullable String currencySymbol) {
        StringBuilder pattern = new StringBuilder();
        // Null or empty symbols add no prefix. Otherwise the symbol goes into the pattern followed
        // by a space.
        if (!TextUtils.isEmpty(currencySymbol)) {
            pattern.append(currencySymbol).append(" ");
        }
        pattern.append("0.00");

        // Locale.US fixes '.' as the decimal separator. With "0.00", 3.5 and symbol "$" format as
        // "$ 3.50".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
                .getNumberInstance(Locale.US);
        decimalFormat.applyPattern(pattern.toString());
        return decimalFormat;
    }

    /**
     * @return {@link Promise} that plays the matching TV channel
     */
    public static Promise<Void> promisePlayChannel(final Context context, final String channelName, final String channelCallSign) {
        return ItvSession.getInstance().makePromise("playChannel", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                playChannel(context, channelName, channelCallSign);
                return Promise.forValue(null);
            }
        });
    }

    /**
     * Finds the channel and plays it. If set, the call sign has precedence.
     *
     * @param channelName Channel number or Channel name or any cty search string
     * @param callSign    Channel string
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static void playChannel(Context context, final String channelName, final String callSign) throws ExecutionException, InterruptedException, TimeoutException {
        // Waits synchronously for the session's managers, hence the declared exceptions.
        // promisePlayChannel runs this inside a session promise instead of on the caller.
        ManagerHolder managers = SyncAdapter.valueForPromise(ItvSession.getInstance().home());

        TvChannel matchingChannel = null;
        // step 1: do exact match with channel callsign
        final boolean callSignGiven = !TextUtils.isEmpty(callSign);
        // callSignGiven reflects callSign, not channelName. The call sign is matched
        // case-insensitively as literal text against the whole channel call sign, so "abc" matches
        // "ABC" but not "ABC2".
        if (callSignGiven) {
            final Pattern matchPattern = Pattern.compile(Pattern.quote(callSign), Pattern.CASE_INSENSITIVE);
            for (TvChannel channel : managers.epg.getChannelLineup()) {
                if (matchPattern.matcher(channel.getCallSign()).matches()) {
                    matchingChannel = channel;
                    ItvLog.d(TAG, "Found exact match by channel callsign" + matchingChannel);
                    break;
                }
            }
        }

        // step 2: do search to find channels from search index
        if (matchingChannel == null) {
            // The search index is queried by call sign first, and by channelName only if that finds
            // nothing. The first hit is taken and must be a TvChannel.
            List<CommonInfo> searchMatches = Collections.emptyList();
            if (callSignGiven) {
                searchMatches = managers.epg.searchChannels(callSign, false);
            }
            if (searchMatches.size() == 0) {
                searchMatches = managers.epg.searchChannels(channelName, false);
            }

            if (searchMatches.size() > 0) {
                matchingChannel = (TvChannel) searchMatches.get(0);
            }
        }

        // if we have a match
        if (matchingChannel != null) {
            playContent(context, matchingChannel);
        } else {
            // we have nothing
            ItvLog.d(TAG, String.format(Locale.ROOT, "Unable to find channel with matching (callSign: %s) or (name: %s)", callSign, channelName));
            // When nothing is found, a channel-only search opens, using the call sign if given and
            // channelName otherwise.
            searchForContent(context, !TextUtils.isEmpty(callSign) ? callSign : channelName, ItvObjectType.LIVE_CHANNEL);
        }
    }

    /**
     * @param context context
     * @param item    The generic object to be played.
     */
    public static void playContent(Context context, CommonInfo item) {
        ItvLog.d(TAG, "playContent: " + item);
        // Channels play live and assets play as VOD. Any other type opens its details screen
        // instead of playing.
        switch (item.getType()) {
            case TV_CHANNEL:
                SingleActivity.startPlayback(context, item, 0, PlayMode.LIVE);
                break;
            case ASSET:
                SingleActivity.startPlayback(context, item, -2, PlayMode.VOD);
                break;
            default:
                SearchResultResolveActivity.startPresentDetails(context, item, true);
        }
    }

    /**
     * This method should be treated as entry point for operating search on item.
     *
     * @param context context
     * @param text    search string
     */
    public static void searchForContent(Context context, String text) {
        TvUtils.searchForContent(context, text, ItvObjectType.GENERIC);
    }

    /**
     * This method should be treated as entry point for operating search on item.
     *
     * @param context context
     * @param text    search string
     * @param itvtype The type of results we want
     */
    public static void searchForContent(Context context, String text, ItvObjectType itvtype) {
        SearchResultResolveActivity.startSearch(context, text, itvtype);
    }

    /**
     * Used for voice search. It will invoke play content if the match is found.
     * If no match is found it will start a search instead.
     *
     * @param context context
     * @param text    search string
     */
    public static void searchAndPlay(Context context, String text)
            throws ExecutionException, InterruptedException, EdgeCommException, IOException, InstantiationException, TimeoutException {
        TvUtils.searchAndPlay(context, text, ItvObjectType.GENERIC);
    }

    /**
     * Used for voice search. It will invoke play content if the match is found.
     * If no match is found it will start a search instead.
     *
     * @param context context
     * @param text    search string
     * @param itvtype The type of results we want
     */
    public static void searchAndPlay(Context context, String text, ItvObjectType itvtype) throws ExecutionException, InterruptedException, EdgeCommException, IOException, InstantiationException, TimeoutException {
        Pair<ManagerHolder, List<CommonInfo>> results = SyncAdapter.valueForPromise(SearchContentProvider.search(text, 10, false, itvtype));
        ManagerHolder managers = results.first;
        CommonInfo match = null;

        // The spoken text is searched as literal text anywhere in the title, ignoring case.
        // Results are tested in the order the search returns them, at most 10.
        final Pattern pattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
        for (CommonInfo item : results.second) {
            if (pattern.matcher(item.getTitle()).find()) {
                // A matching season is resolved to a concrete item first. If that resolves to a
                // program not currently running, the loop stops with no match and a plain search
                // runs instead.
                if (item instanceof TvSeason) {
                    item = managers.edge.resolveSearch(item);
                    if (item instanceof TvProgram && !((TvProgram) item).isCurrentlyRunning()) {
                        // a program that is not running ends the lookup without a match
                        break;
                    }
                }
                match = item;
                break;
            } else if (item instanceof TvChannel && pattern.matcher(((TvChannel) item).getCallSign()).find()) {
                match = item;
                break;
            }
        }

        if (match != null) {
            TvUtils.playContent(context, match);
        } else {
            TvUtils.searchForContent(context, text, itvtype);
        }
    }

    /**
     * Used for voice search. It will invoke play content if the match is found.
     * If no match is found it will start a search instead.
     *
     * @param context context
     * @param text    search string
     */
    public static Promise<Void> promiseSearchAndPlay(final Context context, final String text, final ItvObjectType itvObjectType) {
        return ItvSession.getInstance().makePromise("searchAndPlay", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                searchAndPlay(context, text, itvObjectType);
                return Promise.forValue(null);
            }
        });
    }

    /**
     * @param timeMs  program remaining or elapsed time in millis
     * @param builder time format builder
     */
    public static void formatTime(long timeMs, StringBuilder builder, boolean isVod) {
        // The builder is cleared so callers can reuse one instance per update. Negative times
        // render as "--".
        builder.setLength(0);
        if (timeMs < 0) {
            builder.append("--");
            return;
        }
        boolean showHours = isVod;
        // Sub-second remainders are dropped. For example, 3,725,400 ms gives 3725 s, so hours 1,
        // minutes 2, seconds 5, and the result is "1:02:05".
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = (totalSeconds / 60) / 60;

        // Hours appear when non-zero, or always for VOD. 65,000 ms gives "0:01:05" for VOD and
        // "1:05" otherwise. Minutes are padded only when hours are shown.
        if (hours > 0 || showHours) {
            builder.append(hours).append(':');
            if (minutes < 10) {
                builder.append('0');
            }
        }

        builder.append(minutes).append(':');
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);
    }


    /**
     * @param context context
     * @return {@link Drawable} for live progress color
     */
    public static Drawable getLiveProgressColor(Context context) {
        final int bgColor = context.getResources().getColor(R.color.progressbar_background_color);
        final int progressColor = context.getResources().getColor(R.color.progressbar_color);
        final int liveColor = context.getResources().getColor(R.color.progressbar_live_color);

        // A distinct live color is used as is. When it equals the normal progress color, a lighter
        // variant is derived so live progress still stands apart.
        if (liveColor != progressColor) {
            return createLiveProgressBarDrawable(liveColor, bgColor);
        } else {
            final float[] hslColors = new float[3];
            ColorUtils.colorToHSL(liveColor, hslColors);

            // lighter buffering progress bar
            if ((hslColors[2] + 0.2f) < 1f) {
                hslColors[2] += 0.2f;
            } else {
                hslColors[2] = 1f;
            }

            final int bufferingColor = ColorUtils.HSLToColor(hslColors);
            return createLiveProgressBarDrawable(bufferingColor, bgColor);
        }
    }

    private static Drawable createLiveProgressBarDrawable(int liveColor, int bgColor) {
        // Both states map to the same color, and only the default color is read below.
        final int[][] states = {new int[]{}, new int[]{android.R.attr.state_selected} // selected
        };
        final int[] colors = new int[]{liveColor, liveColor};
        final ColorStateList liveProgressColor = new ColorStateList(states, colors);

        final ShapeDrawable shape = new ShapeDrawable();
        shape.getPaint().setColor(liveProgressColor.getDefaultColor());
        // The ClipDrawable reveals the shape from the start edge in proportion to its level, which
        // is how a ProgressBar shows progress.
        final ClipDrawable progress = new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
        final Drawable background = new ColorDrawable(bgColor);

        final Drawable[] layers = {background, progress};

        final LayerDrawable layerDrawable = new LayerDrawable(layers);
        // ProgressBar finds its layers by these ids. Without them the background and progress
        // layers would not be recognised.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        return layerDrawable;
    }

    /**
     * Create an empty playback info object that will be used by default
     *
     * @return The default playback info object
     * @throws JSONException
     */
    public static JSONObject getEmptyPlaybackInfoObject(SessionDataManager sessionDataManager) throws JSONException {
        // Every field starts as an empty string or an empty array, except the channel id list and
        // the player name.
        JSONObject playbackInfo = new JSONObject();
        playbackInfo.put("VirtualChannelMap", ChannelPackage.getIdList(sessionDataManager));
        playbackInfo.put("SubtitlingLanguage", "");
        playbackInfo.put("SubtitlingStatus", "");
        playbackInfo.put("AvailableSubtitles", new JSONArray());
        playbackInfo.put("AudioLanguage", "");
        playbackInfo.put("AVPlayer.Name", "VisualOn");
        return playbackInfo;
    }

    /**
     * Updates the default playback info object with information taken from other places
     *
     * @param audioTracks   The current available audio tracks
     * @param textTracks    The current available subtitles
     * @param audioPosition The current audio track index
     * @param textPosition  The current subtitle track index
     * @param item          The item currently played (vod / live / recording)
     */
    public static void updatePlaybackInfoObject(Track[] audioTracks, Track[] textTracks,
                                                int audioPosition, int textPosition, CommonInfo item,
                                                SessionDataManager sessionDataManager, Context context, String additionalValues) {
        try {
            // Rebuilt from the empty object on every call, so keys from the previous item never
            // carry over.
            PLAYBACK_CUSTOM_DATA = getEmptyPlaybackInfoObject(sessionDataManager);

            String channelNumber = "";
            // Only channels and non-recording programs carry a channel number. Recordings and
            // other items get an empty string.
            if (item instanceof TvChannel || (item instanceof TvProgram && !(item instanceof SingleRecording))) {
                final TvChannel tvChannel = (item instanceof TvChannel) ? (TvChannel) item : ((TvProgram) item).getChannel();
                channelNumber = tvChannel.getChannelNumber();
            }
            PLAYBACK_CUSTOM_DATA.put("VirtualChannelNumber", channelNumber);

            String subtitle = TrackUtils.getSelectedTrackLanguage(textTracks, textPosition);
            String audioTrack = TrackUtils.getSelectedTrackLanguage(audioTracks, audioPosition);
            // Subtitles count as disabled when the selected language is empty or equals the
            // localized "off" text, ignoring case.
            String subtitleStatus = subtitle.equalsIgnoreCase(context.getString(R.string.generic_opt_off)) || TextUtils.isEmpty(subtitle) ? "Disabled" : "Enabled";

            // An "off" value is stored in the resource's own casing. Other languages are stored as
            // returned.
            PLAYBACK_CUSTOM_DATA.put("SubtitlingLanguage", subtitle.equalsIgnoreCase(context.getString(R.string.generic_opt_off)) ? context.getString(R.string.generic_opt_off) : subtitle);
            PLAYBACK_CUSTOM_DATA.put("SubtitlingStatus", subtitleStatus);
            PLAYBACK_CUSTOM_DATA.put("AvailableSubtitles", TrackUtils.getSubtitleList(textTracks));
            PLAYBACK_CUSTOM_DATA.put("AudioLanguage", audioTrack);
            // If a JSONException is thrown part-way, PLAYBACK_CUSTOM_DATA keeps only the keys put
            // so far.
            PLAYBACK_CUSTOM_DATA.put("X_TELECOM-COM-AR_Stream.OTT.MasterPlaylist", additionalValues);
        } catch (JSONException e) {
        }
    }

    /**
     * Resets PLAYBACK_CUSTOM_DATA to default value
     */
    public static void resetPlaybackInfoObject() {
        try {
            PLAYBACK_CUSTOM_DATA = TvUtils.getEmptyPlaybackInfoObject(null);
        } catch (JSONException e) {
        }
    }

    /**
     * @return if key long press occurred
     */
    public static boolean isLongPress(KeyEvent keyEvent) {
        // A press counts as long once more than 500 ms separate this event from the key-down.
        return keyEvent.getEventTime() - keyEvent.getDownTime() > 500L;
    }

    /**
     * Display a toast, making sure that it appears above anything else existing on the screen
     *
     * @param context                   context
     * @param textResId - The text resource id
     * @param duration                  Toast.LENGTH_LONG or Toast.LENGTH_SHORT
     */

    public static void showToast(Context context, int textResId, int duration) {
        if (context != null) {
            Toast toast = Toast.makeText(context, textResId, duration);
            checkPopupIsVisible(context, toast);
            toast.show();
        }
    }

    /**
     * This method will reposition a toast if the popup window onBackToNow is visible
     *
     * @param context context
     * @param toast   toast to reposition
     */
    public static void checkPopupIsVisible(Context context, Toast toast) {
        SingleActivity singleActivity = null;
        try {
            // A context that is not a SingleActivity only logs, and the toast keeps its default
            // position.
            singleActivity = (SingleActivity) context;
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable cast to Single activity", e);
        }
        // the popup window onBackToNow is visible and we need to position the toast in a different place
        if (singleActivity != null && singleActivity.popupWindowBackToNow != null && singleActivity.popupWindowBackToNow.isShowing()) {
            toast.setGravity(Gravity.BOTTOM, 0, 150);
        }
    }

}
