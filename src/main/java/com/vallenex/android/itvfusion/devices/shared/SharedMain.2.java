package com.vallenex.android.itvfusion.devices.shared;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

/**
 * Base activity of the shared device screens.
 */
public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener, OnResyncCommandReceivedListener, UxByService.ResyncContext {

	private static final String TAG;

	private static final int FLAGS_SYSTEM_UI_VISIBLE;


	//screen and device navigation
	protected boolean isTablet;
	protected ItvPlayableObject resumePlayable;
	protected boolean resumingFromPause;
	private boolean forceLogin;

	private Drawable abBackgroundFullscreen;

	protected MobilePlayer mPlayer;
	protected PlayerListener playerListener;
	protected static PlaybackHandler playbackHandler;

	//UI
	private ImageButton backArrowBtn;
	private DrawerController mDrawerController;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar mToolbar;
	private boolean isPipEnabled = false;
	private boolean enableServiceRecheckOnResume = false;
	private AudioManager audioManager;

	private int chromecastProgressPosition = -1;
	private int chromecastProgressDuration = -1;

	private boolean invalidAppState;

	//chromecast
	protected SessionManager castSessionManager;
	protected SessionManagerListener<CastSession> sessionManagerListener;
	protected RemoteMediaClient.Callback remoteMediaClientListener;
	protected RemoteMediaClient remoteMediaClient;
	protected RemoteMediaClient.ProgressListener remoteMediaClientProgressListener;
	protected CastSession castSession;
	protected CastManager castManager;
	private boolean isAudioAndSubtitleUpdated = false;
	private boolean isBookmarkUpdated = false;

	protected boolean enableDecoderPreferenceSetting;

	//NFC
	protected NfcAdapter mAdapter;
	protected String nfcMimeType;
	protected PendingIntent pendingIntent;
	protected String[][] techListsArray;
	protected IntentFilter[] intentFiltersArray;

	private final Runnable mOnTokTvPanelOpenRunnable = () -> mPlayer.onPlaybackObscured();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ItvLog.d(TAG, "onCreate" + "() saveInstanceState: " + savedInstanceState);

		// Passes null instead of savedInstanceState, so the framework restores no fragment or view
		// state and every creation starts from an empty screen. The bundle is still given to
		// TokTvWrapper further down.
		super.onCreate(null);

		isTablet = getResources().getBoolean(R.bool.tablet);

		// If validation fails, the rest of onCreate is skipped, including setContentView. All
		// view, drawer, cast and NFC fields then stay null and invalidAppState marks this
		// instance.
		try {
			validate();
		} catch (EmergencyReleaseException e) {
			invalidAppState = true;
			release();
			return;
		}

		// managers is only filled when the promise arrives. On error it stays null, and
		// initializationComplete reads managers.edge.
		if (managers == null) {
			itvSession.home().subscribe(new Promise.AbstractCallback<ManagerHolder>() {
				@Override
				protected void onArrival(ManagerHolder object) {
					managers = object;
				}

				@Override
				protected void onError(Exception e) {
				}
			});
		}

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
		sessionData.setHasGooglePlayServices(isGooglePlayServicesAvailable(this));

		// The handler is static, so each new instance replaces the one held for any earlier
		// instance.
		playbackHandler = new PlaybackHandler(this);


		setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);

		THIS_SCREEN = createCurrentDevice();
		if (sessionDataManager.hasPlayback()) {
			setCompanionDevice(THIS_SCREEN);
		}

		Resources resources = getResources();
		abBackgroundFullscreen = ResourcesCompat.getDrawable(resources, R.drawable.actionbar_bg_gradient_light, null);
		enableDecoderPreferenceSetting = ItvSession.getInstance().isDecoderPreferenceEnabled();
		isPipEnabled = resources.getBoolean(R.bool.inapp_pip_enabled_for_app);
		enableServiceRecheckOnResume = resources.getBoolean(R.bool.enable_service_recheck_on_resume);
		setContentView(R.layout.main_content);
		backArrowBtn = (ImageButton)findViewById(R.id.back_arrow_btn);
		backArrowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDrawerController().selectLandingPage();
			}
		});

		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerLayout.addDrawerListener(drawerListener);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.generic_btn_close_drawer);
		mDrawerToggle.setDrawerSlideAnimationEnabled(false);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		//Fullscreen window
		getWindow().setFlags(1024, 1024);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			// change the status bar color
			window.setStatusBarColor(Color.BLACK);
		}

		resumingFromPause = false;

		// Support cutouts
		setInCutout(true);
		// This must run after mDrawerLayout is assigned, because the listener is installed on it
		// and changes its margins.
		setupMainContainerInsetListener();

		// Without cast integration, every cast field stays null and the mini controller stub is
		// never inflated.
		if (sessionData.hasCastIntegration()) {
			castSessionManager = CastContext.getSharedInstance(this).getSessionManager();
			castSession = castSessionManager.getCurrentCastSession();
			castManager = CastManager.getInstance();
			sessionManagerListener = new SessionManagerListener<CastSession>() {

				@Override
				public void onSessionEnding(CastSession session) {
				}

				@Override
				public void onSessionResumed(CastSession session, boolean wasSuspended) {
					onApplicationConnected(session);
				}

				@Override
				public void onSessionResumeFailed(CastSession session, int error) {
					onApplicationDisconnected();
				}

				@Override
				public void onSessionStarted(CastSession session, String sessionId) {
					onApplicationConnected(session);
				}

				@Override
				public void onSessionStartFailed(CastSession session, int error) {
					onApplicationDisconnected();
				}

				@Override
				public void onSessionEnded(CastSession session, int error) {
					onApplicationDisconnected();
				}

				@Override
				public void onSessionSuspended(CastSession session, int reason) {
					onApplicationDisconnected();
					Log.d(TAG, "onSessionSuspended() was called with cause: " + reason);
				}

				@Override
				public void onSessionStarting(CastSession session) {
				}

				@Override
				public void onSessionResuming(CastSession session, String sessionId) {
				}
			};

			remoteMediaClientListener = new RemoteMediaClient.Callback() {
				@Override
				public void onStatusUpdated() {
					parentalStatusUpdatedOnUiThread();
					// Preferred tracks are chosen only while the item plays and only until the
					// guard flag is set. onPreloadStatusUpdated clears it for the next item.
					if ((null != remoteMediaClient)
						&& (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)
						&& (!isAudioAndSubtitleUpdated)) {
						selectPreferredAudioAndSubtitle();
					}
					// When the item finishes, the current fragment is refreshed at most once per
					// item. A detached fragment leaves the flag unset, so a later status update
					// tries again.
					if ((null != remoteMediaClient)
						&& (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
						&& (remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
						&& (!isBookmarkUpdated)) {
						try {
							getCurrentFragment().refresh();
							isBookmarkUpdated = true;
						} catch (FragmentDetachedException ignored) {
						}
					}
				}

				@Override
				public void onMetadataUpdated() {
					parentalStatusUpdatedOnUiThread();
				}

				@Override
				public void onQueueStatusUpdated() {
					parentalStatusUpdatedOnUiThread();
				}

				@Override
				public void onPreloadStatusUpdated() {
					parentalStatusUpdatedOnUiThread();
					// A new item is starting, so the per-item guards are reset and -1 clears the
					// remembered track choice.
					isAudioAndSubtitleUpdated = false;
					isBookmarkUpdated = false;

					// reset last selected track on new video
					castManager.setLastSelectedAudioIndex(-1);
					castManager.setLastSelectedSubtitleIndex(-1);
				}

				@Override
				public void onSendingRemoteMediaRequest() {
					parentalStatusUpdatedOnUiThread();
				}

				@Override
				public void onAdBreakStatusUpdated() {
					parentalStatusUpdatedOnUiThread();
				}
			};

			// The cast SDK reports milliseconds and these fields hold whole seconds, for example
			// 125500 becomes 125. Zero reports are ignored, so the last known value is kept. Each
			// field stays -1 until its first non-zero report.
			remoteMediaClientProgressListener = (progress, duration) -> {
				if (progress != 0) {
					chromecastProgressPosition = (int)(progress / 1000);
				}
				if (duration != 0) {
					chromecastProgressDuration = (int)(duration / 1000);
				}

				ItvLog.d(TAG, "onProgressUpdated chromecastProgressPosition = " + chromecastProgressPosition + " chromecastProgressDuration = " + chromecastProgressDuration);
			};

			// inflate the mini cast controller
			ViewStub castPlayerViewStub = ((ViewStub)findViewById(R.id.cast_controller));
			castPlayerViewStub.setLayoutResource(R.layout.mini_cast_controller);
			castPlayerViewStub.inflate();
		}


		//Check for visibility of Navigation and Status Bar
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				ItvLog.d(TAG, "SystemUIVisibility changed to " + visibility);
				// Zero means no hiding flags are set, so the system bars are visible.
				boolean shown = ((visibility == 0) ? true : false);
				if (shown && mPlayer != null) {
					if (mPlayer.isActive()) {
						if (isPlayerFullscreen()) {
							// Before API 19, showing the controller goes through a simulated touch
							// instead of showController.
							if (Build.VERSION.SDK_INT < 19 && !mPlayer.isPlayerControllerShown()) {
								mPlayer.simulateTouch();
								return;
							}
							// With the social panel open, the status bar is hidden again instead
							// of showing the player controller over the panel.
							if (TokTvWrapper.isSocialPanelShown()) {
								getPlayerManager().hideStatusBar();
							} else {
								mPlayer.showController(true);
							}
						}
						showActionBar();
					} else {
						setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
					}
				} else if (!shown) {
					hideActionBar();
					// Only the exact value 5 restores the system UI flags. Any other non-zero
					// value just hides the action bar.
					if (visibility == 5) {
						//force NavBar to be seen again when appbar is not visible
						setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
					}
				}
			}
		});

		// Only NDEF messages of this package-specific MIME type match the filter. If the type is
		// rejected, the filter is kept without a data type.
		nfcMimeType = "application/" + getPackageName();
		mAdapter = NfcAdapter.getDefaultAdapter(this);

		// The pending intent must be mutable, because NFC foreground dispatch adds the tag extras
		// to it.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

		IntentFilter mIntentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			mIntentFilter.addDataType(nfcMimeType);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			ItvLog.w(TAG, e.toString());
		}
		intentFiltersArray = new IntentFilter[]{mIntentFilter};
		techListsArray = new String[][]{new String[]{NfcF.class.getName()}};

		// Devices without NFC return a null adapter, so no push callback is registered.
		if (null != mAdapter) {
			mAdapter.setNdefPushMessageCallback(this, this);
		}

		registerOneSignalReceiver();

		if (sessionDataManager.hasWatchTogether()) {
			TokTvWrapper.setServiceEnabled(getApplicationContext(), true);
			// The watch-together service signs in with the Authorization header of the current
			// edge session.
			TokTvWrapper.setSSOToken(edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"));
			TokTvWrapper.onActivityCreate(this, savedInstanceState);
		}

		initializeSmartHighlights();
		forceLogin = true;

		if (itvSession.getSessionData().isAnonymousLogin()) {
			AppUtils.toastLongMessage(findViewById(R.id.main_fragment_holder), R.string.anlogin_msg_login_success);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Root window insets exist only once the decor view is attached. That is why the
			// cutout check runs here and not in onCreate.
			DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (cutout != null) {
				getWindow().clearFlags(1024);
			}
		}
	}

	private void setupMainContainerInsetListener() {
		ViewCompat.setOnApplyWindowInsetsListener(mDrawerLayout, new OnApplyWindowInsetsListener() {
			@NonNull
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
				final Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mDrawerLayout.getLayoutParams();
				// Cutout margins apply only in portrait. In landscape the content may extend under
				// the cutout.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					//Apply padding to prevent content from flowing into the insets
					params.setMargins(
						cutoutInsets.left,
						cutoutInsets.top,
						cutoutInsets.right,
						cutoutInsets.bottom);
				} else{
					// Remove margins when not in portrait mode
					params.setMargins(0,0,0,0);
				}
				mDrawerLayout.setLayoutParams(params);
				if (mPlayer != null) {
					mPlayer.updateCutoutSpacing(cutoutInsets.left, cutoutInsets.top, cutoutInsets.right, cutoutInsets.bottom);
				}
				// The insets are returned unconsumed, so child views still receive them.
				return insets;
			}
		});
	}

	private void setInCutout(boolean inCutout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// SHORT_EDGES lets the window draw into the cutout area. The inset listener then
			// pushes content back out of it in portrait.
			attrs.layoutInDisplayCutoutMode = inCutout ?
												  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
												  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			getWindow().setAttributes(attrs);
		}
	}

	/**
	 * Both the drawer toggle and TokTv need the new configuration to keep their state consistent.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		TokTvWrapper.onActivityConfigurationChanged(this, newConfig);
	}

	public DrawerController getDrawerController() {
		return mDrawerController;
	}

	/**
	 * This runs after login. Player listeners and TokTv panel listeners are attached only when a
	 * player exists, because mOnTokTvPanelOpenRunnable dereferences mPlayer.
	 */
	protected void initializationComplete() {
		getAnalyticsListener().onLogin();
		ensurePlayer();
		loadVideoQualityLevels();
		if (null != mPlayer) {
			mPlayer.setFullScreenManager(getPlayerManager());
			mPlayer.setPlayerListener(playerListener);
			TokTvWrapper.addOnPanelOpenedListener(mOnTokTvPanelOpenRunnable);
			TokTvWrapper.addOnPanelClosedListener(mOnTokTvPanelClosedRunnable);
		}

		if (getIntent().getStringExtra("NFC_URI") != null) {
			// When NFC_URI is present, NFC_POSITION must also be present and hold a decimal
			// integer. Otherwise Integer.valueOf throws NumberFormatException.
			resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer.valueOf(getIntent().getStringExtra("NFC_POSITION")));
			startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
		}

		ensureStbManager();

		//Initialize UxByService with the initial servicesFingerprint
		UxByService.getInstance().setServicesFingerprint(managers.edge.getServicesFingerprint());

		resumeResync();
	}

	/**
	 * The prompt wins when the feature is on and has not been asked yet. If the service is absent,
	 * stored preferences are wiped. Otherwise an unset timestamp (-1) is stamped once with the
	 * current time.
	 */
	private void initializeSmartHighlights() {
		if (ItvSession.getInstance().getSessionData().hasSmartHighlights()
				&& !itvSession.isSmartHighlightPromptShowed()) {
			showSmartHighlightPrompt();
		} else if (!ItvSession.getInstance().getSessionData().hasSmartHighlightsService()) {
			checkSmartHighlightPromptEnabled();
		} else if(itvSession.getSmartHighlightEnabledTimestamp() == -1) {
			itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
		}
	}

	private void checkSmartHighlightPromptEnabled() {
		if (ItvSession.getInstance().isSmartHighlightPromptShowed()) {
			ItvSession.getInstance().cleanSmartHighlightsPreferences();
		}
	}

	private void showSmartHighlightPrompt(){
		new AlertDialog.Builder(this, R.style.AlertDialog_AppCompat_CustomTheme)
			.setMessage(R.string.smarth_msg_cf_to_record)
			.setPositiveButton(R.string.generic_btn_yes, (dialog, which) -> {
				dialog.dismiss();
				showSmartHighlightSecondPrompt(true);
			})
			.setNegativeButton(R.string.generic_btn_no, (dialog, which) -> {
				dialog.dismiss();
				showSmartHighlightSecondPrompt(false);
			})
			.setTitle(R.string.smart_highlight_title)
			.create()
			.show();
	}

	/**
	 * Only a StripeFragment is refreshed, and it is scrolled to the top on its next update so
	 * newly enabled highlights are visible.
	 */
	private void refreshFragment() {
		try {
			SharedFragment<?> fragment = getCurrentFragment();

			if (fragment instanceof StripeFragment) {
				((StripeFragment)fragment).forceScrollToTopOnNextUpdate();
				fragment.refresh();
			}
		} catch (ClassCastException | FragmentDetachedException ignored) {}
	}

	/**
	 * Both answers mark the prompt as shown, so it never appears again. Declining stores -1, the
	 * value initializeSmartHighlights treats as not yet stamped.
	 */
	private void showSmartHighlightSecondPrompt(boolean answer){
		new AlertDialog.Builder(this, R.style.AlertDialog_AppCompat_CustomTheme)
			.setMessage(getResources().getString(answer ? R.string.smarth_msg_nt_prompt_available : R.string.smarth_msg_nt_disabled))
			.setPositiveButton(R.string.generic_btn_ok, (dialog, which) -> {
				if (answer) {
					itvSession.toggleSmartHighlightPrompt(true);
					itvSession.toggleSmartHighlight(true);
					itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
					refreshFragment();
				} else {
					itvSession.toggleSmartHighlightPrompt(true);
					itvSession.toggleSmartHighlight(false);
					itvSession.setSmartHighlightEnabledTimestamp(-1);
				}

				dialog.dismiss();
			})
			.setTitle(R.string.smart_highlight_title)
			.create()
			.show();
	}

}
