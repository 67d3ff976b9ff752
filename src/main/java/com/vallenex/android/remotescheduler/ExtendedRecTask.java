package com.vallenex.android.remotescheduler;

/**
 * A recording task as a row of a schedule list: a master task (a series or a single recording)
 * with the tasks of its events after it.
 */
public class ExtendedRecTask extends RecTask {

    private final boolean mMasterTask;
    private final boolean mForcedToSingle;
    private final boolean mCurrentTask;

    /**
     * @param masterTask     the task heads its events
     * @param forcedToSingle a single recording shown on its own row, with its time
     * @param currentTask    the task records the program being shown
     */
    public ExtendedRecTask(RecTask task, boolean masterTask, boolean forcedToSingle, boolean currentTask) {
        super(task);
        mMasterTask = masterTask;
        mForcedToSingle = forcedToSingle;
        mCurrentTask = currentTask;
    }

    public boolean isMasterTask() {
        return mMasterTask;
    }

    public boolean isForcedToSingle() {
        return mForcedToSingle;
    }

    public boolean isCurrentTask() {
        return mCurrentTask;
    }
}
