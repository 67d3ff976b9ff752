/*
 * Builds and fills the views of a details screen for videos, programs and recordings. Image
 * loading nests ImagePromise requests of several usages for an item, its season and its series. It
 * stores the chain on the ImageView's tag so the next load can unsubscribe from it, and a callback
 * picks the scale type and a blurred backdrop from the usage that arrived. Button helpers build a
 * column holding an icon and a two-line title, sized by tablet or phone rules, with a theme ripple
 * resolved once and cached statically. Other helpers set titles, quota and progress bars, tablet
 * widths and the details toolbar. They also format millisecond times with a pattern from
 * getDurationFormat, which formatTime matches by its length.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.RecordingOptionFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.views.DetailsDownloadInfoView;
import com.vallenex.android.itvfusion.devices.shared.views.LinearLayoutButton;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.Locale;

/**
 * Only static helpers; borderlessRipple and REQUEST_GROUP are static, so their values are shared
 * by every caller in the process.
 */
public class DetailsInfoUtils {

    private static final String TAG = "DetailsInfoUtils";
    /**
     * Fraction of the display width given to the title, progress, quota and asset sections on
     * tablets; at 1920 px wide they become 1267 px (1267.2 truncated).
     */
    public static final double TABLET_WIDTH_RATIO = 0.66;

    private static int REQUEST_GROUP = 1;
    /**
     * Cached theme resource id for the borderless ripple; 0 means not yet resolved, see
     * getBorderlessRippleRes.
     */
    private static int borderlessRipple;

    /**
     * Loads an image for info into image at the given size and hands results to promiseCallback.
     * Any promise left on the view's tag by an earlier call is first unsubscribed from this
     * callback. This happens even when the size check then stops the load, so an earlier request
     * cannot deliver to the same callback afterwards.
     */
    public static void promiseLoadImages(ImageView image, CommonInfo info, int width, int height, Promise.UICallback<ImagePromise.Result> promiseCallback, ItvEdgeManager mgr) {
        Functions.F1 transformer = Promise.IDENTITY_TRANSFORMER;

        unsubscribePromise(image, promiseCallback);

        // A zero width or height means no request is made and the view keeps whatever it showed
        // before.
        if ((width == 0) || (height == 0)) return;

        CommonInfo season;
        CommonInfo series;
        // For a VOD asset the season and series are taken from it; for any other info all three
        // levels use the same object, so the season and series requests repeat the item's own.
        boolean isEpisode = info instanceof ItvVodAssetObject;
        if (isEpisode) {
            season = ((ItvVodAssetObject) info).getSeason();
            series = ((ItvVodAssetObject) info).getSeries();
        } else {
            season = info;
            series = info;
        }

        ImagePromise primaryDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(info).setImageUsage(ImageUsage.DETAILS));
        ImagePromise primarySdescImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(info).setImageUsage(ImageUsage.S_DESC));
        ImagePromise primaryBrowseImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(info).setImageUsage(ImageUsage.BROWSE));
        // Requests are nested with the identity transformer: the item's S_DESC request is
        // outermost, then DETAILS, then BROWSE.
        Promise result = primarySdescImage.then(transformer, primaryDetailsImage.then(transformer, primaryBrowseImage));

        ImagePromise seasonDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(season).setImageUsage(ImageUsage.DETAILS));
        ImagePromise seriesDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(series).setImageUsage(ImageUsage.DETAILS));
        ImagePromise seasonBrowseImage = new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(season).setImageUsage(ImageUsage.BROWSE));
        // The season and series requests are appended after the item chain, ordered season
        // DETAILS, season BROWSE, series DETAILS.
        result = result.then(transformer, seasonDetailsImage.then(transformer, seasonBrowseImage.then(transformer, seriesDetailsImage)));

        // For episodes the chain built above is replaced, not extended: result becomes the item's
        // S_DESC request followed by an S_DESC request filtered by the episode-list tag sets with
        // the default image turned off.
        if (isEpisode) {
            result = primarySdescImage.then(transformer,
                    new ImagePromise(new ImageRequest.Builder(mgr, width, height).setCommonInfo(info)
                            .addTagsMandatory(ImageTagsHelper.getMandatoryTagsEpisodeList())
                            .addTagsOptional(ImageTagsHelper.getOptionalTagsEpisodeList())
                            .setImageUsage(ImageUsage.S_DESC).setUseDefaultImage(false)));
        }
        // Storing the chain on the view's tag is what lets the next call to either
        // unsubscribePromise overload find it.
        subscribePromise(promiseCallback, result, image);
    }

    /**
     * Details-screen variant that uses the view's own measured size. details supplies the item
     * level, seasonInfo the season and info the series. Results go to a fragment-bound callback
     * that may also fill imageBlur.
     */
    public static void promiseLoadImages(final ImageView image, final ImageView imageBlur, CommonInfo info, CommonInfo seasonInfo, VideoDetails details, Fragment fragment, final ItvEdgeManager mgr) {
        Functions.F1 transformer = Promise.IDENTITY_TRANSFORMER;

        unsubscribePromise(image, fragment);

        // The view is cleared to the common background before the size check, so an unmeasured
        // view ends up blank rather than showing the previous item's image.
        image.setBackgroundColor(ContextCompat.getColor(image.getContext(), R.color.common_background));
        image.setImageDrawable(null);
        if ((image.getWidth() == 0) || (image.getHeight() == 0)) return;

        ImagePromise primaryDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(details).setImageUsage(ImageUsage.DETAILS));
        ImagePromise primarySdescImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(details).setImageUsage(ImageUsage.S_DESC));
        ImagePromise primaryBrowseImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(details).setImageUsage(ImageUsage.BROWSE));
        Promise result = primarySdescImage.then(transformer, primaryDetailsImage.then(transformer, primaryBrowseImage));

        ImagePromise seasonDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(seasonInfo).setImageUsage(ImageUsage.DETAILS));
        ImagePromise seriesDetailsImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(info).setImageUsage(ImageUsage.DETAILS));
        ImagePromise seasonBrowseImage = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(seasonInfo).setImageUsage(ImageUsage.BROWSE));
        result = result.then(transformer, seasonDetailsImage.then(transformer, seasonBrowseImage.then(transformer, seriesDetailsImage)));

        // For a VOD asset the whole chain is replaced by a poster-tagged S_DESC request. It is
        // followed by S_DESC then season DETAILS when a season is known, or by S_DESC then item
        // DETAILS when it is not.
        if (details instanceof ItvVodAssetObject) {
            final Promise<ImagePromise.Result> chained = seasonInfo != null ? primarySdescImage.then(transformer, seasonDetailsImage) : primarySdescImage.then(transformer, primaryDetailsImage);
            result = new ImagePromise(new ImageRequest.Builder(mgr, image.getWidth(), image.getHeight()).setCommonInfo(details)
                    .addTagsMandatory(ImageTagsHelper.getMandatoryTagsPosterVOD())
                    .addTagsOptional(ImageTagsHelper.getOptionalTagsPosterVOD())
                    .setImageUsage(ImageUsage.S_DESC)).then(transformer, chained);
        }

        subscribePromise(setDetailsImagePromise(fragment, image, imageBlur), result, image);
        REQUEST_GROUP++;
    }

    /**
     * The tag is overwritten on each call, so only the most recent promise per view is reachable
     * for later unsubscribing.
     */
    public static <T> void subscribePromise(Promise.Callback<T> callback, Promise<T> promise, ImageView image) {
        image.setTag(R.id.tag_promise, promise);
        promise.subscribe(callback);
    }

    public static void unsubscribePromise(ImageView image, Promise.UICallback<ImagePromise.Result> promiseCallback) {
        // The unchecked cast assumes the tag was set by subscribePromise; a view with no tag yet
        // is left alone.
        Promise<ImagePromise.Result> promise = (Promise<ImagePromise.Result>) image.getTag(R.id.tag_promise);
        if (promise != null) {
            promise.unsubscribe(promiseCallback);
        }
    }

    /**
     * Same lookup as the overload above, but passes the fragment to unsubscribe; the details
     * loader subscribes a callback built with that fragment.
     */
    public static void unsubscribePromise(ImageView image, Fragment fragment) {
        Promise<ImagePromise.Result> promise = (Promise<ImagePromise.Result>) image.getTag(R.id.tag_promise);
        if (promise != null) {
            promise.unsubscribe(fragment);
        }
    }

    /**
     * Builds the callback for the details loader, whose layout depends on which request in the
     * chain delivered. DETAILS and BROWSE images are fit whole on a transparent background and
     * also drive the blurred backdrop. S_DESC images are center-cropped to fill the view.
     */
    private static Promise.UICallback<ImagePromise.Result> setDetailsImagePromise(final Fragment fragment, final ImageView image, final ImageView detailsImageBlur) {
        return new Promise.UICallback<ImagePromise.Result>(fragment) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                boolean doBlur = false;
                if (result.builder.getUsage() == ImageUsage.DETAILS || result.builder.getUsage() == ImageUsage.BROWSE) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                    doBlur = true;
                } else if (result.builder.getUsage() == ImageUsage.S_DESC) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // A drawable result takes precedence; otherwise the bitmap is used.
                if (result.drawable != null) {
                    image.setImageDrawable(result.drawable);
                } else {
                    image.setImageBitmap(result.bitmap);
                }
                // The backdrop is the result's bitmap blurred by UIUtils.blurImage at 70 and
                // cropped to fill the blur view. It is shown only when a blur view was passed.
                if (doBlur && detailsImageBlur != null) {
                    detailsImageBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    detailsImageBlur.setImageBitmap(UIUtils.blurImage(result.bitmap, 70));
                    detailsImageBlur.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onError(Exception e) {
                // On failure the image view is hidden entirely instead of keeping the cleared
                // background.
                image.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Turns a hex code for an icon font glyph into a single-character white TextDrawable and
     * builds the button with it; getFontIcon supplies the codes for recording choices.
     */
    public static LinearLayout createButtonLayout(Context context, String fontIconId, String buttonTitle) {
        Drawable icon = new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex(fontIconId)),
                android.R.color.white, android.R.color.white);
        return createButtonLayout(context, icon, buttonTitle);
    }

    /**
     * Builds a vertical button: an inflated image box on top and a title below, inside a
     * LinearLayoutButton with a borderless ripple. The wrapper and image box share the width from
     * getButtonLayoutParams, so buttons placed side by side get equal widths.
     */
    public static LinearLayout createButtonLayout(Context context, Drawable imageSrc, String buttonTitle) {
        Resources resources = context.getResources();
        ConstraintLayout buttonLayout;

        // wrapping layout holding the image and the title
        LinearLayout linearLayout = new LinearLayoutButton(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                DetailsInfoUtils.getButtonLayoutParams(resources).width, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setBackgroundResource(DetailsInfoUtils.getBorderlessRippleRes(context));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Inflated with the wrapper as parent for layout-param resolution but not attached, so its
        // params can be replaced before addView.
        buttonLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.details_info_button, linearLayout, false);
        buttonLayout.setLayoutParams(DetailsInfoUtils.getButtonLayoutParams(resources));

        ImageView buttonImage = buttonLayout.findViewById(R.id.button_image);
        buttonImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonImage.setImageDrawable(imageSrc);
        linearLayout.addView(buttonLayout);

        // set text
        TextView textView = new TextView(context);
        // The title is also stored as the text view's tag, and the view gets the fixed id
        // button_text so callers can find it inside the button.
        textView.setTag(buttonTitle);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setId(R.id.button_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.details_info_button_text_size));
        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.details_info_button_title_color, null));
        int padding = (int) resources.getDimension(R.dimen.details_info_padding_left_right);
        textView.setPadding(padding, 0, padding, 0);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // A minimum and maximum of two lines keeps every button the same height, whether its title
        // fits on one line or is cut with an ellipsis.
        textView.setMaxLines(2);
        textView.setMinLines(2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(buttonTitle);
        linearLayout.addView(textView);

        return linearLayout;
    }

    /**
     * Tablets use a box twice as wide as the dimension height, so 48 px gives 96 by 48. Phones use
     * a quarter of the screen width at the same height, so a 1080 px screen gives 270.
     */
    private static ConstraintLayout.LayoutParams getButtonLayoutParams(Resources resources) {
        if(LayoutUtils.isTablet()) {
            int height = (int) resources.getDimension(R.dimen.details_info_button_image_height);
            return new ConstraintLayout.LayoutParams(height * 2, height);
        } else {
            int width = LayoutUtils.getScreenWidth() / 4;
            int height = (int) resources.getDimension(R.dimen.details_info_button_image_height);
            return new ConstraintLayout.LayoutParams(width, height);
        }
    }

    /**
     * Resolves the theme's borderless ripple once and caches it in the static field; later calls
     * return the cached id even with another context. If the attribute resolves to 0, it is
     * resolved again on each call.
     */
    private static int getBorderlessRippleRes(Context context) {
        if (borderlessRipple == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            borderlessRipple = outValue.resourceId;
        }
        return borderlessRipple;
    }

    /**
     * Gives the download view the same width and ripple as the buttons from createButtonLayout, so
     * it lines up with them in the row.
     */
    public static void prepareDownloadViewLayout(Context context, DetailsDownloadInfoView secondarySectionView) {
        Resources resources = context.getResources();
        secondarySectionView.setLayoutParams(new LinearLayout.LayoutParams(
                DetailsInfoUtils.getButtonLayoutParams(resources).width, LinearLayout.LayoutParams.WRAP_CONTENT));
        secondarySectionView.setBackgroundResource(DetailsInfoUtils.getBorderlessRippleRes(context));
    }

    /**
     * The title comes from the provider's main title using the details' year, title and
     * restriction flag; the subtitle is the season and episode title.
     */
    public static void setTitles(VideoDetails details, TextView detailsTitleText, TextView detailsSubtitleText,
                                 DetailedInfoProvider detailsInfoProvider) {
        setTitles(detailsTitleText,
                detailsSubtitleText,
                detailsInfoProvider.getMainTitle(details.getYear(), details.getTitle(), details.isRestricted()),
                detailsInfoProvider.getSeasonEpisodeFullTitle(detailsTitleText.getContext(), details, details.isRestricted()));
    }

    /**
     * Same as above, but year is used when details has no year of its own.
     */
    public static void setTitles(VideoDetails details, TextView detailsTitleText, TextView detailsSubtitleText,
                                 DetailedInfoProvider detailsInfoProvider, String year) {
        setTitles(detailsTitleText,
                detailsSubtitleText,
                detailsInfoProvider.getMainTitle(!TextUtils.isEmpty(details.getYear()) ? details.getYear() : year, details.getTitle(), details.isRestricted()),
                detailsInfoProvider.getSeasonEpisodeFullTitle(detailsTitleText.getContext(), details, details.isRestricted()));
    }

    /**
     * Both strings must be non-null, since trim is called on them. An empty title leaves the title
     * view as it was. An empty subtitle makes its view INVISIBLE, so it still takes up its space.
     */
    public static void setTitles(TextView detailsTitleText, TextView detailsSubtitleText, String title, String subTitle) {
        if (!TextUtils.isEmpty(title.trim())) {
            detailsTitleText.setText(title);
            detailsTitleText.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(subTitle.trim())) {
            detailsSubtitleText.setText(subTitle);
            detailsSubtitleText.setVisibility(View.VISIBLE);
        } else {
            detailsSubtitleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes a recording action button. The choice id doubles as the view id and as the key for
     * getFontIcon. The ChoiceDefinition is stored under R.id.detailed_object for the click
     * listener to read, and the button is enabled only when isRecordable passes.
     */
    public static LinearLayout createRecordingButton(ChoiceDefinition choiceDefinition,
                                                     Context context,
                                                     View.OnClickListener clickListener,
                                                     CommonInfo playableInfo,
                                                     RecordingsDataManager_v3 recMgr,
                                                     RecordingInfoBundleObject recInfo) {
        String title = context.getString(choiceDefinition.getTitleId());
        LinearLayout resultView = createButtonLayout(context, DetailsInfoUtils.getFontIcon(choiceDefinition.getChoiceId()), title);
        resultView.setId(choiceDefinition.getChoiceId());
        resultView.setTag(R.id.detailed_object, choiceDefinition);
        resultView.setEnabled(isRecordable(recMgr, recInfo, playableInfo));
        resultView.setOnClickListener(clickListener);
        return resultView;

    }

    /**
     * Shows the low-quota dialog. Continue calls recordConfirmed with true for the same choice,
     * and Cancel only dismisses. A third button opening the quota link appears only when that link
     * string resource is non-empty.
     */
    public static void presentWarningQuotaLimit(final ChoiceDefinition choiceDefinition, final Activity activity, final RecordingOptionInterface recordingOptionInterface) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.insufficient_quota);
        dialogBuilder.setMessage(R.string.insufficient_quota_warning_message);
        dialogBuilder.setPositiveButton(R.string.continue_btn, (dialog, which) -> {
            recordingOptionInterface.recordConfirmed(choiceDefinition, true);
        });
        dialogBuilder.setNegativeButton(R.string.cancel_scheduling, (dialog, which) -> {
            dialog.dismiss();
        });

        if (!TextUtils.isEmpty(activity.getString(R.string.ndvr_increase_quota_linkout))) {
            dialogBuilder.setNeutralButton(R.string.increase_quota, (dialog, which) -> {
                AppUtils.goToExternalUrl(activity, activity.getString(R.string.ndvr_increase_quota_linkout), activity);
            });
        }
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Asks recMgr for the quota and, on arrival, shows the quota text and bar. context must be an
     * Activity because it is cast for the UI callback. With a null recMgr nothing is requested and
     * the section stays as it was.
     */
    public static void initQuota(final View detailsView, RecordingsDataManager_v3 recMgr, final Context context, boolean isSmallView) {
        if (recMgr != null) {
            recMgr.promiseGetQuota().subscribe(new Promise.UICallback<Pair<Long, Long>>((Activity) context) {

                @Override
                protected void onArrival(Pair<Long, Long> response) {
                    ConstraintLayout recordingQuotaSection = (ConstraintLayout) detailsView.findViewById(R.id.details_info_quota_section);
                    final TextView recordingQuotaText = recordingQuotaSection.findViewById(R.id.details_quota_text);
                    final ProgressBar recordingQuotaProgressBar = recordingQuotaSection.findViewById(R.id.details_quota_progress_bar);
                    recordingQuotaText.setVisibility(View.VISIBLE);
                    recordingQuotaProgressBar.setVisibility(View.VISIBLE);
                    recordingQuotaSection.setVisibility(View.VISIBLE);
                    // The text comes from getQuotaString with the ndvr_values pattern and the
                    // whole pair; the bar below uses first as the maximum and second as the
                    // progress.
                    recordingQuotaText.setText(RecordingsDataManager_v3.getQuotaString(recordingQuotaSection.getContext(), R.string.ndvr_values, response));
                    recordingQuotaProgressBar.post(() -> {
                        // scale the quota values down by 60, rounding up
                        int max = (int) Math.ceil((double) response.first / 60d);
                        int progress = (int) Math.ceil((double) response.second / 60d);

                        // Example: first 7200 and second 90 give max 120 and progress 2, while a
                        // second of 30 gives 1, because ceil rounds any non-zero fraction up. When
                        // both are 0, the bar is set to 1 of 1 so the maximum is never 0.
                        if (max == 0 && progress == 0) {
                            max = 1;
                            progress = 1;
                        }

                        recordingQuotaProgressBar.setMax(max);

                        if (progress == 0) {
                            recordingQuotaProgressBar.setProgress(1);
                        }

                        recordingQuotaProgressBar.setProgress(progress);
                    });

                    // In the small view the section's params must be CollapsingToolbarLayout
                    // params. Its top margin is set to the theme's action bar size, placing it
                    // below the toolbar.
                    if (isSmallView) {
                        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) recordingQuotaSection.getLayoutParams();
                        final TypedArray styledAttributes = recordingQuotaSection.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
                        styledAttributes.recycle();
                        params.setMargins(0, actionBarSize, 0, 0);
                        recordingQuotaSection.setLayoutParams(params);
                    }
                    recordingQuotaSection.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onError(Exception e) {
                }
            });
        }
    }

    /**
     * The selected asset must be a TvRecording, since it is cast to read its season number. Only
     * the first season recording with that number is used, and nothing happens when none matches.
     * For the match, the details promise obtained through recManagerHolder has its result dropped
     * with Amnesia.FULL.
     */
    public static void updatedRecordingProtection(RecordingInfoBundleObject recordingInfoBundleObject, ManagerHolder recManagerHolder) {
        SeasonRecording selectedSeasonRec = null;
        for(SeasonRecording seasonRecording : recordingInfoBundleObject.getSeasonRecordings()) {
            if(((TvRecording)recordingInfoBundleObject.getSelectedAsset()).getSeasonNumber() == seasonRecording.getSeasonNumber()) {
                selectedSeasonRec = seasonRecording;
                break;
            }
        }
        if(selectedSeasonRec != null) {
            selectedSeasonRec.getDetailsPromise(recManagerHolder).forgetResult(Promise.Amnesia.FULL);
        }
    }

    /**
     * Swaps the activity's action bar for this screen's details_toolbar and records the swap with
     * setResetToolbar.
     */
    public static void replaceToolbar(View view, SharedMain sharedMain, boolean justUpdate) {
        ActionBar actionBar = sharedMain.getSupportActionBar();
        Toolbar detailsToolBar = view.findViewById(R.id.details_toolbar);
        // Runs only while the activity's reset flag is false, or this screen's toolbar is not up
        // (a new details screen, or one hidden with the full-screen player), and justUpdate is
        // false. The flag is set at the end, so repeated calls do nothing.
        if (actionBar != null && (!sharedMain.isResetToolbar() || (detailsToolBar != null && detailsToolBar.getVisibility() != View.VISIBLE)) && !justUpdate) {
            actionBar.hide();
            if(detailsToolBar != null) {
                detailsToolBar.setVisibility(View.VISIBLE);
                sharedMain.setSupportActionBar(detailsToolBar);
            }
            // The bar is read again because setSupportActionBar replaced it; the new bar gets an
            // up arrow and no title.
            actionBar = sharedMain.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            // The drawer toggle is synced after the swap so its indicator reflects the new bar.
            sharedMain.getDrawerToggle().syncState();
            sharedMain.setResetToolbar(true);
        }
    }

    /**
     * True only for the two shared details fragment types, including their subclasses.
     */
    public static boolean isDetailsFragment(Fragment fragment) {
        return fragment instanceof SharedDetailsInfo || fragment instanceof RecordingOptionFragment;
    }

    /**
     * Expands the app bar, then asks the buttons' parent to give focus to the buttons row, which a
     * scrolling parent answers by scrolling to it. Both views must exist in fragmentView.
     */
    public static void scrollToButtonsView(View fragmentView) {
        LinearLayout buttonsView = fragmentView.findViewById(R.id.details_buttons);
        AppBarLayout appBarLayout = fragmentView.findViewById(R.id.details_app_bar_layout);
        appBarLayout.setExpanded(true);
        buttonsView.getParent().requestChildFocus(buttonsView, buttonsView);
    }

    public static void setTabletLayoutParameters(View fragmentView) {
        LinearLayout titleSection = fragmentView.findViewById(R.id.title_section);
        // The two section backgrounds are set on every device; only the width changes below are
        // tablet-only.
        titleSection.setBackgroundColor(fragmentView.getContext().getResources().getColor(R.color.common_background));

        LinearLayout assetInfoSection = fragmentView.findViewById(R.id.asset_info_section);
        assetInfoSection.setBackgroundColor(fragmentView.getContext().getResources().getColor(R.color.common_background));
        if(LayoutUtils.isTablet()) {
            // set the width as percentage
            int widthValue = (int) (fragmentView.getContext().getResources().getDisplayMetrics().widthPixels * TABLET_WIDTH_RATIO);
            ViewGroup.LayoutParams layoutParams = titleSection.getLayoutParams();
            layoutParams.width = widthValue;
            titleSection.setLayoutParams(layoutParams);

            ProgressBar progressTitle = fragmentView.findViewById(R.id.details_progress_bar_title);
            ViewGroup.LayoutParams progressParams = progressTitle.getLayoutParams();
            progressParams.width = widthValue;
            progressTitle.setLayoutParams(progressParams);

            ConstraintLayout quotaSection = fragmentView.findViewById(R.id.details_info_quota_section);
            ViewGroup.LayoutParams quotaParams = quotaSection.getLayoutParams();
            quotaParams.width = widthValue;
            quotaSection.setLayoutParams(quotaParams);

            ViewGroup.LayoutParams params = assetInfoSection.getLayoutParams();
            params.width = widthValue;
            assetInfoSection.setLayoutParams(params);

            fragmentView.setBackgroundColor(fragmentView.getContext().getResources().getColor(R.color.details_info_side_view_bg_color));
        }
    }

    /**
     * && binds tighter than ||. The result is true when recMgr and basicInfo are non-null and the
     * static check accepts basicInfo. It is also true when recInfo has any of its asset, task,
     * schedule or series schedule. Example: a null recMgr with a recInfo holding only a task still
     * returns true.
     */
    public static boolean isRecordable(RecordingsDataManager_v3 recMgr, RecordingInfoBundleObject recInfo, CommonInfo basicInfo) {
        return recMgr != null && basicInfo != null && RecordingsDataManager_v3.isRecordable(basicInfo) ||
                recInfo != null && (recInfo.getRecordingAsset() != null || recInfo.getRecordingTask() != null ||
                        recInfo.getRecordingSchedule() != null || recInfo.getSeriesRecordingSchedule() != null);
    }

    /**
     * Shows the progress bar only when isScheduled; otherwise it is hidden with GONE. The max
     * comes from the provider and the drawable from the item's state, while the value is computed
     * in a posted task.
     */
    public static void setProgressBar(VideoDetails details, DetailedInfoProvider detailsInfoProvider,
                                      ProgressBar progressBar, Long mCurrentTime, boolean isScheduled) {
        if (isScheduled) {
            int maxProgressValue = detailsInfoProvider.getMaxProgressValue(details);
            Context context = progressBar.getContext();
            Drawable progressRes = ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.progress_bar_preview, context.getTheme());

            // The drawable defaults to the preview style. A SingleRecording that is recording now
            // switches to the recording style, and a TvProgram running now switches to the live
            // colour.
            if (details instanceof SingleRecording) {
                long currentTimeM10 = System.currentTimeMillis();
                if (PlaybackUtils.isRecordingInProgress(details, currentTimeM10)) {
                    progressRes = ResourcesCompat.getDrawable(context.getResources(),
                            R.drawable.progress_bar_recording, context.getTheme());
                }
            } else if (details instanceof TvProgram) {
                if (((TvProgram) details).isCurrentlyRunning()) {
                    progressRes = AppUtils.getLiveProgressColor(context);
                }
            }

            progressBar.setVisibility(View.VISIBLE);
            // Progress is reset to 0 before the new max and drawable are set, so no value from an
            // earlier item remains while the posted task is pending.
            progressBar.setProgress(0);
            progressBar.setMax(maxProgressValue);
            progressBar.setProgressDrawable(progressRes);

            // An in-progress recording uses the provider's ongoing recording progress, other
            // Playables use the playback progress at mCurrentTime, and anything else stays 0. The
            // value then goes through PadinPadoutHelper with the max before it is set.
            progressBar.post(() -> {
                int progress = 0;
                if (PlaybackUtils.isRecordingInProgress(details, System.currentTimeMillis())) {
                    progress = detailsInfoProvider.getOngoingRecordingProgress(details);
                } else if (details instanceof Playable) {
                    progress = detailsInfoProvider.getCurrentProgressValueM10(details, mCurrentTime);
                }
                progress = PadinPadoutHelper.getPositionForProgress(details, progress, maxProgressValue, progress);

                if (progress == 0) {
                    progressBar.setProgress(1);
                }
                progressBar.setProgress(progress);
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a signed millisecond time with a pattern from getDurationFormat, choosing the fields
     * by the pattern's length. A 9-character pattern takes minutes and seconds, a 4-character
     * pattern takes seconds, and any other takes hours, minutes and seconds.
     */
    public static String formatTime(String format, int milli) {
        // Integer division truncates toward zero, so anything from -999 to 999 ms counts as zero
        // and gets no sign.
        int seconds = milli / 1000;
        String sign = "";
        if (seconds == 0) {
            switch (format.length()) {
                case 9:
                    // Zero is returned as fixed text. A pattern starting with %01d gives 0:00 or
                    // 0:00:00, other patterns give 00:00 or 00:00:00, and a 4-character pattern
                    // gives 00.
                    return format.startsWith("%01d") ? "0:00" : "00:00";
                case 4:
                    return "00";
            }
            return format.startsWith("%01d") ? "0:00:00" : "00:00:00";
        } else {
            if (seconds < 0) {
                sign = "-";
                seconds = -seconds;
            }
            // Example: 3725000 ms with %01d:%02d:%02d gives 3725 s, then 62 min and 1 h, then 2
            // min and 5 s, so 1:02:05. With a 9-character pattern the hours are dropped, since
            // minutes were already reduced mod 60.
            int minutes = seconds / 60;
            int hours = minutes / 60;
            minutes %= 60;
            seconds %= 60;
            switch (format.length()) {
                case 9:
                    return sign + String.format(Locale.ROOT, format, minutes, seconds);
                case 4:
                    return sign + String.format(Locale.ROOT, format, seconds);
            }
            return sign + String.format(Locale.ROOT, format, hours, minutes, seconds);
        }
    }

    /**
     * Picks a pattern for a duration in ms from its whole hours and minutes. Under a minute gives
     * %02d (4 characters). Under 10 minutes gives %01d:%02d and under an hour %02d:%02d (9
     * characters). From one hour, below 10 hours gives %01d:%02d:%02d and 10 hours or more
     * %02d:%02d:%02d (14 characters). These lengths are what formatTime switches on, so 125000 ms,
     * which is 2 minutes, gives %01d:%02d.
     */
    public static String getDurationFormat(int duration) {
        String format;
        int nHours;
        int nMins = duration / 1000 / 60;
        int nHoursHundred = nMins / 60;
        nMins %= 60;
        if (nHoursHundred == 0) {
            if (nMins == 0) {
                format = "%02d";
            } else if (nMins < 10) {
                format = "%01d:%02d";
            } else {
                format = "%02d:%02d";
            }
        } else {
            nHours = nHoursHundred;
            if (nHours < 10) {
                format = "%01d:%02d:%02d";
            } else {
                format = "%02d:%02d:%02d";
            }
        }
        return format;
    }

    private static void logPromise(Promise<ImagePromise.Result> promise, String id) {
    }

    /**
     * Asks the active player's controller to show its record button. The activity is cast to
     * SharedMain inside the try, so any exception, including a wrong activity type, is logged at
     * debug level and otherwise ignored.
     */
    public static void updateTrickplayRecordingButton(Activity activity) {
        try {
            MobilePlayer playerHelper = ((SharedMain) activity).getPlayer();
            if (playerHelper != null && playerHelper.isActive()) {
                playerHelper.getMediaController().showRecordBtn();
            }
        } catch (Exception e) {
            ItvLog.d(TAG, "Error updateRecordingButtonOnPlayer: " + e.getMessage());
        }
    }

    /**
     * False when either side is null; otherwise equals is called on the first one's content id,
     * which must therefore be non-null.
     */
    public static boolean isDetailsContentEqualsToPlayerContent(CommonInfo playableToPlay, CommonInfo infoToUse) {
        if (playableToPlay != null && infoToUse != null) {
           return playableToPlay.getContentId().equals(infoToUse.getContentId());
        }
        return false;
    }

    /**
     * Maps a recording choice id to the hex code of an icon font glyph for createButtonLayout. Ids
     * are matched against string resource ids plus -402, which shares the cancel-recording glyph,
     * and every other id gets the default glyph.
     */
    public static String getFontIcon(int choiceId) {
        switch (choiceId) {
            case -402:
            case R.string.cancel_episode_recording:
            case R.string.cancel_single_recording:
                return "e9d1";
            case R.string.cancel_series_recording:
                return "e9d0";
            case R.string.stop_recording:
                return "e9b2";
            case R.string.delete_recording:
                return "e9ca";
            case R.string.delete_season_recording:
                return "e9cb";
            case R.string.delete_series_recording:
                return "e9d2";
            case R.string.record_series:
                return "e9cc";
            case R.string.protect_recording:
                return "e912";
            case R.string.unprotect_recording:
                return "e91d";
            default:
                return "e9ce";
        }
    }
}
