/*
 * Mirrors and drives the current Cast session's remote media client. onResume takes the client
 * from the session manager and subscribes to session events, client status and metadata,
 * one-second progress ticks and the Cast manager's parental status; onPause drops all of these, so
 * nothing updates while the screen is hidden and each resume binds to whatever client is current
 * then. Status and metadata go through updateViews, and progress through updateProgress, which the
 * seek bar's drag state can hold back. The buttons act on the client or the session manager, and
 * the tracks button hands the client to the stream selector dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
 * The full-screen controller of what the Cast receiver plays: title, position, play/pause, seek,
 * audio and subtitle choice, and stop (which ends the session). It closes when the session ends.
 * An extra "media" bundle (MediaMetadata.KEY_TITLE / KEY_SUBTITLE) gives the titles to show until
 * the receiver reports its item.
 */
public class CastControllerActivity extends AppCompatActivity implements CastManager.ParentalStatusListener {

    private SessionManager sessionManager;
    private RemoteMediaClient client;
    private TextView title;
    private TextView subtitle;
    private TextView locked;
    private TextView position;
    private TextView duration;
    private SeekBar seekBar;
    private ImageButton playPause;
    /**
     * True while the user drags the seek bar; progress updates are skipped then so the thumb isn't
     * pulled back under the finger.
     */
    private boolean seeking;

    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updateViews();
        }

        @Override
        public void onMetadataUpdated() {
            updateViews();
        }
    };

    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            updateProgress(progressMs, durationMs);
        }
    };

    /**
     * Only outcomes that leave no usable session close the screen: a failed start or resume, an
     * end, and a suspension; the starting and resuming steps need nothing here.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            finish();
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            finish();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            finish();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.CastControllerTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast_controller);
        sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        title = findViewById(R.id.cast_controller_title);
        subtitle = findViewById(R.id.cast_controller_subtitle);
        locked = findViewById(R.id.cast_controller_locked);
        position = findViewById(R.id.cast_controller_position);
        duration = findViewById(R.id.cast_controller_duration);
        seekBar = findViewById(R.id.cast_controller_seek);
        playPause = findViewById(R.id.cast_controller_play_pause);

        // Titles from the intent fill the gap before the receiver reports metadata; updateViews
        // replaces them once it does.
        Bundle media = getIntent().getBundleExtra("media");
        if (media != null) {
            title.setText(media.getString(MediaMetadata.KEY_TITLE));
            subtitle.setText(media.getString(MediaMetadata.KEY_SUBTITLE));
        }
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client != null) {
                    client.togglePlayback();
                }
            }
        });
        findViewById(R.id.cast_controller_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true also stops the app on the receiver; the session listener's onSessionEnded
                // then closes this screen.
                sessionManager.endCurrentSession(true);
            }
        });
        findViewById(R.id.cast_controller_tracks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector reads the item's track list from getMediaInfo, so the dialog isn't
                // opened before an item is loaded.
                if (client != null && client.getMediaInfo() != null) {
                    CastMediaStreamSelector.show(CastControllerActivity.this, client);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the position text here; during a drag updateProgress is
                // held back, so this is the text's only source.
                if (fromUser) {
                    position.setText(DateUtils.formatElapsedTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (client != null) {
                    // The bar counts seconds, so the position is turned back into milliseconds:
                    // progress 90 seeks to 90000 ms.
                    client.seek(bar.getProgress() * 1000L);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CastSession session = sessionManager.getCurrentCastSession();
        // The client is taken anew on each resume, since the session may have changed or ended
        // while the screen was away.
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client == null) {
            finish();
            return;
        }
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        client.registerCallback(clientCallback);
        // Progress ticks every 1000 ms, matching the seek bar's one-second steps.
        client.addProgressListener(progressListener, 1000);
        CastManager.getInstance().addParentalStatusListener(this);
        // Applied at once with the current status, so the lock label is right before any change is
        // reported.
        onParentalStatusChanged(CastManager.getInstance().getCastParentalStatus());
        updateViews();
    }

    @Override
    protected void onPause() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        CastManager.getInstance().removeParentalStatusListener(this);
        if (client != null) {
            client.unregisterCallback(clientCallback);
            client.removeProgressListener(progressListener);
        }
        super.onPause();
    }

    @Override
    public void onParentalStatusChanged(CastManager.CastParentalStatus status) {
        locked.setVisibility(status == CastManager.CastParentalStatus.LOCKED ? View.VISIBLE : View.GONE);
    }

    private void updateViews() {
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        if (info == null) {
            // Without an item the views keep what they show, such as the titles from the intent.
            return;
        }
        MediaMetadata metadata = info.getMetadata();
        if (metadata != null) {
            // Titles are replaced only when metadata exists, so a missing metadata object doesn't
            // blank them.
            title.setText(metadata.getString(MediaMetadata.KEY_TITLE));
            subtitle.setText(metadata.getString(MediaMetadata.KEY_SUBTITLE));
        }
        playPause.setImageResource(client.isPlaying() ? R.drawable.cast_pause : R.drawable.cast_play);
        boolean live = client.isLiveStream();
        // Live streams can't be seeked from here, so the bar is disabled but still shows the
        // position.
        seekBar.setEnabled(!live);
        updateProgress(client.getApproximateStreamPosition(), client.getStreamDuration());
    }

    private void updateProgress(long progressMs, long durationMs) {
        if (seeking) {
            return;
        }
        // Values are whole seconds: a duration of 5430500 ms gives max 5430, and a position of
        // 90999 ms gives progress 90.
        seekBar.setMax((int) (durationMs / 1000));
        seekBar.setProgress((int) (progressMs / 1000));
        position.setText(DateUtils.formatElapsedTime(progressMs / 1000));
        // A duration of zero or less shows no total time instead of a zero time.
        duration.setText(durationMs > 0 ? DateUtils.formatElapsedTime(durationMs / 1000) : "");
    }
}
