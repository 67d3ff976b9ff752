/*
 * Settings screen that builds its rows from session and feature flags and forwards user choices.
 * onCreate caches the session, and onCreateView inflates the layout and keeps the host when it is
 * a SharedMain. It then calls setupViews, which binds the fields and listeners, followed by
 * setupUI, which reads those fields to set row visibility and switch states; reversing that order
 * would leave the fields null. Row clicks are routed by view id through onClick: the decoder row
 * opens a selection dialog, and the about and download rows ask SharedMain to present other
 * fragments. Switch changes go through onCheckedChanged to the TokTvWrapper or session setters.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.toktv.TokTvWrapper;

public class SettingsFragment extends SharedFragment<Pair<String, String>> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String KEY_CAST_APP_ID = "pref_cast_app_id";

    public static final String KEY_DEBUG_FORCE_LOGIN_SERVER = "pref_force_login_server";
    public static final String KEY_PLAYER_MAX_BUFFER_TIME_MILLIS = "pref_player_max_buffer_time_millis";

    /**
     * Stays null when the host is not a SharedMain, and then the about and download rows do
     * nothing when clicked.
     */
    private SharedMain sharedMain = null;

    private TextView aboutSummary;
    private View decoderRow, tokTvRow, downloadRow;
    private FrameLayout smartHighlightsRow;
    private Switch smartHighlightsToggle, tokTvToggle;

    private ItvSession session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ItvSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof SharedMain) {
            sharedMain = (SharedMain) fragmentActivity;
        }

        setupViews(root);
        setupUI();
        return root;
    }

    private void setupViews(View root) {
        View aboutRow = root.findViewById(R.id.about_row);
        aboutSummary = root.findViewById(R.id.about_summary);

        decoderRow = root.findViewById(R.id.decoder_row);
        tokTvRow = root.findViewById(R.id.toktv_row);
        smartHighlightsRow = root.findViewById(R.id.smart_highlights_row);

        tokTvToggle = root.findViewById(R.id.toktv_switch);
        smartHighlightsToggle = root.findViewById(R.id.smart_highlights_switch);

        downloadRow = root.findViewById(R.id.download_row);

        aboutRow.setOnClickListener(this);
        decoderRow.setOnClickListener(this);
        downloadRow.setOnClickListener(this);
        // These listeners are attached before setupUI calls setChecked. A switch whose stored
        // value differs from its layout default therefore fires onCheckedChanged during setup and
        // writes that value back.
        tokTvToggle.setOnCheckedChangeListener(this);
        smartHighlightsToggle.setOnCheckedChangeListener(this);
    }

    private void setupUI() {
        // With no app version the text becomes the label followed by a trailing space, for example
        // "Version ".
        aboutSummary.setText(String.format("%s %s", getString(R.string.app_version), AppUtils.getAppVersion() != null ? AppUtils.getAppVersion() : ""));

        // The downloads row is shown only when the downloads feature is configured in the session.
        if (ItvSession.getInstance().isDownloadsFeatureConfigured()) {
            downloadRow.setVisibility(View.VISIBLE);
        } else {
            downloadRow.setVisibility(View.GONE);
        }

        if (hasDecoderOption(session)) {
            decoderRow.setVisibility(View.VISIBLE);
        } else {
            decoderRow.setVisibility(View.GONE);
        }

        if (TokTvWrapper.isServiceEnabled()) {
            tokTvRow.setVisibility(View.VISIBLE);
            tokTvToggle.setChecked(TokTvWrapper.getUserEnabled());
        } else {
            tokTvRow.setVisibility(View.GONE);
        }

        // This condition has no else branch, so without smart highlights the row keeps the
        // visibility set in the layout.
        if (ItvSession.getInstance().getSessionData().hasSmartHighlights()) {
            smartHighlightsRow.setVisibility(View.VISIBLE);
            smartHighlightsToggle.setChecked(ItvSession.getInstance().isSmartHighlightEnabled());
        }
    }

    @Override
    public void refresh() {
        // noop
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SETTINGS;
    }

    /**
     * Preselects hardware only when pref_player_decoder_type equals "decoder_type_hardware". A
     * missing or different value preselects software.
     */
    private void initSelectionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.pref_player_decoder_type_title));
        // Inflated with a null parent because the dialog supplies the container through setView.
        final RadioGroup decoderTypeLayout = (RadioGroup) getLayoutInflater().inflate(R.layout.decoder_type_dialog_layout, null);
        final RadioButton hardwareDecoder, softwareDecoder;
        hardwareDecoder = decoderTypeLayout.findViewById(R.id.radio_hardware);
        softwareDecoder = decoderTypeLayout.findViewById(R.id.radio_software);

        String pref = "decoder_type_hardware";
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("pref_player_decoder_type", "").equals(pref)) {
            hardwareDecoder.setChecked(true);
        } else {
            softwareDecoder.setChecked(true);
        }

        builder.setView(decoderTypeLayout);
        builder.setPositiveButton(R.string.generic_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String decoderType;
                if (hardwareDecoder.isChecked()) {
                    decoderType = "decoder_type_hardware";
                } else {
                    decoderType = "decoder_type_software";
                }

                // The radio choice is reduced to a boolean: software checked means true, hardware
                // means false. That boolean is handed to the session.
                boolean isSoftwareDecoderEnabled = "decoder_type_software".equals(decoderType);
                ItvSession.getInstance().setSoftwareDecoderEnabled(isSoftwareDecoderEnabled, true);
            }
        });
        // Cancel closes the dialog without touching the session.
        builder.setNegativeButton(R.string.generic_btn_cancel, (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    private void setTokTvEnabled(boolean enabled) {
        TokTvWrapper.setUserEnabled(getActivity(), enabled);
    }

    private void setSmartHighlightEnabled(boolean enabled) {
        ItvSession.getInstance().toggleSmartHighlight(enabled);
        // Stores the current time when the feature is enabled and -1 when it is disabled.
        ItvSession.getInstance().setSmartHighlightEnabledTimestamp(enabled ? System.currentTimeMillis() : -1);
    }

    public static boolean isEnabled(ItvSession itvSession) {
        return true;
    }

    private static boolean hasDecoderOption(ItvSession itvSession) {
        return itvSession.isDecoderPreferenceEnabled();
    }

    @Override
    public void onClick(View v) {
        // Any view id not listed is ignored.
        switch (v.getId()) {
            case R.id.decoder_row:
                initSelectionDialog(getContext());
                break;
            case R.id.about_row:
                if(sharedMain != null) {
                    sharedMain.presentAboutFragment();
                }
                break;
            case R.id.download_row:
                if(sharedMain != null) {
                    sharedMain.presentDownloadSettingsFragment();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The handler is chosen by switch id, so any new switch needs its own case here.
        switch (buttonView.getId()) {
            case R.id.toktv_switch:
                setTokTvEnabled(isChecked);
                break;
            case R.id.smart_highlights_switch:
                setSmartHighlightEnabled(isChecked);
        }
    }

}
