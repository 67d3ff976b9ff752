package com.vallenex.android.itvfusion.devices.shared;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.util.Pair;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.PRMManager;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CustomCommunicationChannel;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the playback flows: PIN-confirmed VOD purchase, local or companion-device
 * playback, Google Cast loading and NFC handoff of the current player position.
 */
public abstract class SharedMain extends MinervaActivity implements
        TrackingDataManager.StreamStatusListener,
        NfcAdapter.CreateNdefMessageCallback,
        ConnectionListener,
        OnItvScreenChangeListener,
        OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private static final String TAG;
    protected static SharedMain.PlaybackHandler playbackHandler;

    private DrawerController mDrawerController;

    protected ItvScreenDevice companionDevice;

    protected MobilePlayer mPlayer;
    protected Bundle mCastMedia = null;

    private Promise<Void> mPromiseUnlockParental;
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private boolean isPipActive = false;
    /**
     * Posted through playbackHandler so that a pending show can be cancelled before it runs; the
     * null check covers a dialog that was never created.
     */
    private Runnable hidePlaybackLoadingDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (playbackLoadingDialog != null) {
                playbackLoadingDialog.dismiss();
            }
        }
    };

    protected RemoteMediaClient remoteMediaClient;
    protected String nfcMimeType;

    private MenuItem mseMenuItem;

    protected ItvPlayableObject resumePlayable;

    protected CastSession castSession;

    protected CastManager castManager;

    /**
     * Pairs the Cast media with its start position in seconds; loadCastMedia multiplies it by
     * 1000, so 90 becomes 90000 ms.
     */
    private static class CastMediaInfo {
        final MediaInfo info;
        final int position;

        CastMediaInfo(MediaInfo info, int position) {
            this.info = info;
            this.position = position;
        }
    }

    /**
     * Without a current account there is no PIN to compare against, so the generic purchase error
     * is shown instead of the dialog.
     */
    private void showPinPurchaseDialog(MseBundle bundle, boolean startLocally) {
        if (sessionDataManager.getCurrentAccount() == null) {
            showPurchaseError();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_purchase);
        final AppCompatEditText edit = new AppCompatEditText(this);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setHint(R.string.generic_lbl_enter_pin);
        builder.setView(edit);
        // The positive button gets a null listener here and its real listener in onShow, so a
        // wrong PIN keeps the dialog open instead of letting the default click dismiss it.
        builder.setPositiveButton(R.string.generic_btn_ok, null);
        builder.setNegativeButton(R.string.generic_btn_cancel, null);
        final AlertDialog dialog = builder.create();

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard open whenever the PIN field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        edit.requestFocus();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(bundle);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an exact match with the account PIN purchases and closes the
                        // dialog; otherwise the field is cleared and the hint changes to the
                        // wrong-PIN text.
                        if (edit.getEditableText().toString().equals(sessionDataManager.getCurrentAccount().getPIN())) {
                            purchaseAndPlay(bundle, startLocally);
                            dialog.dismiss();
                        }
                        else {
                            edit.setHint(R.string.wrong_pin);
                            edit.setText("");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private boolean isTechnicallyPlayable(Playable playable) {
        return sessionDataManager.getInfoProvider().isCompanionDeviceCapableOfPlaying(playable, isConnectedOrConnectingToGoogleCast());
    }

    private void purchaseAndPlay(final MseBundle bundle, final boolean startLocally) {
        VodDataManager vodDataManager = getVodDataManager();
        if (vodDataManager != null) {
            // A zero delay shows the loading dialog at once, because the purchase request is
            // already under way.
            showPlaybackLoadingDialog(0L);
            hope(vodDataManager.getPurchasePromise((Purchasable) bundle.playback)).subscribe(new Promise.UICallback<Pair<VideoDetails, Playable>>(this) {
                @Override
                protected void onArrival(Pair<VideoDetails, Playable> result) {
                    VideoDetails updated = result.first;
                    Playable playable = result.second;
                    getAnalyticsListener().onVodPurchase((Playable) updated);
                    try {
                        getCurrentFragment().refresh(result);
                    } catch (FragmentDetachedException e) {
                        ItvLog.d(TAG, e.toString());
                    }

                    // The purchased playable replaces the original but keeps its position, command
                    // source, id and stop listener; without playback the flow ends with the dialog
                    // hidden.
                    if (sessionDataManager.hasPlayback()) {
                        MseBundle purchasedBundle = new MseBundle(playable, bundle.position, bundle.commandSource,
                                bundle.commandId, bundle.notifyStopListener);
                        startPlayback(purchasedBundle, startLocally);
                    } else {
                        hidePlaybackLoadingDialog();
                    }
                }

                @Override
                protected void onError(Exception error) {
                    hidePlaybackLoadingDialog();
                    // Edge communication errors carry their own message; any other failure shows
                    // the generic error and refreshes the fragment. A detached fragment is ignored
                    // in both cases.
                    if (error instanceof EdgeCommException) {
                        showPurchaseError(EdgeCommError.getMessageForError(error));
                    } else {
                        showPurchaseError();

                        try {
                            getCurrentFragment().refresh();
                        } catch (FragmentDetachedException ignored) {}
                    }
                }
            });
        } else {
            showPurchaseError();
        }
    }

    private void showPurchaseError() {
        showPurchaseError(R.string.comm_error);
    }

    private void showPurchaseError(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.error);
        builder.setPositiveButton(R.string.generic_btn_ok, null);
        builder.setCancelable(false);
        builder.create().show();
    }

    private VodDataManager getVodDataManager() {
        return vodCategoriesManager;
    }


    private void startPlayback(MseBundle bundle, boolean startLocally) {
        // Playback stays on this device when the caller asks for it or when no other companion
        // device is selected.
        if (startLocally || companionDevice == THIS_SCREEN) {
            startPlaybackLocally(bundle);
        } else {
            startPlaybackRemotely(bundle);
        }
    }

    private boolean isPurchaseNeeded(CommonInfo info) {
        // Only objects that are both Purchasable and VodAsset can need a purchase. Assets opened
        // through a third-party app match or an app protocol resource never do.
        if (info instanceof Purchasable && info instanceof VodAsset) {
            Purchasable purchasable = (Purchasable) info;
            ItvVodAssetObject itvVodAssetObject = (ItvVodAssetObject) info;
            if (itvVodAssetObject != null &&
                    (itvVodAssetObject.hasThirdPartyAppMatch() ||
                            itvVodAssetObject.hasAppProtocolResource())) {
                return false;
            }
            if (!purchasable.isPurchased()) {
                return true;
            }
        }
        return false;
    }

    private void startPlaybackLocally(MseBundle bundle) {
        // Removes any parental alert left in the player holder before a new start.
        ViewGroup holder = (ViewGroup) findViewById(R.id.main_player_holder);
        View alertView = findViewById(R.id.parental_alert_view);
        if (holder != null && alertView != null) {
            holder.removeView(alertView);
        }
        playbackHandler.removeMessages(9);
        // Because the 750 ms delay is posted and hidePlaybackLoadingDialog cancels it, a start
        // that finishes sooner never shows the dialog.
        showPlaybackLoadingDialog(750L);
        startPromisePlayback(bundle, isConnectedOrConnectingToGoogleCast())
            .subscribe(new Promise.UICallback<PlaybackTaskParams>(this) {
                @Override
                protected void onArrival(PlaybackTaskParams result) {
                    // The landscape lock applies only to on-device playback, not while a Cast
                    // session is connected or connecting.
                    if (!isConnectedOrConnectingToGoogleCast() && mPlayer != null) {
                        mPlayer.setIsPlayerLockedInLandscape(true);
                    }
                    hidePlaybackLoadingDialog();
                }
                @Override
                protected void onError(Exception error) {
                    hidePlaybackLoadingDialog();
                }
            });
    }

    private void startPlaybackRemotely(MseBundle bundle) {
        try {
            StbManager.getInstance().sendPushCommand(companionDevice, bundle.playback, bundle.position);
        } catch (StbManager.DeviceNotFoundException e) {
            // A companion device that cannot be found is dropped, and selection falls back to this
            // screen with a toast.
            showCompanionDeviceUnavailable();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    protected void showCompanionDeviceUnavailable() {
        setCompanionDevice(THIS_SCREEN);
        AppUtils.toastLongMessage(findViewById(android.R.id.content), R.string.companion_lost);
    }

    /**
     * Every change has to reach the info provider, the drawer and the menu icon, so assignments
     * should go through here.
     */
    public void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
        sessionDataManager.getInfoProvider().setCompanionDevice(companionDevice);
        if (mDrawerController != null) {
            mDrawerController.companionDeviceUpdated();
        }
        updateMseMenuItem();
    }

    private void updateMseMenuItem() {
        if (mseMenuItem != null) {
            // A null device and THIS_SCREEN both show the disconnected icon.
            if (companionDevice != null && companionDevice != THIS_SCREEN) {
                mseMenuItem.setIcon(R.drawable.ic_multiscreen_connected);
            } else {
                mseMenuItem.setIcon(R.drawable.ic_multiscreen);
            }
        }
    }


    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // These defaults are written whenever pulling the player content throws, with playerSet
        // false so the receiver ignores the remaining values.
        String playerUrl = "NULL";
        String playerPosition = "0";
        String customerId = "NO_CUSTOMER";
        boolean playerSet = true;
        try {
            Playable playerContent = getPlayerManager().pullContent();
            playerUrl = playerContent.getUri();
            playerPosition = String.valueOf(playerContent.getPosition());
            customerId = sessionDataManager.getCustomerId();
        }
        catch (Exception e) {
            ItvLog.i(TAG, "No playable for NFC");
            playerUrl = "NULL";
            playerPosition = "0";
            customerId = "NO_CUSTOMER";
            playerSet = false;
        }
        // The record order is the wire format. onNewIntent reads index 0 as the flag, 1 as the
        // customer id, 2 as the URI and 3 as the position. The application record comes last and
        // is never read.
        return new NdefMessage(new NdefRecord[]{
                createMimeRecord(nfcMimeType, String.valueOf(playerSet).getBytes()),
                createMimeRecord(nfcMimeType, customerId.getBytes()),
                createMimeRecord(nfcMimeType, playerUrl.getBytes()),
                createMimeRecord(nfcMimeType, playerPosition.getBytes()),
                NdefRecord.createApplicationRecord(getPackageName())
        });
    }

    /**
     * Creates a custom MIME type encapsulated in an NDEF record
     */
    private NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type goes out as US-ASCII with an empty record id.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ItvLog.d(TAG, "onNewIntent(): " + intent.toString());

        // The media extra is checked first, so an intent that also carries NDEF messages or a
        // search is treated as Cast media.
        if (intent.hasExtra("media")) {
            mCastMedia = intent.getBundleExtra("media");
            ItvLog.i(TAG, "CAST MEDIA RECEIVED ON NEW INTENT! " + mCastMedia.toString());
        } else if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Cleared before parsing so that a rejected or malformed message leaves no earlier
            // resume target behind.
            resumePlayable = null;
            if (rawMsgs != null && rawMsgs.length > 0 && rawMsgs[0] instanceof NdefMessage) {
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                NdefRecord[] records = msg.getRecords();
                if (records != null && records.length >= 4) {
                    // Boolean.valueOf gives true only for "true" in any case; any other payload is
                    // false.
                    Boolean isPlayerSet = Boolean.valueOf(new String(records[0].getPayload()));
                    String customerId = new String(records[1].getPayload());
                    // A handoff is accepted only from a message with the same customer id as this
                    // session.
                    if (isPlayerSet && customerId.equals(sessionDataManager.getCustomerId())) {
                        String playerUri = new String(records[2].getPayload());
                        try {
                            Integer playerPosition = Integer.valueOf(new String(records[3].getPayload()).trim());
                            // A negative position is clamped to 0, so -5 becomes 0. A position
                            // that does not parse leaves resumePlayable null.
                            resumePlayable = new ItvPlayableObject(playerUri, Math.max(0, playerPosition.intValue()));
                        } catch (NumberFormatException e) {
                            ItvLog.i(TAG, "Invalid player position in NFC message");
                        }
                    }
                }
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                presentSearch(query, null);
            }
        }
    }

    private CastMediaInfo getMediaInfo(final Playable playable, final PlayableResource playbackResource, long castParentalSessionTimeout, boolean isLockedBeforeSessionExpire, String licenceUrl) throws JSONException {
        String playback = playbackResource.getPlaybackUrl();
        ItvLog.d(TAG, "getMediaInfo(), playbackUrl: %s, licenseUrl: %s", playback, licenceUrl);
        JSONObject customData = getGenericCustomData(playable, playbackResource, castParentalSessionTimeout, isLockedBeforeSessionExpire);
        // The license URL enters the custom data only when it is non-empty.
        if (!TextUtils.isEmpty(licenceUrl)) {
            customData.put("licenseUrl", licenceUrl);
        }
        return getCastMediaInfo(playable, playbackResource, playback, customData);
    }

    private CastMediaInfo getCastMediaInfo(Playable playable, PlayableResource playbackResource, String playback, JSONObject customData) {
        MediaMetadata mediaMetadata = MediaMetadataFactory.from(playable);
        // TV channels are sent as live streams and everything else as buffered.
        int streamType = playable.getType() == ItvObjectType.TV_CHANNEL ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        // The duration is converted from seconds to the milliseconds the Cast SDK expects, so 3600
        // becomes 3,600,000. Anything that is not VideoDetails sends 0.
        long duration = playable instanceof VideoDetails ? playable.getDuration() * 1000L : 0L;
        MediaInfo.Builder mediaBuilder = new MediaInfo.Builder(playback)
                .setStreamType(streamType)
                .setContentType(playbackResource.getPlayableProtocol().getMimeType())
                .setMetadata(mediaMetadata)
                .setMediaTracks(null)
                .setStreamDuration(duration);
        mediaBuilder.setCustomData(customData);
        MediaInfo mediaInfo = mediaBuilder.build();
        int position = playable.getPosition();
        // A negative position is clamped to 0 before the load.
        if (position < 0) position = 0;
        return new CastMediaInfo(mediaInfo, position);
    }

    private JSONObject getGenericCustomData(final Playable playable, final PlayableResource playbackResource, long castParentalSessionTimeout, boolean isLockedBeforeSessionExpire) throws JSONException {
        // no parental session timeout for recordings and vod assets
        if (playable.getType() == ItvObjectType.ASSET || playable.getType() == ItvObjectType.SINGLE_RECORDING) {
            // Replaces any value the caller passed with -1.
            castParentalSessionTimeout = -1;
        }
        // Without a Cast session or device, the name and model are sent as empty strings.
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        String castingDeviceName = castDevice != null ? castDevice.getFriendlyName() : "";
        String castingDeviceModel = castDevice != null ? castDevice.getModelName() : "";
        JSONObject customData = getMediaInfoCustomData(castParentalSessionTimeout, isLockedBeforeSessionExpire)
                .put("uri", PlaybackUtils.generaExternalDeviceUrl(playable))
                .put("edgeContentUri", playable.getUri())
                .put("type", playable.getExternalSourceType().getType())
                .put("protocolType", playbackResource.getPlayableProtocol().name())
                .put("edgeUrl", edgeManager.getSessionResult().getEndPointUrl(EndPoint.Id.edge))
                .put("sessionToken", edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"))
                .put("castingDeviceName", castingDeviceName)
                .put("castingDeviceModel", castingDeviceModel);

        if (playbackResource instanceof PRMManager.PRMContentSource) {
            PRMManager.PRMContentSource contentSource = (PRMManager.PRMContentSource)playbackResource;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playbackResourceId", contentSource.playbackResourceId);
            jsonObject.put("concurrency", contentSource.isConcurrencyChecked);
            // This flag is the inverse of stopPlaybackOnConcurrencyError.
            jsonObject.put("skipConcurrencyOnError", !contentSource.stopPlaybackOnConcurrencyError);

            customData.put("contentSource", jsonObject);
        }

        return customData;
    }

    private void toastVideoError() {
        showAlert(0, R.string.chromecast_error);
    }

    private void cast(final Playable playable, final PlayableResource playbackResource, final long castParentalSessionTimeout, final boolean isLockedBeforeSessionExpire, final boolean retryOnTokenExpired) {
        // A missing resource or empty playback URL is reported through displayNonHls before any
        // Cast work starts.
        if (playbackResource == null || TextUtils.isEmpty(playbackResource.getPlaybackUrl())) {
            displayNonHls(playable.getType(), 1004);
            return;
        }
        // The method returns silently when the selected media route carries no Cast device.
        if (CastDevice.getFromBundle(MediaRouter.getInstance(getApplicationContext()).getSelectedRoute().getExtras()) == null) {
            return;
        }
        Promise<CastMediaInfo> castInfo;
        try {
            String licenseUrl = (String) playbackResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            // The media info is built synchronously and wrapped in a promise so that a
            // JSONException reaches the same onError path as other failures.
            castInfo = Promise.forValue(getMediaInfo(playable, playbackResource, castParentalSessionTimeout, isLockedBeforeSessionExpire, licenseUrl));
        } catch (JSONException e) {
            castInfo = Promise.forError(e);
        }
        final Promise<CastMediaInfo> castInfoHandle = castInfo;
        hope(castInfo).subscribe(new Promise.UICallback<CastMediaInfo>(this) {
            @Override
            protected void onArrival(CastMediaInfo result) {
                // The finished promise is taken out of the holder on both arrival and error.
                hopes.remove(castInfoHandle);
                hidePlaybackLoadingDialog();
                loadCastMedia(playable, result);
            }

            @Override
            protected void onError(Exception error) {
                hopes.remove(castInfoHandle);
                // On an expired token the cached token result is fully forgotten and the cast runs
                // once more with retry off, so there is at most one retry. Other errors forget
                // only failed token results.
                if (error instanceof EdgeCommException.TokenExpired && retryOnTokenExpired) {
                    sessionDataManager.getToken().forgetResult(Promise.Amnesia.FULL);
                    cast(playable, playbackResource, castParentalSessionTimeout, isLockedBeforeSessionExpire, false);
                } else {
                    sessionDataManager.getToken().forgetResult(Promise.Amnesia.FAILURES_ONLY);
                    hidePlaybackLoadingDialog();
                    toastVideoError();
                }
            }
        });
    }

    private void loadCastMedia(final Playable playable, final CastMediaInfo mediaInfo) {
        try {
            JSONObject loadRequestData = getLoadMediaCustomData();
            boolean isDeviceLockedRestricted = false;
            // The restriction matters only while parental control is locked. Channels use the
            // adult flag equal to 1 and other playables use isRestricted.
            if (parentalControlManager.isLocked()) {
                if (playable instanceof ItvChannelObject) {
                    isDeviceLockedRestricted = ((ItvChannelObject) playable).getAdult() == 1;
                } else {
                    isDeviceLockedRestricted = playable.isRestricted();
                }
            }
            // This is set on every load, so a lock from a previous item does not carry over.
            castManager.setDeviceParentalRestricted(isDeviceLockedRestricted);
            if (isDeviceLockedRestricted) {
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
            castManager.setUri("");
            if (remoteMediaClient != null) {
                // Nothing loads without a remote media client. Autoplay is on and the start
                // position goes from seconds to milliseconds.
                remoteMediaClient.load(mediaInfo.info, true, mediaInfo.position * 1000, loadRequestData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPlaybackLoadingDialog(long delay) {
        // No loading dialog appears over fullscreen or picture-in-picture playback. Pending show
        // and hide posts are dropped so that only the latest request runs.
        if (!isPlayerFullscreen() && !isPipActive()) {
            playbackHandler.removeCallbacks(showPlaybackLoadingDialogRunnable);
            playbackHandler.removeCallbacks(hidePlaybackLoadingDialogRunnable);
            playbackHandler.postDelayed(showPlaybackLoadingDialogRunnable, delay);
        }
    }

    private void hidePlaybackLoadingDialog() {
        playbackHandler.removeCallbacks(showPlaybackLoadingDialogRunnable);
        playbackHandler.removeCallbacks(hidePlaybackLoadingDialogRunnable);
        // The hide is posted rather than run directly so it follows any removal of the pending
        // show on the handler.
        playbackHandler.post(hidePlaybackLoadingDialogRunnable);
    }

    private void showPlaybackLoadingDialogAfterParentalUnlock() {
        // This does nothing without a pending parental unlock, and a failed unlock shows no
        // dialog.
        if (mPromiseUnlockParental != null) {
            mPromiseUnlockParental.subscribe(new Promise.UICallback<Void>(this) {
                @Override
                protected void onArrival(Void result) {
                    showPlaybackLoadingDialog(750L);
                }

                @Override
                protected void onError(Exception error) {}
            });
        }
    }

    private JSONObject getLoadMediaCustomData() throws JSONException {
        return new JSONObject()
                .put("deviceId", sessionDataManager.getDeviceId())
                .put("deviceName", edgeManager.getDeviceName());
    }

    private JSONObject getMessageWithType(long castParentalSessionTimeout, boolean isLockedBeforeSessionExpire, CustomCommunicationChannel.MessageTypes type) throws JSONException {
        return getCustomMessageData(castParentalSessionTimeout, isLockedBeforeSessionExpire)
                .put("type", type);
    }

    private JSONObject getCustomMessageData(long castParentalSessionTimeout, boolean isLockedBeforeSessionExpire) throws JSONException {
        return getMediaInfoCustomData(castParentalSessionTimeout, isLockedBeforeSessionExpire)
                .put("deviceId", sessionDataManager.getDeviceId());
    }
}
