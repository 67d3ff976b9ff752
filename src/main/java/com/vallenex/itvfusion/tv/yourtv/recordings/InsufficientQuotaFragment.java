/*
 * Puts a QuotaView over the main frame as a back-stack entry and wires its buttons to the caller's
 * listener. Instances are made through showQuotaFragment, which sets the listener and programme
 * directly on the fragment before committing. onCreateView titles the view with the programme,
 * then asks the session's recordings manager for the quota and fills the view when it arrives.
 * Each button first pops this fragment's entry and only then calls the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * Shown when a recording does not fit the account's recording space: the space used, and the
 * choice to cancel or continue, which is passed to the listener once the screen is closed.
 */
public class InsufficientQuotaFragment extends Fragment {

    public static final String TAG = "InsufficientQuotaFragment";

    private QuotaView.QuotaViewListener listener;
    private TvProgram program;

    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener listener, TvProgram program,
                                         RecordingsDataManager_v3.RecordParameters parameters) {
        InsufficientQuotaFragment fragment = new InsufficientQuotaFragment();
        fragment.listener = listener;
        fragment.program = program;
        // The fragment is added and pushed under TAG, so close can pop exactly this entry, and
        // Back removes it too.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.tv_main_frame, fragment, TAG)
                .addToBackStack(TAG)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final QuotaView view = new QuotaView(inflater.getContext());
        // For example, a programme titled News gives the quota title followed by ": News"; without
        // a programme only the quota title shows.
        view.setTitle(getString(R.string.tv_quota_title) + (program != null ? ": " + program.getTitle() : ""));
        view.setQuotaViewListener(new QuotaView.QuotaViewListener() {
            @Override
            public void onInsufficientQuotaCancel() {
                // The screen is popped before the listener runs, so anything the listener shows
                // next goes above the screen that lay beneath this one.
                close();
                listener.onInsufficientQuotaCancel();
            }

            @Override
            public void onInsufficientQuotaContinue() {
                close();
                listener.onInsufficientQuotaContinue();
            }
        });
        RecordingsDataManager_v3 recordings = ItvSession.getInstance().getRecordings_v3();
        // With no recordings manager, the quota is never requested and the usage line stays empty.
        if (recordings != null) {
            recordings.promiseGetQuota().subscribe(new Promise.UICallback<Pair<Long, Long>>(this) {
                @Override
                protected void onArrival(Pair<Long, Long> quota) {
                    view.setQuota(quota);
                }

                @Override
                protected void onError(Exception e) {
                }
            });
        }
        return view;
    }

    private void close() {
        // POP_BACK_STACK_INCLUSIVE removes the TAG entry itself along with anything added above
        // it.
        getParentFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
