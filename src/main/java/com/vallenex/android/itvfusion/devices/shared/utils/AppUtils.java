/*
 * Static helpers for opening external links, splitting the version name, building VOD filter
 * chips, locking screen orientation, sizing stripe and grid posters, building a live progress bar
 * drawable, substituting placeholders, showing the device id and avatar, and showing themed
 * snackbars. The sizing methods form one chain: getNumColumns picks a column count from thumbnail
 * style and scaling, getPosterHeight splits the screen width by it, and getStripePosterWidthHeight
 * and getStripeHeight build on that height, while getGridPosterSize derives its own width. The
 * class keeps no mutable state; screen width and the tablet check come from LayoutUtils, and the
 * device id is cached in SharedPreferences.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.Pair;

import com.google.android.gms.common.images.Size;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.itvfusion.BuildConfig;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppUtils {

    public static final String ABOUT_PLAYER_NAME_AND_VERSION = "player";
    public static final String ABOUT_DRM_VERSION = "drmVersion";
    private static final String TAG = "AppUtils";
    private static final String PREFERRED_DVR_ID = "preferredDvrId";

    /**
     * Height-to-width ratio for vertical posters: getGridPosterSize and getPosterHeight multiply a
     * width by it, so a width of 320 gives a height of 462.
     */
    private static final float REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT = 1.4444444f;
    private static final float REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT = 16.0f / 9.0f;
    /**
     * Width-to-height ratios: getStripePosterWidthHeight multiplies a poster height by these to
     * get its width, so a height of 180 gives 320 for horizontal items, and 117 for vertical items
     * at a height of 169.
     */
    private static final float REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT = 9.0f / 13.0f;
    private static final float SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT = 9.0f / 16.0f;
    private static final float SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT = 9.0f / 26.0f;
    /**
     * Divisor applied per column in getPosterHeight, which makes each stripe item about five
     * percent narrower than an even split of the free width.
     */
    private static final float VISIBILITY_COEF = 1.05f;


    /**
     * Android 12 (API 31) and later require every PendingIntent to declare its mutability, so the
     * flag is FLAG_MUTABLE there and 0 on older releases; the second constant adds
     * FLAG_UPDATE_CURRENT to it.
     */
    public static final int FLAG_PENDING_INTENT_ZERO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    public static final int FLAG_PENDING_INTENT_UPDATE_CURRENT = FLAG_PENDING_INTENT_ZERO | PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Opens the URI with ACTION_VIEW through activity, and shows the error dialog with uiContext
     * only when no activity can handle it; any other exception from startActivity is passed on to
     * the caller.
     */
    public static void goToExternalUrl(Activity activity, String strUri, Context uiContext) {
        Uri uriLinkTo = Uri.parse(strUri);
        Intent intentLinkTo = new Intent(Intent.ACTION_VIEW, uriLinkTo);

        try {
            activity.startActivity(intentLinkTo);
        } catch (ActivityNotFoundException e) {
            Resources resources = activity.getResources();

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(uiContext, R.style.ThemeOverlay_App_MaterialAlertDialog);
            builder.setTitle(resources.getString(R.string.error));
            // A string starting with "http" has a form that looks valid but nothing installed can
            // open it, so it gets the unhandled-URL message; an empty or other string gets the
            // wrong-link message.
            if (!TextUtils.isEmpty(strUri) && strUri.startsWith("http")) {
                builder.setMessage(resources.getString(R.string.unhandled_url_intent));
            } else {
                builder.setMessage(resources.getString(R.string.error_wrong_link));
            }

            // The listener does nothing; pressing the button just closes the dialog.
            builder.setPositiveButton(resources.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Returns the part of VERSION_NAME before the first hyphen, so "3.2.1-457" gives "3.2.1"; a
     * name with no hyphen is returned whole.
     */
    public static String getAppVersion() {
        String[] strings = BuildConfig.VERSION_NAME.split("-");
        // The length check covers a name such as "-", which Java's split turns into an empty
        // array, giving null.
        if (strings.length >= 1) {
            return strings[0];
        }
        return null;
    }

    /**
     * Returns the part after the first hyphen, so "3.2.1-457" gives "457"; a name with no hyphen
     * gives a one-element array and the result is null.
     */
    public static String getAppBuild() {
        String[] strings = BuildConfig.VERSION_NAME.split("-");
        if (strings.length >= 2) {
            return strings[1];
        }
        return null;
    }

    /**
     * The dialog cannot be cancelled by the user, so whoever shows it must dismiss it once the
     * content update finishes.
     */
    public static ProgressDialog getFiltersProgressDialog(Context context) {
        Resources resources = context.getResources();
        ProgressDialog progressDialog = BrandedProgressDialog.newInstance(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(resources.getString(R.string.ccl_loading));
        progressDialog.setMessage(resources.getString(R.string.updating_content));
        return progressDialog;
    }

    public static boolean isUsingNewDetailsInfo(SharedFragment instance) {
        return instance.getType() == ItvFragmentType.MX_DETAILS_INFO;
    }

    /**
     * Clears the FlowLayout and adds the chips straight into it, letting the layout wrap them onto
     * new lines.
     */
    public static void generateFilterView(FlowLayout layoutFilterItems, OnFilterClickListener onFilterClickListener,
                                          List<VodFilterItem> filters, long selectedFilterItem) {
        layoutFilterItems.removeAllViews();
        generateFilterList(layoutFilterItems, onFilterClickListener, filters, selectedFilterItem);
    }

    /**
     * A HorizontalScrollView holds only one direct child, so the chips go into a new LinearLayout,
     * which is horizontal by default, and that single row is added after it is filled.
     */
    public static void generateFilterView(HorizontalScrollView layoutFilterItems, OnFilterClickListener onFilterClickListener,
                                          List<VodFilterItem> filters, long selectedFilterItem) {
        layoutFilterItems.removeAllViews();

        LinearLayout.LayoutParams flowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout filterFlowLayout = new LinearLayout(layoutFilterItems.getContext());
        filterFlowLayout.setLayoutParams(flowLayoutParams);
        generateFilterList(filterFlowLayout, onFilterClickListener, filters, selectedFilterItem);
        layoutFilterItems.addView(filterFlowLayout);
    }

    /**
     * Inflates one vod_filter_item per filter, in list order, and appends it to viewFilterItems;
     * an empty list adds nothing.
     */
    private static void generateFilterList(ViewGroup viewFilterItems, OnFilterClickListener onFilterClickListener,
                                           List<VodFilterItem> filters, long selectedFilterItem) {
        for (final VodFilterItem item : filters) {
            // Inflating with attachToRoot false gives the item layout params from the parent
            // without adding it, so addView at the end of the loop places each chip exactly once.
            LinearLayout filterItem = (LinearLayout) LayoutInflater.from(viewFilterItems.getContext()).inflate(R.layout.vod_filter_item, viewFilterItems, false);

            TextView filterName = filterItem.findViewById(R.id.vod_filter_name);
            ImageView filterItemRemove = filterItem.findViewById(R.id.vod_filter_item_remove_iv);
            int textColor = ContextCompat.getColor(viewFilterItems.getContext(), android.R.color.white);
            int textColorApplied = ContextCompat.getColor(viewFilterItems.getContext(), android.R.color.black);

            filterName.setText(item.getName());

            // The chip drops its own listener before notifying, so a second tap during the
            // resulting reload is not reported again; the chips are rebuilt on the next
            // generateFilterView call.
            filterItem.setOnClickListener(v -> {
                filterItem.setOnClickListener(null);
                onFilterClickListener.onFilterClicked(item);
            });

            // Long.MIN_VALUE as selectedFilterItem picks the applied look (black text, applied
            // background, visible remove icon); any other value picks white text, the plain
            // background and a hidden remove icon.
            if (selectedFilterItem == Long.MIN_VALUE) {
                filterName.setTextColor(textColorApplied);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background_applied);
                filterItemRemove.setVisibility(View.VISIBLE);
            } else {
                filterName.setTextColor(textColor);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background);
                filterItemRemove.setVisibility(View.GONE);
            }
            viewFilterItems.addView(filterItem);
        }
    }

    /**
     * Reads the system auto-rotate setting; when it has never been written the default 0 makes the
     * result false.
     */
    public static boolean isSystemRotationAllowed(ContentResolver contentResolver) {
        return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * With auto-rotate on, the screen follows the sensor between both landscape directions; with
     * it off, it stays in the one fixed landscape.
     */
    public static void setTabletOrientation(ContentResolver contentResolver, Activity activity) {
        boolean systemRotationAllowed = isSystemRotationAllowed(contentResolver);
        activity.setRequestedOrientation(systemRotationAllowed ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Tablets stay in landscape according to the auto-rotate setting, and phones are always held
     * in portrait.
     */
    public static void setOrientation(ContentResolver contentResolver, Activity activity) {
        if (LayoutUtils.isTablet()) {
            setTabletOrientation(contentResolver, activity);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Takes the height from getPosterHeight and derives the width from it: horizontal items use
     * 16:9, vertical items 9:13, and any other thumbnail style gives a square.
     */
    public static Size getStripePosterWidthHeight(Context context, int stripeStyle, int thumbStyle, int posterScaling) {
        int screenWidth = LayoutUtils.getScreenWidth() ;
        int thumbHeight = getPosterHeight(context, stripeStyle, thumbStyle, posterScaling);
        // Stripe style 2048 returns the full screen width with the computed height, skipping the
        // ratio step.
        if (stripeStyle == 2048) {
            return new Size(screenWidth, thumbHeight);
        }
        float horizontal = 1.0f;
        if (thumbStyle == StripeStyle.ITEM_HORIZONTAL) {
            horizontal = REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT;
        } else if (thumbStyle == StripeStyle.ITEM_VERTICAL) {
            horizontal = REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT;
        }

        return new Size((int) (thumbHeight * horizontal), thumbHeight);
    }

    /**
     * Non-horizontal styles, square included, all use the vertical counts.
     */
    public static int getNumColumns(Context context, int thumbnailStyle, int posterScaling) {
        if (thumbnailStyle == StripeStyle.ITEM_HORIZONTAL) {
            // Poster scaling 32 selects the small count, 128 the large count, anything else the
            // medium count.
            return (posterScaling == StripeStyle.SCALING_SMALL ? context.getResources().getInteger(R.integer.grid_row_horizontal_small_items_count) :
                    (posterScaling == StripeStyle.SCALING_LARGE ? context.getResources().getInteger(R.integer.grid_row_horizontal_large_items_count) :
                            context.getResources().getInteger(R.integer.grid_row_horizontal_medium_items_count)));
        } else {
            return (posterScaling == StripeStyle.SCALING_SMALL ? context.getResources().getInteger(R.integer.grid_row_vertical_small_items_count) :
                    (posterScaling == StripeStyle.SCALING_LARGE ? context.getResources().getInteger(R.integer.grid_row_vertical_large_items_count) :
                            context.getResources().getInteger(R.integer.grid_row_vertical_medium_items_count)));
        }
    }

    /**
     * Width is the screen width minus a side margin on each edge, split into columns, minus item
     * padding on both sides; for example 1080 with margin 16, 3 columns and padding 8 gives 1048 /
     * 3 = 349 (integer division) - 16 = 333.
     */
    public static Size getGridPosterSize(Context context, int stripeStyle, int thumbStyle, int posterScaling) {
        Resources resources = context.getResources();
        int vodItemPadding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int vodItemPaddingLeft = resources.getDimensionPixelSize(R.dimen.vod_filter_padding_top);

        int columns = getNumColumns(context, thumbStyle, posterScaling);
        int thumbWidth = (LayoutUtils.getScreenWidth() - 2 * vodItemPaddingLeft) / columns - 2 * vodItemPadding;

        float horizontal = 1.0f;
        // A width of 333 then gives a height of 187 for horizontal items (9:16), 480 for vertical
        // items, and 333 for any other style.
        if (thumbStyle == StripeStyle.ITEM_HORIZONTAL) {
            horizontal = SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT;
        } else if (thumbStyle == StripeStyle.ITEM_VERTICAL) {
            horizontal = REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT;
        }

        return new Size(thumbWidth, (int) (thumbWidth * horizontal));
    }

    /**
     * Superhero stripes size from the full screen width and a fixed ratio; other stripes split the
     * free width into columns and derive the height from the thumbnail style.
     */
    public static int getPosterHeight(Context context, int stripeStyle, int thumbnailStyle, int posterScaling) {
        int screenWidth = LayoutUtils.getScreenWidth();
        float horizontal = 0.0f;
        float thumbWidth = 0.0f;
        if (StripeStyle.isSuperhero(stripeStyle)) {
            // On a tablet 2000 pixels wide a superhero poster is 2000 * 9 / 26 = 692 high; with
            // widescreen scaling the width halves to 1000 and the ratio becomes 9:16, giving 562,
            // while a phone stays at full width either way.
            horizontal = LayoutUtils.isTablet() ? SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT : SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT;
            if (StripeStyle.isWidescreen(posterScaling)) {
                horizontal = SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT;
                if (LayoutUtils.isTablet()) {
                    thumbWidth = (int) (screenWidth * 0.5);
                } else {
                    thumbWidth = screenWidth;
                }
            } else {
                thumbWidth = screenWidth;
            }
        } else {
            Resources resources = context.getResources();

            int columns = getNumColumns(context, thumbnailStyle, posterScaling);
            // Free width is the screen minus the left margin and one item offset per column,
            // divided by the columns times the visibility divisor: 1080 - 40 - 3 * 10 = 1010, and
            // 1010 / 3.15 truncates to 320.
            thumbWidth = (int) ((screenWidth - resources.getDimensionPixelOffset(R.dimen.stripe_margin_left) -
                    columns * resources.getDimensionPixelOffset(R.dimen.stripe_items_offset))
                    / (columns * VISIBILITY_COEF));
            // From a width of 320, horizontal items are 320 / (16/9) = 180 high, square items 320,
            // and every other style 320 * 1.444 = 462.
            if (thumbnailStyle == StripeStyle.ITEM_HORIZONTAL) {
                horizontal = REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT;
                return (int) (thumbWidth / horizontal);
            } else if (thumbnailStyle == StripeStyle.ITEM_SQUARE) {
                return (int) (thumbWidth);
            } else {
                horizontal = REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT;
            }
        }

        return (int) (thumbWidth * horizontal);
    }

    /**
     * Page-ad stripes return only the ad height from getPageAddItemDimens; superhero stripes
     * return the bare poster height, and other stripes add room for text and a progress bar below
     * the poster.
     */
    public static int getStripeHeight(Context context, int stripeStyle, int thumbStyle, int posterScaling) {
        int posterHeight = getPosterHeight(context, stripeStyle, thumbStyle, posterScaling);
        Resources resources = context.getResources();
        if (StripeStyle.isPageAd(stripeStyle)) {
            return AppUtils.getPageAddItemDimens(resources).second;
        }
        if (!StripeStyle.isSuperhero(stripeStyle)) {
            // Expanded metadata is checked first, so it gets five text-size units plus bottom
            // padding even if the hidden bit is set; otherwise three units are added unless
            // METADATA_HIDDEN is set. With a poster of 180, text size 30 and padding 10, that is
            // 340 or 280.
            if (StripeStyle.shouldShowExpandedMetadata(stripeStyle)) {
                posterHeight += resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 5
                        + resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            } else if ((stripeStyle & StripeStyle.METADATA_HIDDEN) == 0) {
                posterHeight += resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 3
                        + resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            }

            // The progress bar height is added on top of any text area, only when the PROGRESS_BAR
            // bit is set.
            if ((stripeStyle & StripeStyle.PROGRESS_BAR) != 0) {
                posterHeight += resources.getDimensionPixelOffset(R.dimen.stripe_progress_bar_height);
            }
        }

        return posterHeight;
    }

    /**
     * Returns width as first and height as second: the screen width minus the title margin on each
     * side, and that width divided by the ratio stored in the pagead_item_ratio dimension, so a
     * width of 1000 and ratio 2.5 give a height of 400.
     */
    public static Pair<Integer, Integer> getPageAddItemDimens(Resources resources) {
        final float PAGE_AD_WIDTH_TO_HEIGHT_COEF = resources.getDimension(R.dimen.pagead_item_ratio);
        int stripeItemsWidth = LayoutUtils.getScreenWidth() - 2 * resources.getDimensionPixelSize(R.dimen.stripe_title_margin_left);
        return new Pair<>(stripeItemsWidth, (int) (stripeItemsWidth / PAGE_AD_WIDTH_TO_HEIGHT_COEF));
    }

    /**
     * Uses the same style-and-scaling choice as getNumColumns, but reads maximum text line counts
     * for items shown without a poster.
     */
    public static int getMaxLinesIfNoPoster(Context context, int thumbnailStyle, int posterScaling) {
        Resources resources = context.getResources();

        if (thumbnailStyle == StripeStyle.ITEM_HORIZONTAL) {
            return (posterScaling == StripeStyle.SCALING_SMALL ? resources.getInteger(R.integer.text_max_lines_horizontal_small_no_poster) :
                    (posterScaling == StripeStyle.SCALING_LARGE ? resources.getInteger(R.integer.text_max_lines_horizontal_large_no_poster) :
                            resources.getInteger(R.integer.text_max_lines_horizontal_medium_no_poster)));
        } else {
            return (posterScaling == StripeStyle.SCALING_SMALL ? resources.getInteger(R.integer.text_max_lines_vertical_small_no_poster) :
                    (posterScaling == StripeStyle.SCALING_LARGE ? resources.getInteger(R.integer.text_max_lines_vertical_large_no_poster) :
                            resources.getInteger(R.integer.text_max_lines_vertical_medium_no_poster)));
        }
    }

    /**
     * Returns source unchanged when it is null or empty or when placeholders is null; each key is
     * replaced literally at every occurrence, with no pattern matching.
     */
    public static String replacePlaceholders(String source, Map<String, String> placeholders) {
        if (!TextUtils.isEmpty(source) && placeholders != null) {
            // The LinkedHashMap copy keeps the iteration order of the caller's map.
            for (Iterator<Map.Entry<String, String>> iterator = new LinkedHashMap<>(placeholders).entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                // Each entry is removed from a copy once applied, so the caller's map stays as it
                // was. Entries apply in the map's iteration order, so a value containing a later
                // key is replaced again.
                source = source.replace(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }

        return source;
    }

    /**
     * Uses the configured live colour as is when it differs from the normal progress colour; when
     * both are equal, it lightens the live colour so live progress still stands out.
     */
    public static Drawable getLiveProgressColor(Context context) {
        int baseColor = context.getResources().getColor(R.color.progressbar_background_color);
        int normalColor = context.getResources().getColor(R.color.progressbar_color);
        int liveColor = context.getResources().getColor(R.color.progressbar_live_color);

        if (liveColor != normalColor) {
            return createLiveProgressBarDrawable(liveColor, baseColor);
        }

        float[] hsl = new float[3];
        ColorUtils.colorToHSL(liveColor, hsl);
        float shiftLevel = 0.2f;
        // Lightness goes up by 0.2 and is capped at 1.0, so 0.5 becomes 0.7 and 0.9 becomes 1.0
        // (white).
        if (hsl[2] + shiftLevel < 1.0f) {
            hsl[2] += shiftLevel;
        } else {
            hsl[2] = 1.0f;
        }
        int newLiveColor = ColorUtils.HSLToColor(hsl);

        return createLiveProgressBarDrawable(newLiveColor, baseColor);
    }

    /**
     * Builds a two-layer drawable: a solid background in progressiveColor and a fill in liveColor
     * clipped horizontally from the start edge, so the fill grows with the progress level.
     */
    private static Drawable createLiveProgressBarDrawable(int liveColor, int progressiveColor) {
        int[][] states = new int[][]{
                new int[]{},  // default
                new int[]{android.R.attr.state_selected}, // selected
        };

        int[] colors = new int[]{
                liveColor,
                liveColor
        };

        // Both states hold the same colour, so the fill is painted with liveColor.
        ColorStateList colorStateList = new ColorStateList(states, colors);
        Drawable progress = new ShapeDrawable();
        ((ShapeDrawable) progress).getPaint().setColor(colorStateList.getDefaultColor());
        progress = new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL);

        Drawable backgroundDrawable = new ColorDrawable(progressiveColor);

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = progress;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The background and progress ids let a ProgressBar find the layers it draws and the one
        // whose level it changes.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Reads the id cached in the preferences file named after the login class, and only when none
     * is stored takes it from the current session and stores it for later calls.
     */
    public static void setDeviceId(Context context, TextView deviceIdView) {
        String deviceId = context.getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE).getString("DEVICE_ID", null);
        if (deviceId == null) {
            if (ItvSession.getInstance().getSessionData() != null && ItvSession.getInstance().getSessionData().getDeviceId() != null) {
                deviceId = ItvSession.getInstance().getSessionData().getDeviceId();
                // apply writes the preference in the background, so the id is used right away
                // without waiting for the write.
                context.getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE).edit()
                        .putString("DEVICE_ID", deviceId).apply();
            }
        }

        // The view is only ever made visible here; with no id, or a null view, its visibility is
        // left as it was.
        if (deviceIdView != null && !TextUtils.isEmpty(deviceId)) {
            deviceIdView.setText(context.getString(R.string.generic_lbl_device_id) + " " + deviceId);
            deviceIdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any id that is not a key of LoginUtils.AVATARS shows the default avatar image.
     */
    public static void setAvatar(ImageView thumbnail, String userAvatarId) {
        if (LoginUtils.AVATARS.containsKey(userAvatarId)) {
            thumbnail.setImageResource(LoginUtils.AVATARS.get(userAvatarId));
        } else {
            thumbnail.setImageResource(R.drawable.log_in_avatar_00);
        }
    }

    /**
     * Returns the first account in list order that is marked primary, or null when the list is
     * null, empty or has none.
     */
    public static UserAccountObject getPrimaryAccount(List<UserAccountObject> accounts) {
        if (accounts != null) {
            for (UserAccountObject account : accounts) {
                if (account.isPrimaryAcc()) {
                    return account;
                }
            }
        }
        return null;
    }


    public static void toastShortMessage(View view, int msg) {
        toastMessage(view, msg, Snackbar.LENGTH_SHORT);
    }

    public static void toastLongMessage(View view, int msg) {
        toastMessage(view, msg, Snackbar.LENGTH_LONG);
    }

    public static void toastLongMessage(View view, String msg) {
        toastMessage(view, msg, Snackbar.LENGTH_LONG);
    }

    /**
     * The int overload takes a string resource id, the String overload the text itself; both style
     * and show the snackbar through showThemedSnackbar.
     */
    private static void toastMessage(View view, int msg, int duration) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        showThemedSnackbar(snackbar);
    }

    private static void toastMessage(View view, String msg, int duration) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        showThemedSnackbar(snackbar);
    }

    /**
     * Sets the text size in pixels from a dimension and caps the message lines from a resource,
     * then shows black text on a white background; show is the last call, so the styling is in
     * place before it appears.
     */
    private static void showThemedSnackbar(Snackbar snackbar) {
        Resources resources = snackbar.getContext().getResources();
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.typography_body1));
        snackbarTextView.setMaxLines(resources.getInteger(R.integer.snackbar_max_lines));
        snackbar.setTextColor(resources.getColor(R.color.black))
                .setBackgroundTint(resources.getColor(android.R.color.white))
                .show();
    }

    /**
     * Shows the success message only when the launching intent carries the
     * entitlementChanges.displayToast extra set to true; the snackbar is anchored to the
     * activity's content root view.
     */
    public static void showResyncMessageIfPostponed(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("entitlementChanges.displayToast", false)) {
            AppUtils.toastLongMessage(activity.findViewById(android.R.id.content), R.string.uiassignment_msg_nt_success);
        }
    }
}
