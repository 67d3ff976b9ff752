/*
 * Parses JSON fixtures into TV objects and checks what they report: details, playable resources
 * chosen by protocol and encryption, linked season and episode metadata, survival of a parcel
 * round trip, a program's catch-up window, and episode and season numbering. Every test parses its
 * fixture afresh, so tests share no state. The schedule helper uses the generic ItvObject parser
 * and requires it to return the concrete schedule type chosen from the JSON itself.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Schedule entries, programs, and the episode and season list items, built from server JSON the
 * way the data managers build them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class TvObjectsTest {

    /**
     * Reads a whole resource as one string: the "\\A" delimiter matches only at the start of
     * input, so next() returns the entire stream. A relative name resolves against this class's
     * package, so the fixtures live in the matching package of the test resources.
     */
    private static JSONObject json(String name) throws Exception {
        try (InputStream in = TvObjectsTest.class.getResourceAsStream(name)) {
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    /**
     * Asserts the type before casting, so a fixture that parses to another type fails as an
     * assertion rather than a ClassCastException.
     */
    private static ItvTvAssetObject schedule(String name) throws Exception {
        ItvObject object = new ItvJSONParser<>(ItvObject.class).parse(json(name));
        assertTrue(object instanceof ItvTvAssetObject);
        return (ItvTvAssetObject) object;
    }

    @Test
    public void scheduleEntryShowsItsDetailsAndPlaysItsHlsResource() throws Exception {
        ItvTvAssetObject entry = schedule("schedule.json");

        assertEquals(ItvObjectType.TV_SCHEDULE, entry.getType());
        assertEquals("Evening News", entry.getTitle());
        assertEquals("12", entry.getRating());
        assertEquals("http://img.example/9001-details.jpg", entry.getImage(ImageUsage.DETAILS).getUrl());
        assertEquals("Part 2", entry.getEpisodeTitle());
        assertEquals(2, entry.getEpisodeNumber());
        assertEquals("2023", entry.getYear());
        assertEquals(1800, entry.getDuration());
        assertEquals("News, Politics", entry.getGenre());
        assertEquals("Ann Lee", entry.getCast());
        assertEquals("Bo Kim", entry.getDirector());

        // The default resource is expected to be the HLS one, even though the fixture also carries
        // an encrypted DASH resource.
        PlayableResource resource = entry.getDefaultPlayableResource();
        assertEquals(PlayableResource.Protocol.HLS, resource.getPlayableProtocol());
        assertEquals("http://cdn.example/9001.m3u8", resource.getPlaybackUrl());
        assertEquals(60, resource.getPadin());
        assertFalse(resource.isEncrypted());
        // Lookup is keyed on both protocol and encryption: DASH exists only as encrypted, so
        // asking for clear DASH gives null while encrypted DASH finds the .mpd URL.
        assertNull(entry.getPlayableResource(PlayableResource.Protocol.DASH, PlayableUnit.RESOURCE_CLEAR));
        assertEquals("http://cdn.example/9001.mpd",
                entry.getPlayableResource(PlayableResource.Protocol.DASH, PlayableUnit.RESOURCE_ENCRYPTED).getPlaybackUrl());
        assertTrue(entry.isTechnicallyPlayable());
    }

    @Test
    public void scheduleEntryLinksItsSeasonAndEpisodeMetadata() throws Exception {
        ItvTvAssetObject entry = schedule("schedule.json");

        CommonInfo season = entry.getSeasonObject();
        assertEquals("/api/content/item/season/42", season.getUri());
        assertEquals("Evening News", season.getTitle());
        CommonInfo metadata = entry.getMetadataObject();
        // The metadata URI is built by appending the program id "/prg-77" to LIVE_EPISODE_GET_URL,
        // so this assertion follows that constant's value rather than a literal. The metadata
        // title is the episode title, not the show title.
        assertEquals(ItvEdgeManager.LIVE_EPISODE_GET_URL + "/prg-77", metadata.getUri());
        assertEquals("Part 2", metadata.getTitle());
    }

    @Test
    public void scheduleEntryWithoutResourcesPlaysItsHlsCatchupUrl() throws Exception {
        ItvTvAssetObject entry = schedule("schedule-catchup.json");

        // The catch-up fixture has no resource list, yet exactly one resource is expected, made
        // from its HLS catch-up URL with a padin of 30.
        assertEquals(1, entry.getPlayableUnit().getMultiplePlayableResources().size());
        PlayableResource resource = entry.getDefaultPlayableResource();
        assertEquals(PlayableResource.Protocol.HLS, resource.getPlayableProtocol());
        assertEquals("http://cdn.example/9002.m3u8", resource.getPlaybackUrl());
        assertEquals(30, resource.getPadin());
        // getEncrypted is expected to give an explicit Boolean.FALSE, not null, for this built
        // resource.
        assertEquals(Boolean.FALSE, resource.getEncrypted());
        assertTrue(entry.isTechnicallyPlayable());
        // a resource without a protocol field
        assertEquals(PlayableResource.Protocol.UNKNOWN, PlayableResource.Protocol.from(null));
    }

    @Test
    public void scheduleEntrySurvivesParcelling() throws Exception {
        ItvTvAssetObject entry = schedule("schedule.json");
        Parcel parcel = Parcel.obtain();
        // The read position must be reset to zero after writing, or the creator would start
        // reading at the end of the data.
        entry.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ItvTvAssetObject copy = ItvTvAssetObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(entry, copy);
        assertEquals("Evening News", copy.getTitle());
        assertEquals("Part 2", copy.getEpisodeTitle());
        assertEquals("Ann Lee", copy.getCast());
        assertEquals("http://cdn.example/9001.m3u8", copy.getDefaultPlayableResource().getPlaybackUrl());
        // Trickplay permission must survive both the parcel round trip and the copy constructor.
        assertTrue(copy.isTrickplayAllowed());
        assertTrue(new ItvTvAssetObject(entry).isTrickplayAllowed());
    }

    @Test
    public void programParserBuildsProgramsWhoseCatchupEndsAtExpiry() throws Exception {
        ItvProgramObject program = new ItvJSONParser<>(ItvProgramObject.class).parse(json("program.json"));

        assertEquals("Cup Final", program.getTitle());
        // The two instants fall on either side of the program's catch-up cut-off: the earlier one
        // is still inside the window, the later one is not.
        assertTrue(program.isCatchupEnabled(1700600000000L));
        assertFalse(program.isCatchupEnabled(1700620000000L));
        assertTrue(program.isPurchased());
        assertFalse(program.isFree());
        assertEquals("sch-9003", program.getPlayableId());
    }

    @Test
    public void episodeAndSeasonItemsGiveTheirNumbersAndSources() throws Exception {
        ItvTvEpisodeItemObject episode = new ItvJSONParser<>(ItvTvEpisodeItemObject.class).parse(json("episode-item.json"));

        assertEquals("Part 3", episode.getTitle());
        assertEquals("/live/episode/get/prg-78", episode.getUri());
        assertEquals(3, episode.getNumber());
        // Width 2 pads the number with zeros: 3 becomes "03", giving "E03".
        assertEquals("E03", episode.getNumberAsString("E", 2));
        assertEquals(7, episode.getMainSource().getChannelId());
        assertEquals(1700090000000L, episode.getMainSource().getStartDateTime());
        // The sources array keeps a trailing null slot, so the expected array has three entries
        // with the last one null.
        assertArrayEquals(new MultipleAvailableSources.Source[] {MultipleAvailableSources.Source.EPG,
                MultipleAvailableSources.Source.CATCHUP, null}, episode.getAvailableSources());

        ItvTvSeasonItemObject season = new ItvJSONParser<>(ItvTvSeasonItemObject.class).parse(json("season-item.json"));
        assertEquals("/api/content/item/season/43", season.getUri());
        assertEquals(2, season.getNumber());
        // With the false flag the expected result is "S2", not "S02", even though the width is 2.
        assertEquals("S2", season.getNumberAsString("S", 2, false));
    }
}
