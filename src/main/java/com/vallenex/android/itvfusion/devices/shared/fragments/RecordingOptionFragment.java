/*
 * Shows the recording options for the TV programme passed as root object: the quota, one button
 * for each choice RecordingOptions gives for the fetched info, and the recording's schedule row.
 * onViewCreated builds the RecordingOptions and the quota view, then load fetches the
 * RecordingInfoBundleObject, which show draws. Every change goes through run, and on success
 * changed invalidates the recordings cache, sets up the quota again and reloads, so the screen
 * redraws from fresh info. Record choices run directly, and other choices go to removeRecording
 * with their messages; a quota error instead shows the quota warning with this fragment as its
 * listener.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingOptions;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording options of a programme or recording: the recording space, a button per choice
 * (RecordingOptions.getChoices) and the recording's schedule. Recording past the quota is refused
 * with the quota warning, whose Continue records after making room; cancelling, stopping and
 * deleting are confirmed first (RecordingOptionInterface).
 */
public class RecordingOptionFragment extends SharedFragment<CommonInfo> implements RecordingOptionInterface {
    /**
     * Also used by SharedDetailsInfo as the tag under which it presents this fragment.
     */
    public static final String TAG = "RecordingOptionFragment";

    /**
     * Built in onViewCreated from the activity's managers, and every promise in load and the
     * change methods comes from it.
     */
    private RecordingOptions options;
    /**
     * The latest fetched recording info; null until the first load arrives, replaced on each
     * reload, and read by show and by the cancel and delete paths.
     */
    private RecordingInfoBundleObject info;
    private View loadingView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recording_option, container, false);
        loadingView = view.findViewById(R.id.details_loading);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DetailsInfoUtils.setTabletLayoutParameters(view);
        replaceToolbar();
        try {
            SharedMain main = getMainActivity();
            options = new RecordingOptions(main.getManagers());
            // The quota view is set up before the first load, and changed sets it up again after
            // each change.
            DetailsInfoUtils.initQuota(view, main.getManagers().recordings_v3, main, false);
        } catch (FragmentDetachedException e) {
            // When detached, options is never built, so load is skipped because it would use null
            // options.
            return;
        }
        load();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return rootView.findViewById(R.id.asset_info_section);
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    @Override
    public boolean usesMainToolbar() {
        return false;
    }

    /**
     * Puts the screen's own toolbar in place of the main one.
     */
    public void replaceToolbar() {
        try {
            SharedMain main = getMainActivity();
            // Needs the fragment's view, so a call made before onCreateView has returned does
            // nothing.
            if (getView() != null) {
                DetailsInfoUtils.replaceToolbar(getView(), main, false);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    private TvProgram getProgram() {
        // An unchecked cast; SharedDetailsInfo opens this fragment only from its record button,
        // which it shows only for TV programmes.
        return (TvProgram) getRootObject();
    }

    private void load() {
        loadingView.setVisibility(View.VISIBLE);
        hopes.hold(options.promiseInfo(getProgram())).subscribe(new Promise.UICallback<RecordingInfoBundleObject>(this) {
            @Override
            protected void onArrival(RecordingInfoBundleObject result) {
                loadingView.setVisibility(View.GONE);
                // The info is stored before show, which reads it for the choices and the schedule.
                info = result;
                show();
            }

            @Override
            protected void onError(Exception error) {
                loadingView.setVisibility(View.GONE);
                failed(error);
            }
        });
    }

    private void show() {
        View view = getView();
        SharedMain main;
        try {
            main = getMainActivity();
        } catch (FragmentDetachedException e) {
            return;
        }
        if (view == null) {
            return;
        }
        TvProgram program = getProgram();
        // The same programme object is also cast to VideoDetails for the progress bar and the
        // schedule adapter.
        VideoDetails details = (VideoDetails) program;
        DetailsInfoUtils.setTitles(view.findViewById(R.id.details_title), view.findViewById(R.id.details_subtitle),
                program.getTitle(), main.getManagers().sessionData.getInfoProvider().getSubtitle(program, false));
        DetailsInfoUtils.setProgressBar(details, main.getManagers().sessionData.getInfoProvider(),
                view.findViewById(R.id.details_progress_bar_title), System.currentTimeMillis(), true);

        LinearLayout buttons = view.findViewById(R.id.details_buttons);
        // Cleared before refilling, because show runs again after every reload.
        buttons.removeAllViews();
        // The choices depend on the current time, so they are computed from the info and now on
        // each show.
        for (ChoiceDefinition choice : RecordingOptions.getChoices(info, System.currentTimeMillis())) {
            buttons.addView(DetailsInfoUtils.createRecordingButton(choice, getContext(), this::onChoiceClick, program,
                    main.getManagers().recordings_v3, info));
        }

        List<ExtendedRecTask> schedules = new ArrayList<>();
        // At most one schedule row, the info's recording task; with no task the list is empty.
        if (info.getRecordingTask() != null) {
            schedules.add(new ExtendedRecTask(info.getRecordingTask(), true, true, true));
        }
        RecSchedulesAdapter adapter = new RecSchedulesAdapter(getContext(), R.layout.rec_schedule_item, schedules, details);
        // A tap on the schedule row recomputes the choices for now and acts on the one at index 0.
        adapter.setOnClickListener(v -> {
            ChoiceDefinition remove = RecordingOptions.getChoices(info, System.currentTimeMillis()).get(0);
            onChoice(remove);
        });
        ((ListView) view.findViewById(R.id.rec_schedules)).setAdapter(adapter);
    }

    private void onChoiceClick(View button) {
        // The button's tag under detailed_object holds the choice it stands for.
        onChoice((ChoiceDefinition) button.getTag(R.id.detailed_object));
    }

    private void onChoice(ChoiceDefinition choice) {
        int id = choice.getChoiceId();
        // Record choices skip the messages and run with allRelated false; the quota warning path
        // can call recordConfirmed again with true.
        if (id == R.string.record_single || id == R.string.record_series) {
            recordConfirmed(choice, false);
            return;
        }
        boolean series = RecordingOptions.isSeriesChoice(choice);
        // A delete choice gets the delete message and any other choice gets the cancel message;
        // only series choices add the series message, so "delete series recording" carries both.
        boolean delete = id == R.string.delete_recording || id == R.string.delete_series_recording;
        String title = getProgram().getTitle();
        String programmeMessage = getString(delete ? R.string.recording_confirm_delete : R.string.recording_confirm_cancel, title);
        String seriesMessage = series ? getString(R.string.recording_confirm_delete_series, title) : null;
        // removeRecording receives both messages, the choice's title id, the series and delete
        // flags, and the context.
        removeRecording(programmeMessage, seriesMessage, choice.getTitleId(), series, choice, delete, getContext());
    }

    /**
     * Records the programme, or its series for the series choice. {@code allRelated}: the quota
     * warning was accepted, so room is made first.
     */
    @Override
    public void recordConfirmed(final ChoiceDefinition choiceDefinition, boolean allRelated) {
        // The series flag comes from the choice, so single and series recordings share this path.
        run(options.promiseRecord(getProgram(), RecordingOptions.isSeriesChoice(choiceDefinition), allRelated), choiceDefinition);
    }

    @Override
    public void cancelRecordConfirmed(boolean withProtection, ChoiceDefinition choiceDefinition) {
        // Cancelling calls promiseRemove with the current info and passes on the boolean it was
        // given; deleting below does the same.
        run(options.promiseRemove(info, withProtection), choiceDefinition);
    }

    @Override
    public void deleteRecordingConfirmed(boolean allRelated, ChoiceDefinition choiceDefinition) {
        run(options.promiseRemove(info, allRelated), choiceDefinition);
    }

    /**
     * Recordings are never protected on this server, so unprotecting one leaves only removing it.
     */
    @Override
    public void unprotectRecording(String programmeMessage, String seriesMessage, int titleResId, boolean allRelated,
                                   ChoiceDefinition choiceDefinition, boolean forDelete, Context context) {
        // forDelete picks the delete or the cancel path, and allRelated is passed on unchanged to
        // either one.
        if (forDelete) {
            deleteRecordingConfirmed(allRelated, choiceDefinition);
        } else {
            cancelRecordConfirmed(allRelated, choiceDefinition);
        }
    }

    private void run(Promise<String> change, final ChoiceDefinition choice) {
        // On success the spinner stays up until the reload that changed starts has finished.
        loadingView.setVisibility(View.VISIBLE);
        hopes.hold(change).subscribe(new Promise.UICallback<String>(this) {
            @Override
            protected void onArrival(String id) {
                changed();
            }

            @Override
            protected void onError(Exception error) {
                loadingView.setVisibility(View.GONE);
                // The quota warning needs an activity; without one, or for any other error, failed
                // logs the error and shows a toast.
                if (error instanceof InsufficientQuotaException && getActivity() != null) {
                    DetailsInfoUtils.presentWarningQuotaLimit(choice, getActivity(), RecordingOptionFragment.this);
                } else {
                    failed(error);
                }
            }
        });
    }

    private void changed() {
        try {
            SharedMain main = getMainActivity();
            // The cache is invalidated first, so the quota set up below and the reload read fresh
            // recordings.
            main.getManagers().recordings_v3.invalidateCache();
            DetailsInfoUtils.updateTrickplayRecordingButton(main);
            if (getView() != null) {
                DetailsInfoUtils.initQuota(getView(), main.getManagers().recordings_v3, main, false);
            }
        } catch (FragmentDetachedException e) {
            // When detached, nothing is reloaded.
            return;
        }
        load();
    }

    private void failed(Exception error) {
        // Always logged with the programme's title; the toast needs a context, so a detached
        // fragment only logs.
        ItvLog.w(TAG, "Recording options of " + getProgram().getTitle(), error);
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.recording_failed, Toast.LENGTH_LONG).show();
        }
    }
}
