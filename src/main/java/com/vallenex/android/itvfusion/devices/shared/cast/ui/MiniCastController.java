/*
 * Shows a bar for the Cast item on the current session and keeps it in step with that session.
 * While the view is in a window it listens to the session manager for sessions that start, resume,
 * end or are suspended, and to CastManager for the parental status. Each of those events ends in
 * attach or update. attach swaps the RemoteMediaClient whose callbacks it holds, and update
 * rebuilds the bar from that client and from CastManager each time. The listeners are added in
 * onAttachedToWindow and removed in onDetachedFromWindow, so sessionManager is set before any of
 * them can fire.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;

/**
 * The bar under the main screen's content while its Cast receiver has an item: title, the device
 * and play/pause. Tapping it opens the cast controller, or the PIN dialog when the item is locked
 * (see {@link CastManager#onMiniControllerClicked}). Hidden without a session or item.
 */
public class MiniCastController extends LinearLayout implements CastManager.ParentalStatusListener {

    /**
     * Set when the view is attached to a window; update reads it, so update can run only after
     * onAttachedToWindow.
     */
    private SessionManager sessionManager;
    /**
     * The media client of the current session, or null. Only attach changes it, and attach
     * unregisters the callback from the old client first.
     */
    private RemoteMediaClient client;
    private TextView title;
    private TextView subtitle;
    private ImageButton playPause;

    /**
     * Any change in play state or metadata on the client redraws the bar.
     */
    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            update();
        }

        @Override
        public void onMetadataUpdated() {
            update();
        }
    };

    /**
     * Only outcomes matter here: a started or resumed session is attached, and an ended or
     * suspended one drops the client. The in-between and failure events leave the bar as it is.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attach(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            attach(null);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            attach(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            attach(null);
        }
    };

    public MiniCastController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = findViewById(R.id.mini_cast_title);
        subtitle = findViewById(R.id.mini_cast_subtitle);
        playPause = findViewById(R.id.mini_cast_play_pause);
        // Does nothing with no client; update has hidden the bar then anyway.
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client != null) {
                    client.togglePlayback();
                }
            }
        });
        // A tap anywhere else on the bar goes to CastManager, which decides what to open.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CastManager.getInstance().onMiniControllerClicked(getContext());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener reports only later changes, so the session already running when the view
        // appears is attached directly below.
        sessionManager = CastContext.getSharedInstance(getContext()).getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        CastManager.getInstance().addParentalStatusListener(this);
        attach(sessionManager.getCurrentCastSession());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both listeners are removed before attach(null), so no late event can attach a client
        // again once the view has left the window.
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        CastManager.getInstance().removeParentalStatusListener(this);
        attach(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onParentalStatusChanged(CastManager.CastParentalStatus status) {
        update();
    }

    /**
     * Unregisters from the old client before registering on the new one. If the same session
     * arrives twice, the callback is removed and added again, so it is never registered twice.
     */
    private void attach(CastSession session) {
        RemoteMediaClient next = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.unregisterCallback(clientCallback);
        }
        client = next;
        if (client != null) {
            client.registerCallback(clientCallback);
        }
        update();
    }

    private void update() {
        // No client, or a client with no loaded item, hides the bar; for example, a session with
        // nothing queued gives null media info and GONE.
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        if (info == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // A locked item shows a fixed text in place of its title.
        boolean locked = CastManager.getInstance().getCastParentalStatus() == CastManager.CastParentalStatus.LOCKED;
        MediaMetadata metadata = info.getMetadata();
        if (locked) {
            title.setText(R.string.cast_locked);
        } else {
            title.setText(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null);
        }
        // The device name comes from the session manager, not the client; with no current session
        // the subtitle gets an empty name.
        CastSession session = sessionManager.getCurrentCastSession();
        subtitle.setText(getContext().getString(R.string.cast_casting_to,
                session != null ? session.getCastDevice().getFriendlyName() : ""));
        // client is not null here, because info came from it.
        playPause.setImageResource(client.isPlaying() ? R.drawable.cast_pause : R.drawable.cast_play);
    }
}
