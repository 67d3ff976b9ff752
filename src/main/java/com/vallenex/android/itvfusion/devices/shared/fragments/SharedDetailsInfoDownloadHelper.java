/*
 * Puts a download control on a details screen for the asset held by sharedDetailsInfo, and keeps
 * it in step with download manager events for that asset. tryAddDownloadButton builds a
 * DetailsDownloadInfoView only when downloads are configured and the displayed asset may be
 * downloaded. Taps on the view go to the DownloadManager taken from the host activity. Manager
 * callbacks are added in onStart and removed in onStop, and each event is matched by content id
 * before it updates the view, hides the loading view or shows a dialog. When the fragment is
 * detached, the manager lookup gives null and the action is dropped.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.views.DetailsDownloadInfoView;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.offline.exception.DlInsufficientStorageException;
import com.vallenex.android.offline.exception.DlPreferredNetworkException;
import com.vallenex.android.utils.ItvLog;

public class SharedDetailsInfoDownloadHelper {
    private static final String TAG = "SharedDetailsInfoDownloadHelper";

    private SharedDetailsInfo sharedDetailsInfo;
    private DetailsDownloadInfoView downloadInfoView;
    private AlertDialog noPreferredConnectionDialog;
    /** The manager the callbacks went to in onStart: onStop no longer reaches it through the fragment. */
    private DownloadManager registeredWith;

    /**
     * The helper reads the fragment's displayedAsset and loadingView fields directly on every
     * call, so it always acts on whatever asset the fragment shows at that moment.
     */
    public SharedDetailsInfoDownloadHelper(SharedDetailsInfo sharedDetailsInfo) {
        this.sharedDetailsInfo = sharedDetailsInfo;
    }

    /**
     * Call this from the fragment's onStart and pair it with onStop, so manager events reach this
     * screen only while it is started.
     */
    public void onStart() {
        registerDownloadCallbacks();
    }

    /**
     * This goes through the manager saved at registration, not a fresh lookup, so the callback is
     * still removed if the fragment has detached by now.
     */
    public void onStop() {
        unregisterDownloadCallbacks();
    }

    /**
     * Each action fetches the manager again and checks that the displayed asset is an
     * ItvVodAssetObject; if either check fails, the tap does nothing.
     */
    private DetailsDownloadInfoView.Callbacks downloadInfoViewCallbacks = new DetailsDownloadInfoView.Callbacks() {
        @Override
        public void processDownload() {
            DownloadManager downloadManager = getDownloadManager();
            if (sharedDetailsInfo.displayedAsset instanceof ItvVodAssetObject && downloadManager != null) {
                ItvVodAssetObject itvVodAssetObject = (ItvVodAssetObject) sharedDetailsInfo.displayedAsset;
                // The spinner shown here is hidden again by onItemAdded or onAddError once the
                // manager reports back for the same content id.
                sharedDetailsInfo.loadingView.setVisibility(View.VISIBLE);
                downloadManager.addToDownloads(itvVodAssetObject);
            }
        }

        @Override
        public void processDelete() {
            DownloadManager downloadManager = getDownloadManager();
            if (sharedDetailsInfo.displayedAsset instanceof ItvVodAssetObject && downloadManager != null) {
                ItvVodAssetObject itvVodAssetObject = (ItvVodAssetObject) sharedDetailsInfo.displayedAsset;
                // Deleting a finished download needs a confirmation; the manager and asset
                // captured here are the ones used when OK is pressed, even if the screen changes
                // asset meanwhile.
                CommonDialog.createNew(
                        sharedDetailsInfo.getContext(),
                        null,
                        sharedDetailsInfo.getString(R.string.dl_confirm_delete),
                        sharedDetailsInfo.getString(R.string.generic_btn_ok),
                        sharedDetailsInfo.getString(R.string.generic_btn_cancel),
                        new CommonDialog.Callbacks() {
                            @Override
                            public void onPositiveClick() {
                                downloadManager.remove(itvVodAssetObject);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }).show();
            }

        }

        @Override
        public void processCancel() {
            DownloadManager downloadManager = getDownloadManager();
            if (sharedDetailsInfo.displayedAsset instanceof ItvVodAssetObject && downloadManager != null) {
                // Cancelling an in-progress download removes it at once, with no confirmation,
                // unlike processDelete.
                downloadManager.remove((ItvVodAssetObject) sharedDetailsInfo.displayedAsset);
            }
        }

        @Override
        public void processPause() {
            DownloadManager downloadManager = getDownloadManager();
            if (sharedDetailsInfo.displayedAsset instanceof ItvVodAssetObject && downloadManager != null) {
                downloadManager.pause((ItvVodAssetObject) sharedDetailsInfo.displayedAsset);
            }
        }

        @Override
        public void processResume() {
            DownloadManager downloadManager = getDownloadManager();
            if (sharedDetailsInfo.displayedAsset instanceof ItvVodAssetObject && downloadManager != null) {
                downloadManager.resume((ItvVodAssetObject) sharedDetailsInfo.displayedAsset);
            }
        }
    };

    /**
     * Leaves downloadInfoView null when the feature is off or the asset fails isDownloadAllowed,
     * which makes later state updates no-ops. The cast below is valid because isDownloadAllowed
     * has already checked the type.
     */
    public void tryAddDownloadButton(LinearLayout linearLayoutButtonsContainer) {
        if (ItvSession.getInstance().isDownloadsFeatureConfigured() && isDownloadAllowed(sharedDetailsInfo.displayedAsset)) {
            ItvVodAssetObject itvVodAssetObject = (ItvVodAssetObject) sharedDetailsInfo.displayedAsset;
            downloadInfoView = new DetailsDownloadInfoView(sharedDetailsInfo.getContext());
            DetailsInfoUtils.prepareDownloadViewLayout(sharedDetailsInfo.getContext(), downloadInfoView);
            linearLayoutButtonsContainer.addView(downloadInfoView);
            long estimatedDownloadSize = DownloadManager.getEstimatedDownloadSize(itvVodAssetObject);
            // The size shown is the manager's estimate, formatted and wrapped in parentheses.
            downloadInfoView.setDownloadSize(String.format("(%s)", DownloadManager.formatSize(sharedDetailsInfo.getContext(), estimatedDownloadSize)));
            downloadInfoView.setCallbacks(downloadInfoViewCallbacks);
            // The control is still added for assets that are neither purchased nor free, but it is
            // disabled.
            downloadInfoView.setEnabled(itvVodAssetObject.isPurchased() || itvVodAssetObject.isFree());
            // Sets the starting state from any existing offline record; a null result from find
            // shows the not-downloaded state.
            DownloadManager downloadManager = getDownloadManager();
            if(downloadManager != null) {
                tryUpdateDownloadButtonState(downloadManager.find(sharedDetailsInfo.displayedAsset));
            }
        } else {
            downloadInfoView = null;
        }
    }

    /**
     * A null record clears the state and leaves progress untouched. Otherwise the combined status
     * and the progress, narrowed to int, are pushed to the view.
     */
    public void tryUpdateDownloadButtonState(OfflineAssetObject offlineAssetObject) {
        ItvLog.d(TAG, "tryUpdateDownloadButtonState offlineAssetObject=" + offlineAssetObject + ", getDownloadStatusCombined=" + (offlineAssetObject != null ? offlineAssetObject.getDownloadStatusCombined() : null));
        if (downloadInfoView != null) {
            if (offlineAssetObject != null) {
                downloadInfoView.setState(offlineAssetObject.getDownloadStatusCombined());
                downloadInfoView.setProgress((int) offlineAssetObject.getDownloadProgress());
            } else {
                downloadInfoView.setState(null);
            }
        }
    }

    private boolean isDownloadAllowed(VideoDetails videoDetails) {
        // All three must hold: the asset is a VOD asset, its own download flag is set, and its
        // parental restriction is not active.
        return videoDetails instanceof ItvVodAssetObject && ((ItvVodAssetObject) videoDetails).isDownloadAllowed() && !videoDetails.getParentallyRestrictedUnit().isRestricted();
    }

    private void showDownloadSettings() {
        SharedMain sharedMain = getMainActivityOrNull();
        if (sharedMain != null) {
            sharedMain.deeplinkToDownloadsSettingsFragment();
        }
    }

    private void showNoPreferredConnectionDialog() {
        // A new dialog is built only when none is showing, so repeated add errors and
        // no-connection events do not stack dialogs.
        if (noPreferredConnectionDialog == null || !noPreferredConnectionDialog.isShowing()) {
            noPreferredConnectionDialog = CommonDialog.createNew(
                    sharedDetailsInfo.getContext(),
                    sharedDetailsInfo.getString(R.string.dl_network_type_waiting_wifi),
                    sharedDetailsInfo.getString(R.string.dl_network_type_download_not_allowed),
                    sharedDetailsInfo.getString(R.string.dl_network_type_dialog_app_settings),
                    sharedDetailsInfo.getString(R.string.dl_network_type_dialog_cancel),
                    new CommonDialog.Callbacks() {
                        @Override
                        public void onPositiveClick() {
                            showDownloadSettings();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
            noPreferredConnectionDialog.show();
        }
    }

    /**
     * Returns null when the fragment is detached, because getMainActivity throws; every caller
     * checks for null before use.
     */
    private DownloadManager getDownloadManager() {
        try {
            return sharedDetailsInfo.getMainActivity().getDownloadManager();
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public SharedMain getMainActivityOrNull() {
        try {
            return sharedDetailsInfo.getMainActivity();
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DownloadManager.Callbacks downloadManagerCallbacks = new DownloadManager.Callbacks() {
        // Both overloads compare content ids with the displayed asset and give false when no asset
        // is displayed.
        private boolean isSameItem(@NonNull OfflineAssetObject updatedItem) {
            return sharedDetailsInfo.displayedAsset != null && sharedDetailsInfo.displayedAsset.getContentId().equals(updatedItem.getContentId());
        }

        private boolean isSameItem(@NonNull ItvVodAssetObject updatedItem) {
            return sharedDetailsInfo.displayedAsset != null && sharedDetailsInfo.displayedAsset.getContentId().equals(updatedItem.getContentId());
        }

        @Override
        public void onItemStatusUpdate(OfflineAssetObject item) {
            if (isSameItem(item)) {
                tryUpdateDownloadButtonState(item);
            }
        }

        @Override
        public void onItemAdded(OfflineAssetObject item) {
            if (isSameItem(item)) {
                // Ends the spinner started in processDownload before the view shows the new
                // record.
                sharedDetailsInfo.loadingView.setVisibility(View.GONE);
                tryUpdateDownloadButtonState(item);
            }
        }

        @Override
        public void onItemRemoved(OfflineAssetObject item) {
            if (isSameItem(item)) {
                // A removed record resets the control to its not-downloaded state.
                tryUpdateDownloadButtonState(null);
            }
        }

        @Override
        public void onWaitingPreferredConnectionChanged(boolean waitingForPreferredConnection) {

        }

        @Override
        public void onPurchased(Pair<VideoDetails, Playable> videoDetailsPlayableToPlay) {
            // Only a purchase of the displayed content refreshes the screen, and purchases
            // reported with an offline copy are ignored.
            if (videoDetailsPlayableToPlay.first.getContentId().equals(sharedDetailsInfo.displayedAsset.getContentId()) && !(videoDetailsPlayableToPlay.first instanceof OfflineAssetObject)) {
                sharedDetailsInfo.refresh(videoDetailsPlayableToPlay);
            }
        }

        @Override
        public void onAddError(ItvVodAssetObject asset, Exception error) {
            // Errors for other assets are ignored. Storage and network errors get dedicated
            // dialogs; anything else is mapped to a PRM error message.
            if (isSameItem(asset)) {
                sharedDetailsInfo.loadingView.setVisibility(View.GONE);
                if (error instanceof DlInsufficientStorageException) {
                    CommonDialog.createNew(
                            sharedDetailsInfo.getContext(),
                            sharedDetailsInfo.getString(R.string.dl_insufficient_storage_title),
                            sharedDetailsInfo.getString(R.string.dl_insufficient_storage_message, asset.getTitle())).show();
                } else if (error instanceof DlPreferredNetworkException) {
                    showNoPreferredConnectionDialog();
                } else {
                    processAddException(error);
                }
            }
        }

        @Override
        public void onAsyncRemoveCompleted(OfflineAssetObject asset) {

        }

        @Override
        public void onNoPreferredConnection() {
            // Shows the same dialog as a DlPreferredNetworkException, and its positive button
            // opens the downloads settings.
            showNoPreferredConnectionDialog();
        }
    };

    private void processAddException(Exception error) {
        // Picks the error code passed to SharedMain.getMessageForPrmError: a resource error keeps
        // its own code, a PCA error follows the rule below, and any other exception uses 0.
        Pair<Integer, Integer> titleAndMessagePair;
        if (error instanceof PRMManager.ResourceException) {
            PRMManager.ResourceException re = (PRMManager.ResourceException) error;
            int code = re.getErrorCode();
            titleAndMessagePair = SharedMain.getMessageForPrmError(null, code);
        } else if (error instanceof PRMManager.PCAException) {
            PRMManager.PCAException pcae = (PRMManager.PCAException) error;
            int code = pcae.getErrorCode();
            // Any PCA error other than 502 is reported with the generic code 10000
            if (code == 502) {
                code = 502;
            } else {
                code = 10000;
            }
            titleAndMessagePair = SharedMain.getMessageForPrmError(null, code);
        } else {
            titleAndMessagePair = SharedMain.getMessageForPrmError(null, 0);
        }
        // Null or non-positive resource ids become a null title or message, so the dialog just
        // omits that part.
        String title = titleAndMessagePair.first != null && titleAndMessagePair.first > 0 ? sharedDetailsInfo.getString(titleAndMessagePair.first) : null;
        String errorMessage = titleAndMessagePair.second != null && titleAndMessagePair.second > 0 ? sharedDetailsInfo.getString(titleAndMessagePair.second) : null;
        CommonDialog.createNew(sharedDetailsInfo.getContext(), title, errorMessage).show();
    }


    private void registerDownloadCallbacks() {
        // The manager is kept so that onStop removes the callback from the same instance it was
        // added to; if the fragment is detached, nothing is registered.
        registeredWith = getDownloadManager();
        if (registeredWith != null) {
            registeredWith.addCallback(downloadManagerCallbacks);
        }
    }

    private void unregisterDownloadCallbacks() {
        if (registeredWith != null) {
            registeredWith.removeCallback(downloadManagerCallbacks);
        }
    }

    /**
     * Does nothing when the manager cannot be reached; otherwise the manager is asked to refresh
     * its record for this asset.
     */
    public void tryRefreshItem(CommonInfo assetInfo) {
        DownloadManager downloadManager = getDownloadManager();
        if (downloadManager != null) {
            downloadManager.tryRefreshItem(assetInfo);
        }
    }

}
