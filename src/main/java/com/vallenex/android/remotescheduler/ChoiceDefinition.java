package com.vallenex.android.remotescheduler;

/**
 * A recording action offered to the user: its id (the string resource naming the action, which
 * also picks its icon) and the string resource of its title.
 */
public class ChoiceDefinition {

    private final int mChoiceId;
    private final int mTitleId;

    public ChoiceDefinition(int choiceId, int titleId) {
        mChoiceId = choiceId;
        mTitleId = titleId;
    }

    public int getChoiceId() {
        return mChoiceId;
    }

    public int getTitleId() {
        return mTitleId;
    }
}
