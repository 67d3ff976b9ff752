/*
 * Shows a retry screen whose two buttons both return to the host's main login dialog, so the host
 * activity must implement SharedLogin. The maybe-later button first stores skip_anonymous as true,
 * while try-again leaves that preference untouched.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;

public class AnonymousErrorFragment extends Fragment {

    public static final String TAG = "AnonymousErrorFragment";

    private Button tryAgain;
    private SharedPreferences.Editor editor;

    public AnonymousErrorFragment() {}

    public static AnonymousErrorFragment newInstance() {
        return new AnonymousErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.getContext().setTheme(R.style.CustomLoginActivityTheme);
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_anonymous_error, container, false);
        tryAgain = layout.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(view -> retry());

        // The maybe-later lambda reads this field when it is clicked, which can only happen after
        // onCreateView has returned.
        editor = ItvSession.getInstance().getPreferences().edit();

        Button maybeLater = layout.findViewById(R.id.maybe_later);
        maybeLater.setOnClickListener(view -> {
            editor.putBoolean("skip_anonymous", true);
            editor.apply();
            retry();
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus moves to try-again on every resume, so directional or keyboard navigation starts
        // on the retry action.
        tryAgain.requestFocus();
    }

    private void retry() { ((SharedLogin) getActivity()).showMainLoginDialog(); }

}
