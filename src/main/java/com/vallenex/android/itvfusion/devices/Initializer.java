/*
 * Launch activity. A fresh start sets up LayoutUtils with the tablet flag and reports the app
 * start to analytics, while a launch that only brings an existing task to the front closes
 * immediately. On resume it either plays an intro video chosen by device type or goes straight to
 * login. Going to login reads the current intent once, taking a cast media bundle or NFC NDEF
 * records from it. It forwards those, with LOGGED_IN, MESSAGE_ID and a started-from flag, to the
 * tablet or shared login activity, then finishes.
 */
package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.VideoView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

public class Initializer extends Activity
{
    private static final String TAG = Initializer.class.getSimpleName();
    /**
     * Extra key that startUi always sets to true on the login intent.
     */
    public static final String STARTED_FROM_INITIALIZER = "startedFromInitializer";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // if the application is already running, just quit
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            // Returning after finish skips the layout, setup and analytics work for an activity
            // that is already closing.
            finish();
            return;
        }

        setContentView(R.layout.initializer_activity);

        // Comes from a resource value; LayoutUtils keeps it, and onResume and startUi read it back
        // through LayoutUtils.isTablet().
        boolean isTablet = getResources().getBoolean(R.bool.tablet);

        // initialize layout utils
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet, null);

        ItvSession session = ItvSession.getInstance();

        // reset saved states
        uri = null;
        position = null;
        customerId = null;
        castMediaInfo = null;

        // Reported only on a fresh start, never when the early return above is taken.
        AnalyticsEventListenerImpl.applicationStarted(session);

    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Replaces the stored intent, so getIntent in startUi reads the newest one rather than the
        // launch intent.
        setIntent(intent);
    }

    /**
     * Called when we have focus.  First it tries to play video, if no
     * video defined, goes to the login screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        boolean isTablet = LayoutUtils.isTablet();
        String videoFile = "";
        String handheldVideoFile = "";

        // The tablet file is used on tablets and the handheld file otherwise; a non-empty name for
        // the current device type selects the video path.
        if ((isTablet && !TextUtils.isEmpty(videoFile)) || (!isTablet && !TextUtils.isEmpty(handheldVideoFile)))
        {
            // getIdentifier returns 0 when no raw resource has that name.
            int videoId = getResources().getIdentifier(isTablet ? videoFile : handheldVideoFile, "raw", getPackageName());

            String path = "android.resource://" + getPackageName() + "/" + videoId;

            final Uri uri = Uri.parse(path);
            final VideoView videoView = findViewById(R.id.video_view);

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    goToLogin();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    goToLogin();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and goToLogin runs once.
                    return true;
                }
            });

            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.start();
        }
        else
        {
            goToLogin();
        }
    }

    /**
     * Start the login activity and finish this one.  Should be a
     * different activity for the tablet or the handheld.
     */
    private void goToLogin()
    {
        // Finishing after the start takes this activity off the back stack, so Back from login
        // does not return here.
        startUi();
        finish();
    }

    private String customerId;
    private String uri;
    private String position;
    private Bundle castMediaInfo;

    private void processIntent(Intent intent)
    {
        // An NDEF intent is handled as NFC only, and its cast extra is ignored.
        if(intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
        {
            try
            {
                Parcelable[] rawMsgs = intent
                        .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // Record 0 holds a flag; records 1 to 3 hold customer, uri and position.
                // Boolean.valueOf is true only for "true", ignoring case, so a payload of "TRUE"
                // loads them and "yes" clears them.
                NdefMessage msg = (NdefMessage) rawMsgs[0];

                if (Boolean.valueOf(new String(msg.getRecords()[0].getPayload())))
                {
                    customerId = new String(msg.getRecords()[1].getPayload());
                    uri = new String(msg.getRecords()[2].getPayload());
                    position = new String(msg.getRecords()[3].getPayload());
                }
                else
                {
                    customerId = null;
                    uri = null;
                    position = null;
                }
            } catch (Exception e)
            {
                // Any failure, such as a missing message array or fewer than four records, leaves
                // all three NFC values null.
                uri = null;
                position = null;
                customerId = null;
            }
        }
        else if (intent.hasExtra("media"))
        {
            // Set only here, and reset only in onCreate.
            castMediaInfo = intent.getBundleExtra("media");
        }
    }


    /**
     * Starts the login activity, passing on the cast media or NFC data
     * taken from the current intent.
     */
    private void startUi()
    {
        // Relies on LayoutUtils having been initialized in onCreate.
        Intent startIntent = new Intent(getApplicationContext(), LayoutUtils.isTablet() ? TabletLogin.class : SharedLogin.class);

        ItvLog.d(TAG, getApplicationContext().getFilesDir().getPath());

        Intent intent = getIntent();
        processIntent(intent);

        // Cast media wins; otherwise the three NFC extras are put even when they are null.
        if(castMediaInfo != null)
        {
            startIntent.putExtra("media", castMediaInfo);
        }
        else
        {
            startIntent.putExtra("NFC_CUSTOMER", customerId);
            startIntent.putExtra("NFC_URI", uri);
            startIntent.putExtra("NFC_POSITION", position);

        }

        // Forwarded only when present, so the login activity can tell an absent value from false.
        if (getIntent().hasExtra("LOGGED_IN"))
            startIntent.putExtra("LOGGED_IN", intent.getBooleanExtra("LOGGED_IN", false));
        // Always forwarded, with 0 when the intent has none.
        startIntent.putExtra("MESSAGE_ID", intent.getIntExtra("MESSAGE_ID", 0));
        startIntent.putExtra(STARTED_FROM_INITIALIZER, true);

        startActivity(startIntent);
    }
}
