/*
 * Checks how audio tracks are named and ordered by TrackUtils.renameAndSortAudioTracks, and how
 * Track.getLanguageName shows a code. The first test maps language codes to Tracks that carry a
 * name resource and a priority. It then sorts three unnamed tracks in place and checks their
 * order, the returned index and the names they take on. The second test pins the default locale
 * and checks how a caption code and a language code are displayed.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.playback.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Naming and ordering of a stream's audio tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class TrackUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void knownLanguagesTakeTheirNamesAndComeFirstByPriority() {
        Map<String, Track> languages = new HashMap<>();
        // In this test the "es" entry has priority 0 and "en" has 1, and the expected order puts
        // Spanish ahead of English.
        languages.put("es", new Track(context, "es", R.string.audio, (byte) 0, 0));
        languages.put("en", new Track(context, "en", R.string.subtitles, (byte) 1, 1));
        Track french = new Track(context, "fr", -1, (byte) -1, 0);
        // "en-GB" is expected to take the name of the "en" entry, so a regional code still matches
        // its language.
        Track english = new Track(context, "en-GB", -1, (byte) -1, 1);
        Track spanish = new Track(context, "es", -1, (byte) -1, 2);
        Track[] tracks = {french, english, spanish};

        // English sits at index 1 before the sort and stays at index 1 after it (Spanish moves
        // 2→0, French 0→2), and 1 is the expected return.
        int selected = TrackUtils.renameAndSortAudioTracks(1, languages, tracks);

        assertEquals(spanish, tracks[0]);
        assertEquals(english, tracks[1]);
        assertEquals(french, tracks[2]);
        assertEquals(1, selected);
        assertEquals(R.string.subtitles, english.getName());
        // French has no entry in the map, so it keeps -1 as its name and sorts last.
        assertEquals(-1, french.getName());
    }

    @Test
    public void aClosedCaptionCodeIsShownAsItIsAndALanguageByItsName() {
        // The default locale is pinned because the language name is expected in English, e.g. "es"
        // gives "Spanish".
        Locale.setDefault(Locale.US);

        assertEquals("cc1", new Track(context, "cc1", -1, (byte) -1, 0).getLanguageName());
        assertEquals("Spanish", new Track(context, "es", -1, (byte) -1, 0).getLanguageName());
    }
}
