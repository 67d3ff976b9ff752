/*
 * Builds a MediaStreamSelector with two audio tracks, while App.languageStreamsMap holds a stored
 * entry for "es". The test reads the radio buttons the selector created, then checks the sort
 * order, the preselected button and what the listener receives after a pick. The map is static, so
 * tearDown empties it to keep the entry from leaking into other tests.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.playback.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream selector's audio list: its order, the track it preselects and the one the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class MediaStreamSelectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Track> picked = new ArrayList<>();

    @After
    public void tearDown() {
        App.languageStreamsMap.clear();
    }

    @Test
    public void thePlayingTrackStaysCheckedAfterSortingAndAPickIsReported() {
        // The map entry ties language "es" to a track; the selector sorts the "es" track to the
        // top.
        App.languageStreamsMap.put("es", new Track(context, "es", -1, (byte) 0, 0));
        MediaStreamSelector selector = new MediaStreamSelector(context, false);
        // Group id 2 holds two tracks added in the order en then es; the listener below expects
        // that same group id back.
        selector.add(2, false, R.string.audio, 2, 0,
                new Track(context, "en", -1, (byte) -1, 0), new Track(context, "es", -1, (byte) -1, 1));
        selector.setOnItemSelectionChangedListener(new MediaStreamSelector.OnItemSelectionChangedListener() {
            @Override
            public void onItemSelectionChanged(int groupId, Track mediaTrack) {
                assertEquals(2, groupId);
                picked.add(mediaTrack);
            }

            @Override
            public void onClose() {
            }
        });
        RadioGroup group = selector.getView().findViewById(R.id.radio_group);

        // Each button carries its track's language under R.id.language_code, and "es" now sits at
        // position 0.
        assertEquals("es", group.getChildAt(0).getTag(R.id.language_code));
        // After sorting, the checked button is the one at position 1.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());

        ((RadioButton) group.getChildAt(0)).setChecked(true);

        // One pick is reported, carrying the track with language "es" and arr index 0.
        assertEquals(1, picked.size());
        assertEquals("es", picked.get(0).getLangCode());
        assertEquals(0, picked.get(0).getArrIndex());
    }
}
