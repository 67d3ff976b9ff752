/*
 * Overlay panel that lists screen devices and pushes the item now playing to the device the user
 * taps. show fills the list with one row per device, slides the panel in and tells the visibility
 * listener. hide moves the rows into a recycle bin and slides the panel out. Child views are
 * looked up in onAttachedToWindow, so show needs the view to be attached first. Taps do nothing
 * until setPlayer has been called.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsMediaController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;

import java.util.ArrayList;

public class MseScroller extends RelativeLayout implements View.OnClickListener {
    /**
     * Set by show and cleared by hide; isShown returns this flag instead of the real view
     * visibility.
     */
    private boolean mShown;
    private View mButton;
    private MinervaPlayer player;
    private LinearLayout mScroller;
    /**
     * Holds device rows taken off the list by clearDevices; getDeviceView takes from here before
     * it inflates new rows.
     */
    private ArrayList<View> mDevicesBin;
    private HlsMediaController.OnVisibilityChangeListener mVisibilityListener;
    private View.OnClickListener exitButtonOnClickListener;
    private ImageView exitButton;

    public MseScroller(Context context) {
        super(context);
        initMseScroller();
    }

    public MseScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMseScroller();
    }

    public MseScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMseScroller();
    }

    private void initMseScroller() {
        mDevicesBin = new ArrayList<>();
    }

    public void setOnVisibilityChangeListener(HlsMediaController.OnVisibilityChangeListener listener) {
        mVisibilityListener = listener;
    }

    public void setPlayer(MinervaPlayer player) {
        this.player = player;
    }

    /**
     * Rows are appended to whatever the list already holds, so show expects the empty list that
     * hide leaves behind. The parent must be non-null because it is asked to bring this view to
     * the front.
     */
    public void show(ArrayList<ItvScreenDevice> devices) {
        mShown = true;
        setDevices(devices);
        showMseList();
        setVisibility(VISIBLE);
        getParent().bringChildToFront(this);
        if (null != mVisibilityListener) {
            mVisibilityListener.onVisibilityChange(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mButton = findViewById(R.id.mse_toggle);
        mButton.setOnClickListener(this);
        mScroller = (LinearLayout) findViewById(R.id.mse_scroller);

        exitButton = (ImageView) findViewById(R.id.exit_button);
        // The tap is forwarded to the listener from setExitButtonOnClickListener, which must be
        // set before the exit button is tapped.
        exitButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              exitButtonOnClickListener.onClick(v);
                                          }
        }
        );
    }

    /**
     * Ignores ancestor visibility and reports only the show/hide flag.
     */
    @Override
    public boolean isShown() {
        return mShown;
    }

    public void hide() {
        mShown = false;
        clearDevices();
        setVisibility(GONE);
        if (null != mVisibilityListener) {
            mVisibilityListener.onVisibilityChange(GONE);
        }
    }

    private void setDevices(ArrayList<ItvScreenDevice> devices) {
        for (ItvScreenDevice device : devices) mScroller.addView(getDeviceView(device));
    }

    private void clearDevices() {
        View aView;
        // Always takes index 0 until the list is empty, so the rows enter the bin in list order.
        while (mScroller.getChildCount() > 0) {
            aView = mScroller.getChildAt(0);
            mDevicesBin.add(aView);
            mScroller.removeView(aView);
        }
    }

    private View getDeviceView(ItvScreenDevice device) {
        final Context context = getContext();
        View deviceView;
        // Rows come back out of the bin in the order hide put them in. For example, hide followed
        // by show with the same two devices hands row 1 back to device 1 and row 2 back to device
        // 2.
        if (mDevicesBin.isEmpty()) {
            deviceView = LayoutInflater.from(context).inflate(R.layout.mse_device, mScroller, false);
            // Only newly inflated rows get the click listener; recycled rows keep the one set when
            // they were inflated.
            deviceView.setOnClickListener(this);
        } else {
            deviceView = mDevicesBin.remove(0);
        }
        // A recycled row already tagged with an equal device keeps its icon and name; any other
        // row is rebound and retagged.
        if (!device.equals(deviceView.getTag())) {
            ImageView imageView = (ImageView) deviceView.findViewById(R.id.mse_device_icon);
            imageView.setImageResource(device.getPushIconRes());
            TextView textView = (TextView) deviceView.findViewById(R.id.mse_device_name);
            textView.setText(device.getName());
            deviceView.setTag(device);
        }
        return deviceView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The view is hidden before it is disabled, because setVisibility does nothing once the
        // view is disabled.
        if (!enabled)
            setVisibility(GONE);
        super.setEnabled(enabled);
    }

    @Override
    public void setVisibility(int visibility) {
        // While the view is disabled, every visibility change is dropped, including GONE from
        // hide. While it is enabled, VISIBLE plays the slide-in animation and any other value
        // plays the slide-out one.
        if (isEnabled()) {
            int animId = (visibility == VISIBLE) ? R.anim.fragment_enter_from_right : R.anim.fragment_exit_to_right;
            super.startAnimation(AnimationUtils.loadAnimation(getContext(), animId));
            super.setVisibility(visibility);
        }
    }

    private void showMseList() {
        TextView textView = (TextView) mButton.findViewById(R.id.mse_device_name);
        textView.setText(R.string.mse_list_phone_title);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        mScroller.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (player == null)
            return;

        // Device rows carry their device as a tag, and a click on a view without a tag does
        // nothing.
        ItvScreenDevice device = (ItvScreenDevice) v.getTag();
        if (null != device) {
            try {
                // Sends the playable and its current position to the chosen device. If the
                // playable cannot be obtained or the device is not found, the click is silently
                // dropped.
                final ItvPlayableObject playableObject = player.pullPlayable();
                StbManager.getInstance().sendPushCommand(device, playableObject, playableObject.getPosition());
            } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
                // do nothing
            }
        }
    }

    public void setExitButtonOnClickListener(View.OnClickListener listener) {
        exitButtonOnClickListener = listener;
    }
}
