package com.vallenex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationsManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.TimeUnit;

/**
 * The base of the screens that play: holds the logged-in session's managers and turns a request to
 * play (an {@link MseBundle}) into a playback. {@link #startPromisePlayback} finds the playable,
 * checks purchase, parental control and the resource, then calls {@link #play}; each refusal is
 * handed to its hook.
 */
public abstract class MinervaActivity extends AppCompatActivity implements DataUpdateListener {

    private static final String TAG = "MinervaActivity";

    /** Error code for content with no resource this device can play. */
    protected static final int CODE_NOT_PLAYABLE_HERE = 1004;
    /** How far ahead a live channel's programs are checked for a parental restriction. */
    private static final long PARENTAL_LOOKAHEAD = TimeUnit.HOURS.toMillis(4);

    /** This device as a screen of the account; set by the subclass. */
    protected ItvScreenDevice THIS_SCREEN;

    protected ManagerHolder managers;
    protected ItvSession itvSession;
    protected SessionDataManager sessionDataManager;
    protected ItvEdgeManager edgeManager;
    protected EpgDataManager epgDataManager;
    protected ParentalControlManager parentalControlManager;
    protected AnalyticsEventListenerImpl analyticsDataManager;
    protected DownloadManager downloadManager;
    protected VodDataManager vodCategoriesManager;
    protected ConfigurationsManager configurationManager;
    protected RecordingsDataManager_v3 recordingsDataManager;
    /** The player the downloads are made for. */
    protected final String mPlayerType = "HLS";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Promise<PlaybackTaskParams> playbackPromise;
    private Runnable scheduleSwitch;
    private CommonInfo displayedDetails;
    private boolean resumingFromInAppActivity;

    /** Tells a screen that is a ConnectionListener when the device goes online or offline while it is shown. */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast() && MinervaActivity.this instanceof ConnectionListener) {
                ((ConnectionListener) MinervaActivity.this).onConnectionChanged(SharedUtils.isConnectedOrConnectingToInternet(context));
            }
        }
    };

    /**
     * What a started playback was made of.
     */
    public static class PlaybackTaskParams {
        public final MseBundle bundle;
        public final Playable playable;
        public final PlayableResource resource;
        public final CommonInfo item;

        PlaybackTaskParams(MseBundle bundle, Playable playable, PlayableResource resource, CommonInfo item) {
            this.bundle = bundle;
            this.playable = playable;
            this.resource = resource;
            this.item = item;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * Takes the managers of the logged-in session.
     *
     * @throws EmergencyReleaseException when no session is logged in (the process was restarted
     *                                   behind the login screen, or the session was shut down)
     */
    protected void validate() throws EmergencyReleaseException {
        itvSession = ItvSession.getInstance();
        sessionDataManager = itvSession.getSessionData();
        edgeManager = itvSession.getEdgeManager();
        if (sessionDataManager == null || edgeManager == null) {
            throw new EmergencyReleaseException("No session");
        }
        epgDataManager = itvSession.getEpg();
        parentalControlManager = itvSession.getParental();
        vodCategoriesManager = itvSession.getVodCategoriesManager();
        configurationManager = itvSession.getConfigurationsManager();
        recordingsDataManager = itvSession.getRecordings_v3();
        analyticsDataManager = new AnalyticsEventListenerImpl(sessionDataManager.getCustomerId());
    }

    /**
     * The session is gone while this screen is shown: leave it.
     */
    public void release() {
        finish();
    }

    /** The downloads of the session; null when it has none. */
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public AnalyticsEventListenerImpl getAnalyticsListener() {
        return analyticsDataManager;
    }

    /** The details of what is playing, for analytics. */
    public CommonInfo getDisplayedDetails() {
        return displayedDetails;
    }

    public void setDisplayedDetails(CommonInfo details) {
        displayedDetails = details;
    }

    public boolean isResumingFromInAppActivity() {
        return resumingFromInAppActivity;
    }

    /** Set before opening a screen of this app, so that coming back is not taken as a new start. */
    public void setResumingFromInAppActivity(boolean resuming) {
        resumingFromInAppActivity = resuming;
    }

    /**
     * Resolves and starts the playback of {@code bundle.playback}; a refusal goes to its hook and
     * fails the promise. A cast session ({@code castConnected}) takes any resource.
     */
    public Promise<PlaybackTaskParams> startPromisePlayback(final MseBundle bundle, final boolean castConnected) {
        cancelPromisePlayback();
        final Promise<PlaybackTaskParams> promise = findPlayable(bundle)
                .also(playable -> onUiThread(() -> checkPlayable(bundle, playable)))
                .also(playable -> isAllowed(bundle.playback) ? Promise.forValue(playable)
                        : promiseUnlockParental(bundle.playback).also(unlocked -> Promise.forValue(playable)))
                .also(playable -> onUiThread(() -> start(bundle, playable, castConnected)));
        playbackPromise = promise;
        promise.subscribe((result, error) -> {
            if (error == null) {
                return;
            }
            ItvLog.d(TAG, "Playback of " + bundle.playback + " not started: " + error);
            if (error instanceof ParentallyRestrictedException) {
                handler.post(() -> playbackRestricted(bundle, PlayStatus.PARENTAL));
            }
            if (bundle.callbacks != null) {
                handler.post(() -> bundle.callbacks.onPlaybackFailed(error));
            }
        });
        return promise;
    }

    /**
     * Stops resolving the playback started last, and the switch to the next live program.
     */
    public void cancelPromisePlayback() {
        if (playbackPromise != null) {
            playbackPromise.cancel();
            playbackPromise = null;
        }
        if (scheduleSwitch != null) {
            handler.removeCallbacks(scheduleSwitch);
            scheduleSwitch = null;
        }
    }

    /**
     * Reports the outcome of a command from another screen back to it.
     */
    protected void sendStatusUpdate(MseBundle bundle, PlayStatus status) {
        if (bundle.commandSource == null || bundle.commandId == null) {
            return;
        }
        try {
            StbManager.getInstance().sendStatusUpdate(bundle.commandSource, status.getCode(), bundle.commandId);
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.d(TAG, e.getDevice() + " not found");
        } catch (InstantiationException e) {
            ItvLog.d(TAG, "No multiscreen: status " + status + " not sent");
        }
    }

    /**
     * The account's screens changed: a chosen companion that is gone falls back to this screen.
     */
    protected void onMultiscreenUpdate(ItvScreenDevice[] screens) {
        ItvScreenDevice companion = getCompanionDevice();
        if (companion == null || companion == THIS_SCREEN) {
            return;
        }
        for (ItvScreenDevice screen : screens) {
            if (companion.equals(screen)) {
                return;
            }
        }
        itvScreenRemoved(companion);
    }

    // ---------------------------------------------------------------------------------------
    // Steps of a playback

    /**
     * The playable itself when it has a resource, else the object fetched in full for it, which
     * starts at the bundle's position (a pulled, handed-over or resumed item).
     */
    private Promise<Playable> findPlayable(final MseBundle bundle) {
        CommonInfo info = bundle.playback;
        if (info instanceof Playable && ((Playable) info).getDefaultPlayableResource() != null) {
            return Promise.forValue((Playable) info);
        }
        return edgeManager.promiseGetInfo(info).also(found -> {
            Playable playable = found instanceof Playable ? (Playable) found : null;
            if (playable != null) {
                playable.setPosition(bundle.position);
            }
            return Promise.forValue(playable);
        });
    }

    private Playable checkPlayable(MseBundle bundle, Playable playable) throws Exception {
        if (playable == null) {
            playbackNonExistent(bundle);
            throw new IllegalStateException("Nothing to play for " + bundle.playback);
        }
        if (playable instanceof Purchasable && playable instanceof VodAsset && !((Purchasable) playable).isPurchased()) {
            playbackNotPurchased(bundle);
            throw new IllegalStateException(bundle.playback + " is not purchased");
        }
        return playable;
    }

    private boolean isAllowed(CommonInfo info) {
        return parentalControlManager == null || parentalControlManager.isDisabled()
                || !parentalControlManager.isLocked() || !info.isRestricted();
    }

    private PlaybackTaskParams start(MseBundle bundle, Playable playable, boolean castConnected) throws Exception {
        PlayableResource resource = playable.getDefaultPlayableResource();
        if (resource != null && resource.getPlayableProtocol() == PlayableResource.Protocol.APP) {
            launchApplication(resource.getPlaybackUrl());
            return new PlaybackTaskParams(bundle, playable, resource, bundle.playback);
        }
        if (!castConnected) {
            if (resource == null || resource.getPlayableProtocol() != PlayableResource.Protocol.HLS) {
                requestTranscoding(playable);
                playbackTechnicallyUnavailable(bundle, CODE_NOT_PLAYABLE_HERE);
                throw new IllegalStateException(bundle.playback + " has no resource to play here");
            }
            if (!PlayableResource.checkEncryption(resource)) {
                playbackNoEncryptionInfo();
                throw new IllegalStateException(bundle.playback + " is encrypted in an unsupported way");
            }
        }
        long timeUntilRestricted = Long.MAX_VALUE;
        boolean restrictedLater = false;
        if (playable instanceof TvChannel && epgDataManager != null && !isAllowedWithoutPin()) {
            Pair<Long, Boolean> until = epgDataManager.getParentalRestrictedUntil(PARENTAL_LOOKAHEAD, (TvChannel) playable);
            timeUntilRestricted = until.first - System.currentTimeMillis();
            restrictedLater = until.second;
            if (restrictedLater) {
                scheduleParentalRecheck(until.first, playable);
            }
        }
        CommonInfo item = bundle.playback;
        // a channel's details are those of its programme on now, as when zapping
        TvProgram now = playable instanceof TvChannel ? currentProgram((TvChannel) playable) : null;
        setPlaybackDetails(now != null ? now : item);
        play(bundle, playable, resource, item, timeUntilRestricted, restrictedLater);
        if (playable instanceof TvChannel) {
            scheduleProgramSwitch((TvChannel) playable, currentProgram((TvChannel) playable));
        }
        return new PlaybackTaskParams(bundle, playable, resource, item);
    }

    private boolean isAllowedWithoutPin() {
        return parentalControlManager == null || parentalControlManager.isDisabled() || !parentalControlManager.isLocked();
    }

    private TvProgram currentProgram(TvChannel channel) {
        try {
            return epgDataManager != null ? epgDataManager.getCurrentScheduledProgram(channel) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * At the end of the program on the channel, tells {@link #onScheduleSwitch} which one follows.
     */
    private void scheduleProgramSwitch(final TvChannel channel, final TvProgram current) {
        if (current == null) {
            return;
        }
        long end = current.getStartDateTime() + TimeUnit.SECONDS.toMillis(current.getDuration());
        scheduleSwitch = () -> {
            scheduleSwitch = null;
            TvProgram next = currentProgram(channel);
            setDisplayedDetails(next);
            onScheduleSwitch(null, current, next);
            scheduleProgramSwitch(channel, next);
        };
        handler.postDelayed(scheduleSwitch, Math.max(0, end - System.currentTimeMillis()));
    }

    /**
     * A promise of what {@code step} returns, run on the main thread.
     */
    private <T> Promise<T> onUiThread(final java.util.concurrent.Callable<T> step) {
        final Promise<T> later = Promise.forLater();
        handler.post(() -> {
            try {
                later.resolve(Promise.forValue(step.call()));
            } catch (Exception e) {
                later.resolve(Promise.<T>forError(e));
            }
        });
        return later;
    }

    // ---------------------------------------------------------------------------------------
    // Hooks

    /** Nothing playable was found for the request. */
    protected abstract void playbackNonExistent(MseBundle bundle);

    /** The content cannot be played here; another screen may transcode it. */
    protected abstract void requestTranscoding(Playable playback);

    protected abstract void playbackTechnicallyUnavailable(MseBundle bundle, int code);

    protected abstract void playbackNotPurchased(MseBundle bundle);

    /** The resource's encryption is not supported here. */
    protected abstract void playbackNoEncryptionInfo();

    protected abstract void playbackRestricted(MseBundle bundle, PlayStatus playStatus);

    /** A restricted program starts on the channel at {@code when} (ms). */
    protected abstract void scheduleParentalRecheck(long when, Playable playback);

    /** The details of what is about to play. */
    protected abstract void setPlaybackDetails(CommonInfo info);

    /** The live program changed from {@code currentInfo} to {@code nextInfo} during playback. */
    protected abstract void onScheduleSwitch(PlayableCopy current, CommonInfo currentInfo, CommonInfo nextInfo);

    /**
     * Plays {@code resource}; {@code timeUntilSessionExpires} is how long (ms) it may play before
     * parental control restricts it ({@code isParentlyRestrictedDueToOtherUserSession}).
     */
    protected abstract void play(MseBundle bundle, Playable playable, PlayableResource resource, CommonInfo playableItem,
                                 long timeUntilSessionExpires, boolean isParentlyRestrictedDueToOtherUserSession);

    /** The content is an application link. */
    protected abstract void launchApplication(String source);

    /** Parental control restricts what plays now. */
    protected abstract void stopRestrictedPlayback();

    protected abstract ItvScreenDevice getThisDevice();

    /** Asks for the PIN; fails with {@link ParentallyRestrictedException} when not given. */
    protected abstract Promise<Void> promiseUnlockParental(CommonInfo commonInfo);

    public abstract boolean showUnlockDialog(Runnable runnable);

    public abstract CompanionScreenType getCompanionScreenType();

    public abstract ItvScreenDevice getCompanionDevice();

    public abstract void itvScreenRemoved(ItvScreenDevice device);
}
