/*
 * Parses a recording from the recording.json resource beside this class through the generic
 * ItvObject parser, which must yield a RecAsset. It then checks the fields RecAsset reads from
 * that JSON, how it labels playable resources and status, and how a schedule object overrides its
 * programme info. Tests change single keys with put before parsing to reach edge cases.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/**
 * Network recordings built from the recording server's JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class RecAssetTest {

    /**
     * Reads the whole resource into one string: the \A delimiter matches only the start of input,
     * so next() returns everything; each call gives a fresh object that tests may modify.
     */
    private static JSONObject json() throws Exception {
        try (InputStream in = RecAssetTest.class.getResourceAsStream("recording.json")) {
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    private static RecAsset recording(JSONObject json) throws Exception {
        // Parsing as ItvObject lets the parser choose the concrete class from the JSON, and the
        // assertion makes that choice part of the test.
        ItvObject object = new ItvJSONParser<>(ItvObject.class).parse(json);
        assertTrue(object instanceof RecAsset);
        return (RecAsset) object;
    }

    @Test
    public void recordingReadsItsRecordingServerFields() throws Exception {
        RecAsset recording = recording(json());

        assertEquals(ItvObjectType.SINGLE_RECORDING, recording.getType());
        assertEquals("Match Day", recording.getTitle());
        assertEquals("rec-501", recording.getUri());
        assertEquals("rs-12", recording.getTvRecordingUnit().getRecScheduleId());
        assertEquals("ser-3", recording.getTvRecordingUnit().getSeriesId());
        assertEquals("Episode 4 of 10", recording.getTvRecordingUnit().getAdditionalStatusInfo());
        assertEquals("epg-900", recording.getUuid());
        assertEquals(1714586400000L, recording.getStartDateTime());
        // End time is the start plus 5400 seconds converted to milliseconds with long arithmetic.
        assertEquals(1714586400000L + 5400 * 1000L, recording.getEndDateTime());
        assertEquals(1714586400000L, recording.getProgramStartTime());
        // 20 * 60 + 30 gives 1230.
        assertEquals(20 * 60 + 30, recording.getPosition());
        assertEquals("Final", recording.getEpisodeTitle());
        assertEquals(2, recording.getSeasonNumber());
        assertEquals("2024", recording.getYear());

        // parsed recordings are SingleRecordings; copies of two of the same recording are equal
        assertEquals(new RecAsset(recording(json())), new RecAsset(recording));
        // Changing only id to rec-502 breaks equality, so id takes part in equals.
        assertNotEquals(recording, recording(json().put("id", "rec-502")));
    }

    @Test
    public void mislabelledResourcesAreRelabelledAndTheRecordingIngested() throws Exception {
        RecAsset recording = recording(json());

        // With playable resources present the status comes out as ASSET_INGESTED; the next test
        // removes them to get ASSET_FAILED.
        assertEquals(ScheduleStatus.ASSET_INGESTED, recording.getStatus());
        List<PlayableResource> resources = recording.getPlayableUnit().getMultiplePlayableResources();
        assertEquals(2, resources.size());
        // The first resource is HLS and the second has protocol UNKNOWN and is encrypted, and the
        // default resource is the first one.
        assertEquals(PlayableResource.Protocol.HLS, resources.get(0).getPlayableProtocol());
        assertEquals("http://rec.example/501.m3u8", resources.get(0).getPlaybackUrl());
        assertEquals(PlayableResource.Protocol.UNKNOWN, resources.get(1).getPlayableProtocol());
        assertTrue(resources.get(1).isEncrypted());
        assertEquals(resources.get(0), recording.getDefaultPlayableResource());
        assertEquals("asset-501-hls", recording.getAnalyticsSubObjectId());
        assertEquals(300, recording.getDefaultPlayableResource().getPadout());
    }

    @Test
    public void recordingWithoutPlayableResourcesFailed() throws Exception {
        // An empty resources array and an empty title are put in before parsing, giving both edge
        // cases in one recording.
        RecAsset recording = recording(json().put("resources", new JSONArray()).put("title", ""));

        assertEquals(ScheduleStatus.ASSET_FAILED, recording.getStatus());
        // An empty title falls back to No title.
        assertEquals("No title", recording.getTitle());
    }

    @Test
    public void scheduleGivesTheRecordingItsProgramInfo() throws Exception {
        RecAsset recording = recording(json());
        ItvProgramObject program = new ItvJSONParser<>(ItvProgramObject.class).parse(new JSONObject()
                .put("uri", "/api/content/item/schedule/900").put("title", "Cup Final").put("parentalLevel", "16")
                .put("channelId", 9).put("repeat", true));

        // After this, title and rating come from the program while type, uri and start time stay
        // those of the recording.
        recording.setSchedule(program);

        assertEquals("Cup Final", recording.getTitle());
        assertEquals("16", recording.getRating());
        assertEquals(ItvObjectType.SINGLE_RECORDING, recording.getType());
        assertTrue(recording.isRepeat());
        assertEquals("rec-501", recording.getUri());
        assertEquals(1714586400000L, recording.getStartDateTime());
    }
}
