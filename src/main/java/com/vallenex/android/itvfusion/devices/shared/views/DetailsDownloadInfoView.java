package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.offline.DownloadInfoStatus;

/**
 * The download button of the details screen: the download icon with its progress, a title
 * naming what a tap does, and the expected size. A tap does what the icon shows: download when
 * there is no download, pause one in progress, resume a paused one, cancel a queued one, and
 * delete one that is done or failed.
 */
public class DetailsDownloadInfoView extends LinearLayoutButton {

    public interface Callbacks {
        void processDownload();

        void processDelete();

        void processCancel();

        void processPause();

        void processResume();
    }

    private final DetailsDownloadIconView icon;
    private final TextView title;
    private final TextView size;
    private DownloadInfoStatus state;
    private Callbacks callbacks;

    public DetailsDownloadInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.details_download_info_view, this, true);
        icon = findViewById(R.id.details_download_icon);
        title = findViewById(R.id.details_download_title);
        size = findViewById(R.id.details_download_size);
        setState(null);
        setOnClickListener(v -> {
            if (callbacks == null) {
                return;
            }
            if (state == null) {
                callbacks.processDownload();
                return;
            }
            switch (state) {
                case InProgress:
                    callbacks.processPause();
                    break;
                case Paused:
                    callbacks.processResume();
                    break;
                case Pending:
                case Unknown:
                    callbacks.processCancel();
                    break;
                default:
                    callbacks.processDelete();
                    break;
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setDownloadSize(String text) {
        size.setText(text);
    }

    /**
     * Null is "not downloaded".
     */
    public void setState(DownloadInfoStatus state) {
        this.state = state;
        icon.setState(state);
        int text = R.string.dl_action_download;
        if (state != null) {
            switch (state) {
                case InProgress:
                    text = R.string.dl_action_pause;
                    break;
                case Paused:
                    text = R.string.dl_action_resume;
                    break;
                case Pending:
                case Unknown:
                    text = R.string.dl_action_cancel;
                    break;
                default:
                    text = R.string.dl_action_delete;
                    break;
            }
        }
        title.setText(text);
        // the size is that of a download still to be made
        size.setVisibility(state == null ? VISIBLE : GONE);
    }

    /** Percent, 0 to 100. */
    public void setProgress(int progress) {
        icon.setProgress(progress);
    }
}
