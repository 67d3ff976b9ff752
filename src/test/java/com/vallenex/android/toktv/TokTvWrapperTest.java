/*
 * Drives the static TokTvWrapper against a Robolectric activity. Service and user settings add or
 * remove views in the activity's content frame, and its last child acts as a button that opens a
 * social panel which Back closes, notifying opened and closed listeners. Because the wrapper keeps
 * static state, tearDown calls onActivityDestroy after each test.
 */
package com.vallenex.android.toktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch-together panel kept on the device: the user's setting, and the panel Back closes.
 */
@RunWith(RobolectricTestRunner.class)
public class TokTvWrapperTest {

    /**
     * setup() takes the activity through create, start and resume, and JUnit builds a new
     * instance, so a new activity, for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        TokTvWrapper.onActivityDestroy(activity);
    }

    @Test
    public void theUsersSettingIsKeptAndShowsOrRemovesTheButton() {
        TokTvWrapper.setServiceEnabled(activity, true);
        TokTvWrapper.onActivityCreate(activity, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child count with the wrapper's views present, the baseline for the next two checks.
        int withButton = content.getChildCount();

        TokTvWrapper.setUserEnabled(activity, false);
        assertFalse(TokTvWrapper.getUserEnabled());
        // Turning the user setting off removes two views from the content frame; turning it back
        // on restores the same count.
        assertEquals(withButton - 2, content.getChildCount());

        TokTvWrapper.setUserEnabled(activity, true);
        assertTrue(TokTvWrapper.getUserEnabled());
        assertEquals(withButton, content.getChildCount());
    }

    @Test
    public void theButtonOpensThePanelAndBackClosesIt() {
        List<String> told = new ArrayList<>();
        Runnable opened = () -> told.add("opened");
        Runnable closed = () -> told.add("closed");
        TokTvWrapper.addOnPanelOpenedListener(opened);
        TokTvWrapper.addOnPanelClosedListener(closed);
        TokTvWrapper.setServiceEnabled(activity, true);
        TokTvWrapper.setUserEnabled(activity, true);
        TokTvWrapper.setCustomVariable(activity, "program", "ASSET|vod-800");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The wrapper's button is taken to be the last child added to the content frame.
        View button = content.getChildAt(content.getChildCount() - 1);
        button.performClick();
        assertTrue(TokTvWrapper.isSocialPanelShown());

        // The first Back is consumed because it closes the panel; the second returns false since
        // there is nothing left to close.
        assertTrue(TokTvWrapper.onActivityBackPressed(activity));
        assertFalse(TokTvWrapper.isSocialPanelShown());
        assertFalse(TokTvWrapper.onActivityBackPressed(activity));
        // Each listener ran exactly once, in that order.
        assertEquals(List.of("opened", "closed"), told);
        // The listeners are registered on the static wrapper, so they are removed here to keep
        // them out of later tests.
        TokTvWrapper.removeOnPanelOpenedListener(opened);
        TokTvWrapper.removeOnPanelClosedListener(closed);
    }
}
