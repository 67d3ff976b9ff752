/*
 * Builds a vertical panel in code: a title, a usage line, a horizontal progress bar twice a card
 * wide, and a row with cancel and continue buttons. setQuota fills the usage text and the bar from
 * a (total, used) pair. setQuotaViewListener routes both buttons to one listener and moves focus
 * to continue.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The account's recording space: how much is used, and the choice to cancel or continue.
 */
public class QuotaView extends LinearLayout {

    /**
     * Told of the choice made when the recording space is short.
     */
    public interface QuotaViewListener {
        void onInsufficientQuotaCancel();

        void onInsufficientQuotaContinue();
    }

    private final TextView title;
    private final TextView usage;
    private final ProgressBar bar;
    private final Button cancel;
    private final Button proceed;

    public QuotaView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.tv_overlay_background);
        // The safe-zone dimension pads all four sides, keeping the content away from the screen
        // edges.
        int padding = getResources().getDimensionPixelSize(R.dimen.safe_zone);
        setPadding(padding, padding, padding, padding);

        title = new TextView(context);
        title.setTextSize(24);
        title.setTextColor(ContextCompat.getColor(context, R.color.tv_epg_text));
        addView(title);

        usage = new TextView(context);
        usage.setTextColor(ContextCompat.getColor(context, R.color.gray_20));
        addView(usage);

        // The horizontal style makes the ProgressBar a determinate bar instead of the default
        // spinner.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(bar, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.tv_card_width) * 2, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        cancel = new Button(context);
        cancel.setText(R.string.tv_quota_cancel);
        proceed = new Button(context);
        proceed.setText(R.string.tv_quota_continue);
        buttons.addView(cancel);
        buttons.addView(proceed);
        addView(buttons);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /**
     * @param quota (total, used) in minutes
     */
    public void setQuota(Pair<Long, Long> quota) {
        usage.setText(RecordingsDataManager_v3.getQuotaString(getContext(), R.string.tv_quota_text, quota));
        bar.setMax((int) (long) quota.first);
        // Progress is capped at the total. For example, total 600 and used 720 gives a full bar at
        // 600 of 600 instead of a value beyond the bar's max.
        bar.setProgress((int) Math.min(quota.first, quota.second));
    }

    public void setQuotaViewListener(final QuotaViewListener listener) {
        cancel.setOnClickListener(v -> listener.onInsufficientQuotaCancel());
        proceed.setOnClickListener(v -> listener.onInsufficientQuotaContinue());
        // Focus moves to continue each time the listener is set, so pressing select right away
        // continues the recording.
        proceed.requestFocus();
    }
}
