/*
 * Builds AvatarsAdapter over every key of LoginUtils.AVATARS and checks, view by view, that only
 * the avatar with id "3" is selected. It then clears the selection with null and checks that the
 * stored value becomes an empty string and no view is selected.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.FrameLayout;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The avatar grid marks the chosen avatar only; a profile without an avatar has none chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class AvatarsAdapterTest {

    @Test
    public void marksOnlyTheChosenAvatar() {
        List<String> avatars = new ArrayList<>(LoginUtils.AVATARS.keySet());
        AvatarsAdapter adapter = new AvatarsAdapter(RuntimeEnvironment.getApplication(), avatars);
        FrameLayout grid = new FrameLayout(RuntimeEnvironment.getApplication());

        // Each getView call passes null as convertView, so every view is built fresh and its
        // selected state can come only from the adapter.
        adapter.setSelectedAvatar("3");
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(avatars.get(i).equals("3"), adapter.getView(i, null, grid).isSelected());
        }

        adapter.setSelectedAvatar(null);
        // null is stored as "", not kept as null.
        assertEquals("", adapter.getSelectedAvatar());
        for (int i = 0; i < adapter.getCount(); i++) {
            assertFalse(adapter.getView(i, null, grid).isSelected());
        }
    }
}
