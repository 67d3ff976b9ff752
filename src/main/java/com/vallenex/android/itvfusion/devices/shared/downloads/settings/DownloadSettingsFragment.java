/*
 * Builds the download settings screen once, when its view is made: a Wi-Fi only switch, one radio
 * button per video quality level, and a storage line. Each control writes to DownloadSettings as
 * soon as it changes, so there is no save step. The quality list and the storage line need the
 * activity's DownloadManager; without one they stay empty.
 */
package com.vallenex.android.itvfusion.devices.shared.downloads.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.offline.DownloadSettings;
import com.vallenex.android.offline.OfflineAssetObject;

import java.util.List;

/**
 * The download settings: Wi-Fi only (the preferred network) and the video quality of new
 * downloads, with the space the downloads take and the space left.
 */
public class DownloadSettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_settings, container, false);
        Switch wifiOnly = view.findViewById(R.id.download_settings_wifi_only);
        // Starts from the stored value, and the listener is added afterwards, so setting the
        // switch here does not write back.
        wifiOnly.setChecked(DownloadSettings.isWifiOnly(inflater.getContext()));
        wifiOnly.setOnCheckedChangeListener((button, checked) -> DownloadSettings.setWifiOnly(button.getContext(), checked));

        // Only a MinervaActivity supplies a download manager; any other host gets null.
        DownloadManager manager = getActivity() instanceof MinervaActivity ? ((MinervaActivity) getActivity()).getDownloadManager() : null;
        if (manager != null) {
            showQualities(view.findViewById(R.id.download_settings_quality), manager.getVideoQualityLevels());
            // Sums the bytes each item has downloaded so far, unfinished ones included; for
            // example, 300 MB and 200 MB give 500 MB. The space left is the usable space of the
            // app's files directory.
            long used = 0;
            for (OfflineAssetObject item : manager.getItems()) {
                used += item.getDownloadedBytes();
            }
            ((TextView) view.findViewById(R.id.download_settings_storage)).setText(getString(R.string.dl_settings_storage,
                    DownloadManager.formatSize(inflater.getContext(), used),
                    DownloadManager.formatSize(inflater.getContext(), inflater.getContext().getFilesDir().getUsableSpace())));
        }
        return view;
    }

    private void showQualities(RadioGroup group, List<VideoQualityLevel> levels) {
        // The stored quality id decides which button starts checked; an id not in the list leaves
        // none checked.
        String chosen = DownloadSettings.getQualityId(group.getContext());
        for (final VideoQualityLevel level : levels) {
            RadioButton button = new RadioButton(group.getContext());
            button.setText(level.title);
            group.addView(button);
            // Checked before its listener is set, so restoring the choice does not save it again.
            button.setChecked(level.id.equals(chosen));
            button.setOnCheckedChangeListener((view, checked) -> {
                if (checked) {
                    // Saves the id and the bitrate together, and only when a button becomes
                    // checked, not when it is unchecked.
                    DownloadSettings.setQuality(view.getContext(), level.id, level.bitrate);
                }
            });
        }
    }
}
