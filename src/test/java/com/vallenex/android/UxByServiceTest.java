/*
 * Exercises how UxByService reacts to an account resync. It compares the services fingerprint with
 * the one last applied, and then does one of three things: leaves the screen alone, refreshes at
 * once, waits while playback is active, or asks the user first when the trigger is RESYNC. A
 * ResyncContext built in the test records "ask", "refresh" and "toast", and reports the playing
 * flag as its playback state. setUp puts the instance obtained from getInstance() into a known
 * state before each test.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * When changed services rebuild the UI: at once, after the user agrees, or after the playback.
 */
@RunWith(RobolectricTestRunner.class)
public class UxByServiceTest {

    private final List<String> calls = new ArrayList<>();
    private boolean playing;
    /**
     * Every callback the service makes on the screen is appended to calls, so each test can check
     * the order of the callbacks.
     */
    private final UxByService.ResyncContext screen = new UxByService.ResyncContext() {
        @Override
        public void selectOkayBeforeUpdate() {
            calls.add("ask");
        }

        @Override
        public void refreshUi(boolean verbose) {
            calls.add("refresh");
        }

        @Override
        public void showToast(int resId, int events) {
            calls.add("toast");
        }

        @Override
        public boolean isPlaybackActive() {
            return playing;
        }
    };

    private UxByService service;

    @Before
    public void setUp() {
        service = UxByService.getInstance();
        // updateNow(false) applies "tv+vod", making it the baseline fingerprint that later resyncs
        // are compared against.
        service.setServicesFingerprint("tv+vod");
        service.updateNow(false);
        service.setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
        // Cleared last, so only callbacks made during the test body are checked.
        calls.clear();
    }

    @Test
    public void unchangedServicesLeaveTheScreen() {
        service.setServicesFingerprint("tv+vod");
        service.onResyncAccountReceived(screen);
        // The same fingerprint as the baseline gives no callback at all.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void changedServicesWaitForThePlaybackThenRebuild() {
        // With playing true, isPlaybackActive() reports an active playback, which holds the
        // rebuild back.
        playing = true;
        service.setServicesFingerprint("tv");
        service.onResyncAccountReceived(screen);
        // The change is remembered as pending while nothing is shown on screen.
        assertTrue(service.isPendingNavPanelUpdate());
        assertTrue(calls.isEmpty());

        playing = false;
        // Once playback has stopped, the next resync performs the deferred refresh and clears the
        // pending flag.
        service.onResyncAccountReceived(screen);
        assertFalse(service.isPendingNavPanelUpdate());
        assertEquals(List.of("refresh"), calls);
    }

    @Test
    public void aResyncFromTheServerAsksTheUserFirst() {
        // With the RESYNC trigger a changed fingerprint makes the service ask the user instead of
        // refreshing.
        service.setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC);
        service.setServicesFingerprint("vod");
        service.onResyncAccountReceived(screen);
        assertEquals(List.of("ask"), calls);

        // Calling updateNow(true) after the ask is what produces the refresh, appended after
        // "ask".
        service.updateNow(true);
        assertEquals(List.of("ask", "refresh"), calls);
    }
}
