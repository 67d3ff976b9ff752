package com.vallenex.android.itvfusion.devices.shared.players;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.playback.PlayerContentDownloader;

/**
 * The player of the main screen, as the screen uses it.
 */
public interface MobilePlayer {

    /**
     * The overlay with the details of the item playing.
     */
    interface FullScreenDetails {
        /**
         * Shows the overlay; expanded also shows the full description, withChannelList the
         * channel list beside it.
         */
        void showDetails(boolean expanded, boolean withChannelList);
    }

    /**
     * The player's control bar.
     */
    interface MediaController {
        /**
         * Brings the bar's recording control up to date with the item playing.
         */
        void showRecordBtn();
    }

    void setFullScreenManager(PlayerManager manager);

    void setPlayerListener(PlayerListener listener);

    TrackingDataManager.TrackingInfoProvider getTrackingProvider();

    /**
     * Plays object from its resource; notifyStopListener tells the listener that the previous item
     * stopped. Returns whether playback was started.
     */
    boolean setItvObject(Playable object, PlayableResource resource, boolean notifyStopListener);

    boolean isActive();

    boolean isPlaying();

    boolean isPaused();

    Playable getPlaybackCopy();

    ItvPlayableObject pullPlayable();

    int getPositionSeconds();

    long getCurrentPlaybackTimeMillis();

    void stop();

    void stop(boolean userInitiated);

    /**
     * As stop(userInitiated); keepVisible leaves the player view on screen for a message shown in
     * it afterwards.
     */
    void stop(boolean userInitiated, boolean keepVisible);

    void stopForGoingInBackground();

    /**
     * Gives the item saved by stopForGoingInBackground its pause state again.
     */
    void restoreSavedPlaybackData();

    void cleanup();

    void hide();

    boolean isPlayerViewVisible();

    void showController(boolean keepShowing);

    void hideController(boolean immediately, boolean animate);

    boolean isPlayerControllerShown();

    void simulateTouch();

    void goFullScreen(boolean full, boolean fromManager) throws InstantiationException;

    void onFullscreenModeChanged();

    void updateCutoutSpacing(int left, int top, int right, int bottom);

    void onPlaybackObscured();

    void onPlaybackToFront();

    void pauseOnOverlayViewShown();

    void resumeOnOverlayViewHidden();

    void addPipLayoutElements();

    void removePipLayoutElements();

    void hidePipElements();

    void showPipDetails();

    void setIsPlayerLockedInPortrait(boolean locked);

    void setIsPlayerLockedInLandscape(boolean locked);

    void setDetailsObject(CommonInfo details);

    FullScreenDetails getFullScreenDetails();

    boolean isShowChannelList();

    void showErrorMessage(CharSequence message, AlertDialog.Builder builder);

    boolean hasPlaybackErrorCode();

    String getPlayerErrorCodeMessage();

    boolean hasErrorAndParentalVisible();

    void showRestrictedContent();

    boolean isParentalControlVisible();

    void resetPlaybackTracking();

    void clearNpltContent();

    boolean isCurrentVideoOffline();

    String getCurrentVideoContentId();

    PlayerContentDownloader getPlayerContentDownloader();

    MediaController getMediaController();

    void setUserActive();

    String getPlayerVersion();

    String getDrmVersion();

    String getMediaMelon();
}
