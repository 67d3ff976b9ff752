/*
 * Downloads, caches and parses a zipped branding package, then hands its logos, icons, title and
 * colors to the UI through getters. applyBranding(String, String) reuses the zip already on disk
 * when the stored file key or the server's MD5 matches. Otherwise it downloads the zip, then
 * unzips it into the cache folder. applyBrandingFromAssets does the same with the bundled asset.
 * Both end in the private applyBranding(Context, File), which reads branding.json, loads bitmaps,
 * fills the color fields from the JSON or from app resources, and builds per-category VOD
 * brandings. Throughout, the int -1, which is also Color.WHITE, marks a color as unset, and
 * fallback() fills such values from the default category branding.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vallenex.android.Bus;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Branding helper class.
 */
public class BrandingDataManager extends MultithreadedExecutor {

    private static final String TAG = "BrandingDataManager";

    /**
     * Name of the zip in the download folder, in the cache folder and in the assets; the MD5
     * comparison and clearBrandingData also find the file by this name.
     */
    private static final String BRANDING_FILE_NAME = "Android_Theme.zip";

    /**
     * JSON file expected at the top of the unzipped package; it holds the title, the image file
     * names, the colorList object and the categoryList array.
     */
    private static final String COLOR_LIST_PATH = "branding.json";

    /**
     * Key in the package-named preferences that stores the file key of the last downloaded zip;
     * when it matches, applyBranding skips the network entirely.
     */
    private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";

    /**
     * Only the file name under this key is used: it is written to the default preferences as
     * LOGIN_LOGO_FILE rather than decoded into a bitmap.
     */
    private static final String LOGIN_LOGO_TAG = "loginLogo";
    private static final String OPERATOR_LOGO_TAG = "operatorLogo";

    /**
     * Image keys: each value is a file name relative to the unzipped folder, read through
     * getBitmap and checked by resolveInside.
     */
    private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
    private static final String LIVE_TV_ICON_TAG = "liveTvIcon";
    private static final String VOD_ICON_TAG = "vodIcon";
    private static final String RECORDINGS_ICON_TAG = "recordingsIcon";

    /**
     * Optional; without it the title falls back to the application label.
     */
    private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";

    private static final String EPG_FILTER_CUTV_ICON_TAG = "epgFilterCutvIcon";
    private static final String EPG_FILTER_HLS_ICON_TAG = "epgFilterHlsIcon";
    private static final String EPG_FILTER_ALL_ICON_TAG = "epgFilterAllIcon";
    private static final String EPG_MARKER_CUTV_ICON_TAG = "epgMarkerCutvIcon";
    private static final String EPG_MARKER_NDVR_ICON_TAG = "epgMarkerNdvrIcon";


    /**
     * Key of the JSON object whose string values decode turns into the color fields below; when
     * the object is missing, every color takes its resource default.
     */
    private static final String COLOR_LIST_TAG = "colorList";
    /**
     * Content ID of the category entry that supplies fallback values for every other category;
     * mDefaultVodBranding also carries this ID.
     */
    private static final String DEFAULT = "DEFAULT";

    private static final String EPG_BACKGROUND_TAG = "epgBackground";
    private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
    private static final String EPG_TIME_SLOT_NOW_BACKGROUND_TAG = "epgTimeSlotNowBackground";
    private static final String EPG_SELECTED_TEXT_COLOR_TAG = "epgSelectedTextColor";
    private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
    private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
    private static final String BACKGROUND_TAG = "background";
    private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
    private static final String EPG_SECOND_LINE_TEXT_COLOR_TAG = "epgSecondLineTextColor";
    private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
    private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
    private static final String EPG_MARKER_CUTV_BACKGROUND_TAG = "epgMarkerCutvBackground";
    private static final String EPG_MARKER_NDVR_BACKGROUND_TAG = "epgMarkerNdvrBackground";
    private static final String EPG_MARKER_DEFAULT_BACKGROUND_TAG = "epgMarkerDefaultBackground";
    private static final String EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG = "epgChannelNumberBackground";
    private static final String CHANNEL_SELECTOR_COLOR_TAG = "playingChannelSelectionColor";
    private static final String TIMELINE_COLOR_TAG = "timelineColor";
    private static final String TIMELINE_MARKER_COLOR_TAG = "timelineMarkerColor";
    private static final String UNPLAYABLE_TEXT_COLOR_TAG = "unplayableScheduleTextColor";
    private static final String DEFAULT_PRIMARY_TEXT_COLOR_TAG = "primaryTextColor";
    private static final String FULLSCREEN_INFOBAR_TITLE_COLOR_TAG = "fullScreenInfoBarTitleColor";
    private static final String DETAILS_TITLE_TEXT_COLOR_TAG = "detailsTitleTextColor";
    private static final String SEARCH_TITLE_TEXT_COLOR_TAG = "searchTitleTextColor";
    private static final String RECORDINGS_TITLE_TEXT_COLOR_TAG = "recordingsTitleTextColor";
    private static final String DEFAULT_SECONDARY_TEXT_COLOR_TAG = "secondaryTextColor";
    private static final String SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String UNPLAYABLE_TINT_COLOR_TAG = "unplayableTintColor";

    /* Category VOD content branding */
    private static final String CATEGORY_LIST_TAG = "categoryList";
    /**
     * Required in each categoryList entry: the JSON constructor reads it with getString, so an
     * entry without it throws and ends category parsing.
     */
    private static final String VOD_CATEGORY_CONTENT_ID_TAG = "categoryId";
    private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";
    private static final String VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG = "categoryPrimaryTextColor";
    private static final String VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG = "categorySecondaryTextColor";
    private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
    private static final String VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG = "categoryWantsBackgroundGradient";
    private static final String VOD_CATEGORY_CELL_TEXT_COLOR_TAG = "categoryCellTextColor";
    private static final String VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG = "categoryCellSelectedTextColor";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_TAG = "categoryCellBackground";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG = "categoryCellSelectedBackground";
    /**
     * Same key strings as the top-level tab colors, but here they are read from each category
     * object instead of from colorList.
     */
    private static final String VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG = "selectedTabBackground";
    private static final String VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG = "nonselectedTabBackground";

    private final Context context;
    private final Bus bus;

    private Bitmap mLoginLogo = null;
    private Bitmap mOperatorLogo = null;

    private Bitmap mMainScreenLogo = null;
    private Bitmap mLiveTvIcon = null;
    private Bitmap mVodIcon = null;
    private Bitmap mRecordingsIcon = null;
    private String mMainScreenTitle = null;

    private Bitmap mEpgFilterCutvIcon = null;
    private Bitmap mEpgFilterHlsIcon = null;
    private Bitmap mEpgFilterAllIcon = null;
    private Bitmap mEpgMarkerCutvIcon = null;
    private Bitmap mEpgMarkerNdvrIcon = null;
    /**
     * Each color starts as Color.WHITE, whose int value is -1, the same value that fallback() and
     * the has... checks treat as unset; initializeColors replaces them with JSON or resource
     * colors.
     */
    private int mEpgBackground = Color.WHITE;
    private int mEpgSelectedBackground = Color.WHITE;
    private int mEpgTimeSlotNowBackground = Color.WHITE;
    private int mEpgSelectedTextColor = Color.WHITE;
    private int mEpgProgressBackground = Color.WHITE;
    private int mEpgProgressBar = Color.WHITE;
    private int mBackground = Color.WHITE;
    private int mEpgTextColor = Color.WHITE;
    private int mEpgSecondLineTextColor = Color.WHITE;
    private int mEpgRunningScheduleTextColor = Color.WHITE;
    private int mEpgGridColor = Color.WHITE;
    private int mEpgMarkerCutvBackground = Color.WHITE;
    private int mEpgMarkerNdvrBackground = Color.WHITE;
    private int mEpgMarkerDefaultBackground = Color.WHITE;
    private int mEpgChannelNumberBackground = Color.WHITE;
    private int mFullscreenInfoBarTitleColor = Color.WHITE;
    private int mChannelSelectorColor = Color.WHITE;
    private int mTimelineColor = Color.WHITE;
    private int mTimelineMarkerColor = Color.WHITE;
    private int mUnplayableTextColor = Color.WHITE;
    private int mTitleTextColor = Color.WHITE;
    private int mSearchTitleTextColor = Color.WHITE;
    private int mRecordingsTitleTextColor = Color.WHITE;
    private int mDetailsTitleTextColor = Color.WHITE;
    private int mContentTextColor = Color.WHITE;
    private int mSelectedTabTextColor = Color.WHITE;
    private int mNonSelectedTabTextColor = Color.WHITE;
    private int mUnplayableTintColor = Color.WHITE;

    /**
     * Per-category brandings searched by getBrandingForCategory; entries stay unique by content ID
     * because initializeCategories replaces an equal entry instead of adding a second one.
     */
    private final ArrayList<VodCategoryBranding> mCategoryBrandingList;

    /**
     * Set once any source (reused zip, download or assets) has supplied a package;
     * applyBranding(Context, File) reads branding.json only while it is true, and nothing here
     * sets it back to false.
     */
    private boolean brandingFound;

    /**
     * Screen density in dpi, captured at the start of applyBranding(String, String); getBitmap
     * scales images to it.
     */
    private int mScreenDensity;

    /**
     * Branding returned for unknown categories and merged into every parsed category; it is
     * rebuilt on each apply and on reset, so it is never null after construction.
     */
    private VodCategoryBranding mDefaultVodBranding;

    /**
     * Colors and icon for one VOD category, matched by content ID; a color field holding -1 counts
     * as unset, which the merging constructor and the has... methods rely on.
     */
    public class VodCategoryBranding {
        private final String mContentId;
        private final int mBackgroundColor;
        private final boolean mWantsGradientBackground;
        private final Bitmap mIcon;
        private final int mTitleTextColor;
        private final int mContentTextColor;
        private final int mCellTextColor;
        private final int mCellTextSelectedColor;
        private final int mCellBackgroundColor;
        private final int mCellBackgroundSelectedColor;
        private final int mSelectedTabTextColor;
        private final int mNonSelectedTabTextColor;
        private final int mSelectedTabBackground;
        private final int mNonSelectedTabBackground;

        /**
         * Stores values as given, including -1 for unset colors; used for the built-in entries and
         * by the merging constructor.
         */
        VodCategoryBranding(String contentId, int backgroundColor, boolean wantsGradientBackground, Bitmap icon, int titleTextColor, int contentTextColor, int cellTextColor, int cellTextSelectedColor, int cellBackgroundColor, int cellBackgroundSelectedColor, int selectedTabTextColor, int nonSelectedTabTextColor, int selectedTabBackground, int nonSelectedTabBackground) {
            mContentId = contentId;
            mBackgroundColor = backgroundColor;
            mWantsGradientBackground = wantsGradientBackground;
            mIcon = icon;
            mTitleTextColor = titleTextColor;
            mContentTextColor = contentTextColor;
            mCellTextColor = cellTextColor;
            mCellTextSelectedColor = cellTextSelectedColor;
            mCellBackgroundColor = cellBackgroundColor;
            mCellBackgroundSelectedColor = cellBackgroundSelectedColor;
            mSelectedTabTextColor = selectedTabTextColor;
            mNonSelectedTabTextColor = nonSelectedTabTextColor;
            mSelectedTabBackground = selectedTabBackground;
            mNonSelectedTabBackground = nonSelectedTabBackground;
        }

        /**
         * Parses one categoryList entry. A missing or empty color string yields Color.WHITE, which
         * is -1, so absent colors stay unset for a later fallback; the gradient flag defaults to
         * true. Any failure to read the icon leaves it null rather than failing the whole entry.
         */
        VodCategoryBranding(JSONObject jsonObject, File path) throws JSONException {
            InputStream inputStream = null;
            mContentId = jsonObject.getString(VOD_CATEGORY_CONTENT_ID_TAG);
            mBackgroundColor = decode(jsonObject.optString(VOD_CATEGORY_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            mWantsGradientBackground = jsonObject.optBoolean(VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG, true);
            mTitleTextColor = decode(jsonObject.optString(VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mContentTextColor = decode(jsonObject.optString(VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellTextColor = decode(jsonObject.optString(VOD_CATEGORY_CELL_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellTextSelectedColor = decode(jsonObject.optString(VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellBackgroundColor = decode(jsonObject.optString(VOD_CATEGORY_CELL_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            mCellBackgroundSelectedColor = decode(jsonObject.optString(VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG), Color.BLACK, Color.WHITE);
            mSelectedTabTextColor = decode(jsonObject.optString(VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mNonSelectedTabTextColor = decode(jsonObject.optString(VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mSelectedTabBackground = decode(jsonObject.optString(VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            mNonSelectedTabBackground = decode(jsonObject.optString(VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG), Color.BLACK, Color.WHITE);
            Bitmap icon;

            try {
                final String iconPath = jsonObject.optString(VOD_CATEGORY_ICON_TAG, null);
                if (iconPath != null) {
                    // resolveInside throws IOException for a name that leaves the branding folder,
                    // and the catch below turns that into a null icon.
                    inputStream = new FileInputStream(resolveInside(path, iconPath));
                    icon = BitmapFactory.decodeStream(inputStream);
                    ItvLog.i(TAG, "Main screen logo found");
                } else {
                    icon = null;
                }
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
                icon = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) { }
                }
            }
            mIcon = icon;
        }

        /**
         * Create branding instance and fall back to default branding values for any value that is missing in current branding.
         *
         * @param branding current branding
         * @param fallBackTo default branding
         */
        VodCategoryBranding(VodCategoryBranding branding, VodCategoryBranding fallBackTo) {
            // The content ID and the gradient flag are copied without fallback. Cell text color
            // falls back twice: with cell text -1 in both brandings, title -1 here and title
            // 0xFF112233 in the default, the inner fallbacks give -1 and 0xFF112233, and the outer
            // one picks 0xFF112233.
            this(
                    branding.mContentId,
                    fallback(branding.getBackgroundColor(), fallBackTo.getBackgroundColor()),
                    branding.wantsGradientBackground(),
                    branding.getIcon() != null ? branding.getIcon() : fallBackTo.getIcon(),
                    fallback(branding.getTitleTextColor(), fallBackTo.getTitleTextColor()),
                    fallback(branding.getContentTextColor(), fallBackTo.getContentTextColor()),
                    fallback(
                            fallback(branding.getCellTextColor(), fallBackTo.getCellTextColor()),
                            fallback(branding.getTitleTextColor(), fallBackTo.getTitleTextColor())
                    ),
                    fallback(branding.getCellTextSelectedColor(), fallBackTo.getCellTextSelectedColor()),
                    fallback(branding.getCellBackgroundColor(), fallBackTo.getCellBackgroundColor()),
                    fallback(branding.getCellBackgroundSelectedColor(), fallBackTo.getCellBackgroundSelectedColor()),
                    fallback(branding.getSelectedTabTextColor(), fallBackTo.getSelectedTabTextColor()),
                    fallback(branding.getNonSelectedTabTextColor(), fallBackTo.getNonSelectedTabTextColor()),
                    fallback(branding.getSelectedTabBackground(), fallBackTo.getSelectedTabBackground()),
                    fallback(branding.getNonSelectedTabBackground(), fallBackTo.getNonSelectedTabBackground())
            );
        }

        public String getContentId() {
            return mContentId;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public int getTitleTextColor() {
            return mTitleTextColor;
        }

        public int getContentTextColor() {
            return mContentTextColor;
        }

        public int getCellTextColor() {
            return mCellTextColor;
        }

        public int getCellTextSelectedColor() {
            return mCellTextSelectedColor;
        }

        public int getCellBackgroundColor() {
            return mCellBackgroundColor;
        }

        public int getCellBackgroundSelectedColor() {
            return mCellBackgroundSelectedColor;
        }

        public int getSelectedTabTextColor() {
            return mSelectedTabTextColor;
        }

        public int getNonSelectedTabTextColor() {
            return mNonSelectedTabTextColor;
        }

        public int getSelectedTabBackground() {
            return mSelectedTabBackground;
        }

        public int getNonSelectedTabBackground() {
            return mNonSelectedTabBackground;
        }

        /**
         * decode rewrites the strings "#FFFFFF" and "#FFFFFFFF" to a near-white before parsing, so
         * a configured white does not show up here as a missing color.
         */
        public boolean hasBackgroundColor() {
            return mBackgroundColor != -1;
        }

        public boolean wantsGradientBackground() {
            return mWantsGradientBackground;
        }

        public boolean hasIcon() {
            return mIcon != null;
        }

        public boolean hasTitleTextColor() {
            return mTitleTextColor != -1;
        }

        public boolean hasContentTextColor() {
            return mContentTextColor != -1;
        }

        public boolean hasCellTextColor() {
            return mCellTextColor != -1;
        }

        public boolean hasCellBackgroundColor() {
            return mCellBackgroundColor != -1;
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            // Equality uses the content ID alone, so two brandings with the same ID but different
            // colors are equal; indexOf in initializeCategories and the DEFAULT check depend on
            // this.
            if (mContentId != null && obj != null && obj instanceof VodCategoryBranding) {
                isEqual = mContentId.equals(((VodCategoryBranding) obj).mContentId);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            // Hashes only the content ID, matching equals.
            return mContentId.hashCode();
        }
    }

    /**
     * Stores its collaborators and installs the built-in category brandings; no branding is loaded
     * until one of the apply methods runs.
     */
    public BrandingDataManager(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        mCategoryBrandingList = new ArrayList<>();
        //must be defined before mDefaultVodBranding, but after context.
        resetCategoryBranding();
    }

    /**
     * Restores the built-in pair: a "-1" category that uses the recommended_category_background
     * resource, and a DEFAULT branding whose colors are all Color.WHITE, meaning unset, with no
     * icon. A branding.json entry with ID "-1" later replaces the built-in one.
     */
    private void resetCategoryBranding() {
        mCategoryBrandingList.clear();
        int recommendedCategoryBackground = ResourcesCompat.getColor(
                context.getResources(), R.color.recommended_category_background, null
        );
        mCategoryBrandingList.add(new VodCategoryBranding("-1",
                recommendedCategoryBackground,
                true,
                null,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                recommendedCategoryBackground,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                recommendedCategoryBackground,
                recommendedCategoryBackground
        ));

        mDefaultVodBranding = new VodCategoryBranding(DEFAULT, Color.WHITE,
                false,
                null,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE
        );
    }

    /**
     * Chooses the zip's source, then unzips and applies it. A non-null newFileKey equal to the
     * stored key reuses the zip on disk; failing that, a server MD5 equal to the local zip's
     * reuses it; otherwise the zip at serverUrl is downloaded over the local copy and newFileKey
     * is stored. A non-200 download removes the branding files and returns, leaving the branding
     * in memory as it was.
     */
    public void applyBranding(String newFileKey, @NonNull String serverUrl) {
        ItvLog.d(TAG, "Getting branding from " + serverUrl);
        File path;
        File cachePath;
        // The checksum comes from the same URL with ".md5" appended, so ".../theme.zip" becomes
        // ".../theme.zip.md5".
        final String md5ServerUrl = serverUrl + ".md5";

        InputStream inputStream = null;
        OutputStream outputStream = null;

        // Captured before any bitmap is decoded, since getBitmap compares each image's authored
        // density against it.
        mScreenDensity = context.getResources().getDisplayMetrics().densityDpi;

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // An empty string when nothing has been stored yet, so the comparison below never calls
        // equals on null.
        final String prevFileKey = preferences.getString(BRANDING_FILE_KEY, "");

        // The zip lives in the external downloads folder, or in the internal files folder when
        // external storage is unavailable; its contents are unzipped into a cache folder chosen
        // the same way.
        path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (path == null) {
            path = context.getFilesDir();
        }

        cachePath = context.getExternalCacheDir();
        if (cachePath == null) {
            cachePath = context.getCacheDir();
        }

        // unzip writes into cachePath, so the folder is created here when missing; the result of
        // mkdirs is not checked.
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }

        // Same key as the last download: the zip on disk is taken as current and no request is
        // made.
        if (newFileKey != null && prevFileKey.equals(newFileKey)) {
            brandingFound = true;
        } else {
            // Inside this else branch the condition always holds, since the key is either null or
            // differs from the stored one.
            if (newFileKey != null && !prevFileKey.equals(newFileKey) || newFileKey == null) {
                ItvLog.i(TAG, "Trying to get branding md5 checksum");
                String md5String;
                String md5File;
                boolean md5match = false;
                try {
                    // A failed request or a non-200 answer leaves md5match false, which leads to a
                    // full download below.
                    Communicator.HttpResponse response = bus.http.get(new URL(md5ServerUrl), null);
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        md5String = response.read();
                        try {
                            // Throws when no local zip exists yet; the catch counts that as a
                            // mismatch.
                            md5File = ZipUtil.getMD5Checksum(new File(path, BRANDING_FILE_NAME));
                            ItvLog.d(TAG, "MD5 on server    : " + md5String);
                            ItvLog.d(TAG, "MD5 of local file: " + md5File);
                            // The server text is trimmed and compared without regard to case, so a
                            // trailing newline or upper-case hex still matches.
                            if (md5String.trim().equalsIgnoreCase(md5File)) {
                                md5match = true;
                                brandingFound = true;
                                ItvLog.d(TAG, "using previously downloaded branding");
                            }
                        } catch (Exception e1) {
                            md5match = false;
                        }
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                ItvLog.d(TAG, "MD5 is matching: " + md5match);
                if (!md5match) {
                    ItvLog.i(TAG, "Trying to get branding from server");
                    try {
                        // Streams the response directly over the previous zip in the download
                        // folder, 1024 bytes at a time.
                        Communicator.HttpResponse response = bus.http.get(new URL(serverUrl), null);
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            inputStream = new BufferedInputStream(response.stream);
                            outputStream = new FileOutputStream(new File(path, BRANDING_FILE_NAME));

                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, count);
                            }
                            outputStream.flush();
                            outputStream.close();

                            response.close();

                            // The key is stored only after the file has been fully written, so an
                            // IOException during the download never records the new key.
                            preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(BRANDING_FILE_KEY, newFileKey);
                            editor.apply();

                            brandingFound = true;

                            ItvLog.i(TAG, "Using branding from server");
                        } else {
                            response.close();
                            // Only the branding files are removed; the branding already in memory
                            // stays as it was.
                            clearBrandingData(cachePath);
                            clearBrandingData(path);
                            return;
                        }
                    } catch (IOException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
            }
        }
        // Reached after any of the three sources, or with brandingFound still true from an earlier
        // call; the zip is unzipped into cachePath again before every parse.
        if (brandingFound) {
            try {
                ZipUtil.unzip(new File(path, BRANDING_FILE_NAME), cachePath);

                applyBranding(context.getApplicationContext(), cachePath);
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    public void applyBrandingFromAssets(Context context) {
        // Falls back to the internal cache when external storage isn't mounted, as applyBranding
        // does.
        File cachePath = context.getExternalCacheDir();
        getBrandingFromAssets(context, cachePath != null ? cachePath : context.getCacheDir());
    }

    /**
     * Copies the bundled zip into the cache folder, unzips it there and marks branding as found.
     * applyBranding(Context, File) runs even when copying or unzipping failed; if brandingFound is
     * still false, branding.json is skipped and every color comes from resources.
     */
    private void getBrandingFromAssets(Context context, File cachePath) {
        ItvLog.i(TAG, "Trying to get branding from assets");
        File brandingFile = new File(cachePath, BRANDING_FILE_NAME);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The output file is opened before the asset, so a missing asset still leaves an empty
            // zip file in the cache folder.
            outputStream = new FileOutputStream(brandingFile);
            inputStream = context.getAssets().open(BRANDING_FILE_NAME);

            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            // FileOutputStream has no buffer of its own, so every byte is already in the file when
            // unzip reads it, even though the stream is closed only in finally.
            ZipUtil.unzip(brandingFile, cachePath);
            brandingFound = true;
            ItvLog.i(TAG, "Using branding from assets");
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) { }
            }
        }
        applyBranding(context, cachePath);
    }

    /**
     * Deletes the branding zip and branding.json in the directory. Other entries stay, since the
     * internal folders used without external storage hold the app's other files. Failures are
     * only logged.
     */
    private void clearBrandingData(File dir) {
        ItvLog.i(TAG, "Wiping branding files");
        // listFiles returns null when dir is not a readable directory, in which case nothing is
        // deleted.
        File[] cFiles = dir.listFiles();
        if (cFiles != null) {
            for (File cFile : cFiles) {
                boolean isBranding = cFile.getName().equals(BRANDING_FILE_NAME) || cFile.getName().equals(COLOR_LIST_PATH);
                if (isBranding && !cFile.delete()) {
                    ItvLog.e(TAG, "Wiping branding files");
                }
            }
        }
    }

    /**
     * Turns the unzipped folder into state. When brandingFound is true it parses branding.json (a
     * failure leaves jsonObject null and is logged), sets the title, loads each image and records
     * the login logo's file name. The colors, the default category branding and the categories are
     * set in every case, so without a package every color comes from app resources.
     */
    private void applyBranding(Context context, File path) {
        InputStream inputStream = null;

        String textFile;
        JSONObject jsonObject = null;
        JSONObject colors = null;
        JSONArray categories = null;

        if (brandingFound) {
            try {
                inputStream = new FileInputStream(new File(path, COLOR_LIST_PATH));
                // The bytes are decoded once at the end, so a character split between two reads
                // stays whole.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                textFile = bytes.toString();
                inputStream.close();
                // When parsing fails here, colors and categories stay null as well: the colors
                // then fall back to resources and the category list keeps its entries.
                jsonObject = new JSONObject(textFile);
                colors = jsonObject.optJSONObject(COLOR_LIST_TAG);
                categories = jsonObject.optJSONArray(CATEGORY_LIST_TAG);

                ItvLog.i(TAG, "Branding params parsed");
            } catch (IOException | JSONException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
            }

            //string branding section
            if (jsonObject != null) {
                // optString with a null fallback returns null for a missing key, and the next
                // check then substitutes the application label.
                mMainScreenTitle = jsonObject.optString(MAIN_SCREEN_TITLE_TAG, null);
                ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
            }
            if (mMainScreenTitle == null) {
                mMainScreenTitle = getDefaultAppTitle();
            }

            //icon branding section
            mOperatorLogo = getBitmap(path, jsonObject, OPERATOR_LOGO_TAG, DisplayMetrics.DENSITY_XXHIGH, mOperatorLogo);
            mMainScreenLogo = getBitmap(path, jsonObject, MAIN_SCREEN_LOGO_TAG, mScreenDensity, mMainScreenLogo);
            mLiveTvIcon = getBitmap(path, jsonObject, LIVE_TV_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mLiveTvIcon);
            mVodIcon = getBitmap(path, jsonObject, VOD_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mVodIcon);
            mRecordingsIcon = getBitmap(path, jsonObject, RECORDINGS_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mRecordingsIcon);
            mEpgFilterCutvIcon = getBitmap(path, jsonObject, EPG_FILTER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterCutvIcon);
            mEpgFilterHlsIcon = getBitmap(path, jsonObject, EPG_FILTER_HLS_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterHlsIcon);
            mEpgFilterAllIcon = getBitmap(path, jsonObject, EPG_FILTER_ALL_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterAllIcon);
            mEpgMarkerCutvIcon = getBitmap(path, jsonObject, EPG_MARKER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerCutvIcon);
            mEpgMarkerNdvrIcon = getBitmap(path, jsonObject, EPG_MARKER_NDVR_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerNdvrIcon);

            // The login logo is not decoded here; only its file name goes to the default
            // preferences, and a missing key stores null.
            String loginFilename = jsonObject != null ? jsonObject.optString(LOGIN_LOGO_TAG, null) : null;
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LOGIN_LOGO_FILE", loginFilename);
            editor.apply();
        }

        Resources resources = context.getResources();

        //color branding section
        initializeColors(colors, resources);

        //section for category vod content
        mDefaultVodBranding = new VodCategoryBranding(
                DEFAULT,
                getBackground(),
                false,
                null,
                getTitleTextColor(),
                getContentTextColor(),
                getTitleTextColor(),
                -1,
                -1,
                -1,
                getSelectedTabTextColor(),
                getNonSelectedTabTextColor(),
                -1,
                -1
        );

        // Categories are merged over a default built from the global colors just set: its cell
        // text takes the title color, and its cell and tab background colors are -1 so that a
        // DEFAULT entry can fill them. Without a categoryList, the list keeps whatever entries it
        // already had.
        if (categories != null) {
            initializeCategories(categories, path);
        }
    }

    @ColorInt
    private int getColorFromRes(Resources resources, @ColorRes int colorId) {
        // A null theme resolves the plain resource color.
        return ResourcesCompat.getColor(resources, colorId, null);
    }

    /**
     * Each field gets its colorList string decoded with the given alpha term, or the matching app
     * resource color when colors is null, the key is missing or empty, or parsing fails. Most
     * fields use Color.BLACK; the channel selector, the two timeline colors and the unplayable
     * tint use other alpha terms, which only matter for strings not nine characters long.
     */
    private void initializeColors(JSONObject colors, Resources resources) {
        mEpgBackground = decode(colors, EPG_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_background_color));

        mEpgSelectedBackground = decode(colors, EPG_SELECTED_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_selected_background_color));

        mEpgTimeSlotNowBackground = decode(colors, EPG_TIME_SLOT_NOW_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_time_slot_now_background_color));

        mEpgSelectedTextColor = decode(colors, EPG_SELECTED_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_selected_text_color));

        mEpgProgressBackground = decode(colors, EPG_PROGRESS_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_progress_background_color));

        mEpgProgressBar = decode(colors, EPG_PROGRESS_BAR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_progress_bar_color));

        mBackground = decode(colors, BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.common_background));

        mEpgTextColor = decode(colors, EPG_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_text_color));

        mEpgSecondLineTextColor = decode(colors, EPG_SECOND_LINE_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_second_line_text_color));

        mEpgRunningScheduleTextColor = decode(colors, EPG_RUNNING_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_running_schedule_text_color));

        mEpgGridColor = decode(colors, EPG_GRID_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_grid_color));

        mChannelSelectorColor = decode(colors, CHANNEL_SELECTOR_COLOR_TAG, 0x80000000,
                getColorFromRes(resources, R.color.epg_playing_channel_color));

        mTimelineColor = decode(colors, TIMELINE_COLOR_TAG, 0x55000000,
                getColorFromRes(resources, R.color.epg_timeline_color));

        mTimelineMarkerColor = decode(colors, TIMELINE_MARKER_COLOR_TAG, 0x55000000,
                getColorFromRes(resources, R.color.epg_timeline_marker_color));

        mUnplayableTextColor = decode(colors, UNPLAYABLE_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_unplayable_text_color));

        mTitleTextColor = decode(colors, DEFAULT_PRIMARY_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.title_text_color));

        mSearchTitleTextColor = decode(colors, SEARCH_TITLE_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.search_title_text_color));

        mRecordingsTitleTextColor = decode(colors, RECORDINGS_TITLE_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.recordings_title_text_color));

        mDetailsTitleTextColor = decode(colors, DETAILS_TITLE_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.phone_details_title_color));

        mContentTextColor = decode(colors, DEFAULT_SECONDARY_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.content_text_color));

        mSelectedTabTextColor = decode(colors, SELECTED_TAB_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.selected_tab_text_color));

        mNonSelectedTabTextColor = decode(colors, NONSELECTED_TAB_TEXT_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.not_selected_tab_text_color));

        mUnplayableTintColor = decode(colors, UNPLAYABLE_TINT_COLOR_TAG, 0xCC000000,
                getColorFromRes(resources, R.color.unplayable_tint_color));

        mEpgMarkerCutvBackground = decode(colors, EPG_MARKER_CUTV_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_cutv_channel_marker_color));

        mEpgMarkerNdvrBackground = decode(colors, EPG_MARKER_NDVR_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_ndvr_channel_marker_color));

        mEpgMarkerDefaultBackground = decode(colors, EPG_MARKER_DEFAULT_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_default_channel_marker_color));

        mEpgChannelNumberBackground = decode(colors, EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.epg_channel_number_background_color));

        mFullscreenInfoBarTitleColor = decode(colors, FULLSCREEN_INFOBAR_TITLE_COLOR_TAG, Color.BLACK,
                getColorFromRes(resources, R.color.full_screen_info_bar_title_color));
    }

    /**
     * Loads the image named under key from the folder and scales it from initialDensity to the
     * screen density; a 48-pixel icon declared mdpi (160) decodes to 144 pixels on a 480 dpi
     * screen. With equal densities options stays null and the image is decoded as stored. A
     * missing key, a path outside the folder, an unreadable file or an undecodable image each
     * return inDefaultCase.
     */
    private Bitmap getBitmap(File path, JSONObject jsonObject, String key, int initialDensity, Bitmap inDefaultCase) {
        InputStream inputStream = null;
        String logoFilename;
        Bitmap temporaryBitmap = null;
        Bitmap bitmap;

        if (jsonObject != null) {
            logoFilename = jsonObject.optString(key, null);
        } else {
            logoFilename = null;
        }

        if (logoFilename != null) {
            try {
                inputStream = new FileInputStream(resolveInside(path, logoFilename));
                BitmapFactory.Options options = null;
                if (initialDensity != mScreenDensity) {
                    options = new BitmapFactory.Options();
                    options.inDensity = initialDensity;
                    options.inTargetDensity = mScreenDensity;
                    options.inScaled = true;
                }
                temporaryBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                ItvLog.i(TAG, key + " icon found");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) { }
                }
            }
        }
        if (temporaryBitmap == null) {
            bitmap = inDefaultCase;
        } else {
            bitmap = temporaryBitmap;
        }
        return bitmap;
    }

    /**
     * A null colors means there was no colorList; a missing key gives null from optString, and the
     * string overload returns defaultColor for it.
     */
    private int decode(JSONObject colors, String name, int defaultAlpha, @ColorInt int defaultColor) {
        if (colors == null) {
            return defaultColor;
        }
        String color = colors.optString(name, null);
        return decode(color, defaultAlpha, defaultColor);
    }

    /**
     * Parses with Color.parseColor, returning defaultColor for null, empty or rejected strings.
     * For a nine-character string such as "#80FF0000", alpha is 0 and the parsed 0x80FF0000 is
     * used as is; for any other length, defaultAlpha is added to the parsed int.
     */
    private static int decode(String colorString, int defaultAlpha, int defaultColor) {
        int color = defaultColor;

        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }

        // Pure white parses to 0xFFFFFFFF, which as an int is -1, the unset marker; swapping in
        // FEFEFE keeps a configured white from being treated as missing, so "#FFFFFFFF" yields
        // 0xFFFEFEFE.
        if (colorString.equalsIgnoreCase("#FFFFFF")) {
            colorString = "#FEFEFE";
        } else if (colorString.equalsIgnoreCase("#FFFFFFFF")) {
            colorString = "#FFFEFEFE";
        }

        final int length = colorString.length();
        int alpha = defaultAlpha;
        if (length == 9) {
            alpha = 0x00;
        }

        try {
            color = Color.parseColor(colorString) + alpha;
        } catch (IllegalArgumentException e) {
            ItvLog.e(TAG, e.toString());
        }

        return color;
    }

    public Bitmap getLoginLogo() {
        return mLoginLogo;
    }

    /**
     * The first pass finds the first entry whose categoryId is DEFAULT and merges it over
     * mDefaultVodBranding, so the second pass already sees the package's defaults. The second pass
     * parses every entry, skips the DEFAULT one, fills each entry's unset values from the default
     * and replaces an entry with the same ID or appends. A JSONException, such as an entry without
     * categoryId, ends parsing; entries already merged stay.
     */
    private void initializeCategories(JSONArray categories, File path) {
        final int categoriesNumber = categories.length();
        try {
            for (int i = 0; i < categoriesNumber; i++) {
                JSONObject object = categories.getJSONObject(i);
                if (DEFAULT.equals(object.getString(VOD_CATEGORY_CONTENT_ID_TAG))) {
                    final VodCategoryBranding defaultBranding = new VodCategoryBranding(object, path);
                    mDefaultVodBranding = new VodCategoryBranding(defaultBranding, mDefaultVodBranding);
                    break;
                }
            }

            for (int i = 0; i < categoriesNumber; i++) {
                JSONObject jsonObject = categories.getJSONObject(i);
                VodCategoryBranding branding = new VodCategoryBranding(jsonObject, path);
                if (!branding.equals(mDefaultVodBranding)) {
                    branding = new VodCategoryBranding(branding, mDefaultVodBranding);
                    // indexOf relies on equals, which compares only content IDs, so a later entry
                    // with a repeated ID overwrites the earlier one and an entry with ID "-1"
                    // replaces the built-in one.
                    final int currentBrandingIndex = mCategoryBrandingList.indexOf(branding);
                    if (currentBrandingIndex == -1) {
                        mCategoryBrandingList.add(branding);
                    } else {
                        mCategoryBrandingList.set(currentBrandingIndex, branding);
                    }
                }
            }
        } catch (JSONException e) {
            ItvLog.e(TAG, "Unable to parse VOD branding categories", e);
        }
    }

    @NonNull
    public VodCategoryBranding getBrandingForCategory(CommonInfo info) {
        if (info != null) {
            ItvLog.d(TAG, "Trying to find branding color for " + info.getTitle());
            for (VodCategoryBranding categoryBranding : mCategoryBrandingList) {
                if (categoryBranding.mContentId.equals(info.getContentId())) {
                    ItvLog.d(TAG, "Branding color found: " + categoryBranding.mBackgroundColor);
                    return categoryBranding;
                }
            }
        }
        ItvLog.d(TAG, "Branding color not found for " + info);
        return mDefaultVodBranding;
    }

    public Bitmap getOperatorLogo() {
        return mOperatorLogo;
    }

    public Bitmap getMainScreenLogo() {
        return mMainScreenLogo;
    }

    public Bitmap getLiveTvIcon() {
        return mLiveTvIcon;
    }

    public Bitmap getVodIcon() {
        return mVodIcon;
    }

    public Bitmap getRecordingsIcon() {
        return mRecordingsIcon;
    }

    public Bitmap getEpgFilterCutvIcon() {
        return mEpgFilterCutvIcon;
    }

    public Bitmap getEpgFilterHlsIcon() {
        return mEpgFilterHlsIcon;
    }

    public Bitmap getEpgFilterAllIcon() {
        return mEpgFilterAllIcon;
    }

    public Bitmap getEpgMarkerCutvIcon() {
        return mEpgMarkerCutvIcon;
    }

    public Bitmap getEpgMarkerNdvrIcon() {
        return mEpgMarkerNdvrIcon;
    }

    /**
     * Null before branding has been applied with brandingFound set and after resetBranding;
     * otherwise it is the JSON title or the application label.
     */
    public String getTitle() {
        return mMainScreenTitle;
    }

    @ColorInt
    public int getEpgBackground() {
        return mEpgBackground;
    }

    @ColorInt
    public int getEpgSelectedBackground() {
        return mEpgSelectedBackground;
    }

    @ColorInt
    public int getEpgTimeSlotNowBackground() {
        return mEpgTimeSlotNowBackground;
    }

    @ColorInt
    public int getEpgSelectedTextColor() {
        return mEpgSelectedTextColor;
    }

    @ColorInt
    public int getEpgProgressBackground() {
        return mEpgProgressBackground;
    }

    @ColorInt
    public int getEpgProgressBar() {
        return mEpgProgressBar;
    }

    @ColorInt
    public int getBackground() {
        return mBackground;
    }

    @ColorInt
    public int getEpgTextColor() {
        return mEpgTextColor;
    }

    @ColorInt
    public int getEpgSecondLineTextColor() {
        return mEpgSecondLineTextColor;
    }

    @ColorInt
    public int getEpgRunningScheduleTextColor() {
        return mEpgRunningScheduleTextColor;
    }

    @ColorInt
    public int getEpgGridColor() {
        return mEpgGridColor;
    }

    @ColorInt
    public int getChannelSelectorColor() {
        return mChannelSelectorColor;
    }

    @ColorInt
    public int getTimelineColor() {
        return mTimelineColor;
    }

    @ColorInt
    public int getTimelineMarkerColor() {
        return mTimelineMarkerColor;
    }

    @ColorInt
    public int getUnplayableTextColor() {
        return mUnplayableTextColor;
    }

    @ColorInt
    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    @ColorInt
    public int getSearchTitleTextColor() {
        return mSearchTitleTextColor;
    }

    @ColorInt
    public int getRecordingsTitleTextColor() {
        return mRecordingsTitleTextColor;
    }

    @ColorInt
    public int getDetailsTitleTextColor() {
        return mDetailsTitleTextColor;
    }

    @ColorInt
    public int getContentTextColor() {
        return mContentTextColor;
    }

    @ColorInt
    public int getSelectedTabTextColor() {
        return mSelectedTabTextColor;
    }

    @ColorInt
    public int getNonSelectedTabTextColor() {
        return mNonSelectedTabTextColor;
    }

    @ColorInt
    public int getUnplayableTintColor() {
        return mUnplayableTintColor;
    }

    @ColorInt
    public int getEpgMarkerCutvBackground() {
        return mEpgMarkerCutvBackground;
    }

    @ColorInt
    public int getEpgMarkerNdvrBackground() {
        return mEpgMarkerNdvrBackground;
    }

    @ColorInt
    public int getEpgMarkerDefaultBackground() {
        return mEpgMarkerDefaultBackground;
    }

    @ColorInt
    public int getEpgChannelNumberBackground() {
        return mEpgChannelNumberBackground;
    }

    @ColorInt
    public int getFullscreenInfoBarTitleColor() {
        return mFullscreenInfoBarTitleColor;
    }

    /**
     * Application label of this package, used when branding.json has no title.
     */
    private String getDefaultAppTitle() {
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final CharSequence applicationTitle = packageManager.getApplicationLabel(applicationInfo);
        return applicationTitle.toString();
    }

    /**
     * Clears the bitmaps and the title and sets the listed color fields to -1, which is also
     * Color.WHITE; color fields not listed keep their values. The category brandings return to the
     * built-in pair, and brandingFound is left unchanged.
     */
    public void resetBranding() {
        ItvLog.w(TAG, "Resetting branding");
        mLoginLogo = null;
        mOperatorLogo = null;
        mMainScreenLogo = null;
        mLiveTvIcon = null;
        mVodIcon = null;
        mRecordingsIcon = null;
        mMainScreenTitle = null;
        mEpgFilterCutvIcon = null;
        mEpgFilterHlsIcon = null;
        mEpgFilterAllIcon = null;
        mEpgMarkerCutvIcon = null;
        mEpgMarkerNdvrIcon = null;
        mEpgBackground = -1;
        mEpgSelectedBackground = -1;
        mEpgProgressBackground = -1;
        mEpgProgressBar = -1;
        mBackground = -1;
        mEpgTextColor = -1;
        mEpgRunningScheduleTextColor = -1;
        mEpgGridColor = -1;
        mEpgMarkerCutvBackground = -1;
        mEpgMarkerNdvrBackground = -1;
        mEpgMarkerDefaultBackground = -1;
        mChannelSelectorColor = -1;
        mTimelineColor = -1;
        mTimelineMarkerColor = -1;
        mUnplayableTextColor = -1;
        mTitleTextColor = -1;
        mContentTextColor = -1;
        mSelectedTabTextColor = -1;
        mNonSelectedTabTextColor = -1;
        mUnplayableTintColor = -1;
        resetCategoryBranding();
    }

    /**
     * -1 is the unset marker: fallback(-1, 0xFF00FF00) gives 0xFF00FF00, while
     * fallback(0xFF000000, x) keeps 0xFF000000.
     */
    private static int fallback(int field, int fallback) {
        return field == -1 ? fallback : field;
    }

    /**
     * Canonicalizes base (the current directory when base is null) and base joined with name,
     * resolving ".." and symbolic links, then accepts the file only when base is one of its
     * ancestors. "img/logo.png" passes, while "../x.png" resolves beside base and throws. A name
     * that resolves to base itself, such as ".", also throws, since only parents are checked.
     */
    private static File resolveInside(File base, String name) throws IOException {
        final File baseDir = (base != null ? base : new File("")).getCanonicalFile();
        final File file = new File(baseDir, name).getCanonicalFile();
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(baseDir)) {
                return file;
            }
        }
        throw new IOException("File is outside of branding folder: " + name);
    }

    /**
     * Empty override; the bitmaps and branding state are left in place.
     */
    @Override
    public void cleanup() {
        /*NoOp*/
    }
}
