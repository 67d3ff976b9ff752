/*
 * Shows a set-top box's name and state and sends its key presses through StbManager.
 * onFinishInflate binds the keys, so the view must be inflated before setDevice, which stores the
 * box and asks for its state. Each reply passes through show, which updates the status on the UI
 * thread only if that box is still the one shown.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

/**
 * The remote control of a set-top box (layout remote_control): its name, what it plays, its keys,
 * and "watch here", which pulls what it plays to this screen. The phone shows it in
 * RemoteControlFragment, the tablet over its main screen.
 */
public class RemoteControlView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "RemoteControlView";

    /**
     * While this is null, clicks do nothing.
     */
    private ItvScreenDevice device;
    private TextView name;
    private TextView status;

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        name = findViewById(R.id.remote_control_device_name);
        status = findViewById(R.id.remote_control_status);
        // Every id listed here must be in the layout, since the result of findViewById is used
        // without a null check.
        int[] keys = {R.id.remote_control_power, R.id.remote_control_play_pause, R.id.remote_control_stop,
                R.id.remote_control_rewind, R.id.remote_control_fast_forward, R.id.remote_control_volume_down,
                R.id.remote_control_volume_up, R.id.remote_control_mute, R.id.remote_control_pull};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
        }
    }

    /** Shows the remote control of {@code device} and asks the box for its state. */
    public void setDevice(ItvScreenDevice device) {
        this.device = device;
        name.setText(device != null ? device.getName() : null);
        // Clearing the status keeps the last box's state from showing while the new state is on
        // its way.
        status.setText(null);
        if (device == null) {
            return;
        }
        // If the manager cannot be created or the box is not found, the status reads unavailable
        // instead of waiting for a reply.
        try {
            show(StbManager.getInstance().promiseState(device));
        } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
            status.setText(R.string.remote_control_unavailable);
        }
    }

    @Override
    public void onClick(View v) {
        if (device == null) {
            return;
        }
        try {
            StbManager manager = StbManager.getInstance();
            if (v.getId() == R.id.remote_control_pull) {
                // The reply to a pull is not shown, so the status stays as it was.
                manager.sendPullCommand(device);
            } else {
                show(manager.sendRemoteCommand(device, keyOf(v.getId())));
            }
        } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
            ItvLog.w(TAG, "Remote command not sent: " + e);
            status.setText(R.string.remote_control_unavailable);
        }
    }

    /**
     * Any id not matched here becomes MUTE, so it must only get the key ids other than pull.
     */
    private static StbManager.RemoteKey keyOf(int id) {
        if (id == R.id.remote_control_power) return StbManager.RemoteKey.POWER;
        if (id == R.id.remote_control_play_pause) return StbManager.RemoteKey.PLAY_PAUSE;
        if (id == R.id.remote_control_stop) return StbManager.RemoteKey.STOP;
        if (id == R.id.remote_control_rewind) return StbManager.RemoteKey.REWIND;
        if (id == R.id.remote_control_fast_forward) return StbManager.RemoteKey.FAST_FORWARD;
        if (id == R.id.remote_control_volume_down) return StbManager.RemoteKey.VOLUME_DOWN;
        if (id == R.id.remote_control_volume_up) return StbManager.RemoteKey.VOLUME_UP;
        return StbManager.RemoteKey.MUTE;
    }

    /** Shows the box's state once it comes. */
    private void show(Promise<JSONObject> state) {
        // The box is captured when the request is made, so a reply can later be checked against
        // the box shown at that time.
        final ItvScreenDevice shown = device;
        state.subscribe(new Promise.Callback<JSONObject>() {
            @Override
            public void onResult(final JSONObject reply, final Exception error) {
                // post runs the update on the view's UI thread, where the status text can be set.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The check compares references, so if setDevice has switched boxes while
                        // the reply was pending, the reply is dropped.
                        if (shown == device) {
                            // An error, or a reply without a "state" object, leads to null, which
                            // reads unavailable.
                            showState(error == null ? reply.optJSONObject("state") : null);
                        }
                    }
                });
            }
        });
    }

    private void showState(JSONObject state) {
        if (state == null) {
            status.setText(R.string.remote_control_unavailable);
        } else if (!"on".equals(state.optString("power"))) {
            status.setText(R.string.remote_control_standby);
        } else if (state.optJSONObject("content") == null) {
            status.setText(R.string.remote_control_nothing_playing);
        } else {
            // optString gives an empty title if the content has no "title".
            status.setText(state.optJSONObject("content").optString("title"));
        }
    }
}
