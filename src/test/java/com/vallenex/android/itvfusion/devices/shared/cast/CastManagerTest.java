/*
 * Tests CastManager's parental check for an item on the receiver. An anonymous
 * CastManagerMessageListener records the uri and type it is asked to check, keeps the data
 * callback it is handed, and logs which follow-up the manager asks for. Two parentalStatusUpdated
 * calls with the same media must ask only once and leave the status LOADING. Answering the
 * callback with true then moves the status to LOCKED, and a mini-controller click asks for the
 * PIN. tearDown clears the singleton so no state carries into the next test.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.utils.Triple;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class CastManagerTest {

    /**
     * Each list logs listener calls in order, so comparing it with List.of checks both which calls
     * happened and how many.
     */
    private final List<String> checked = new ArrayList<>();
    private final List<String> asked = new ArrayList<>();
    private CastManagerDataListener dataListener;

    @After
    public void tearDown() {
        CastManager.getInstance().clearInstance();
    }

    @Test
    public void aNewReceiverItemIsCheckedOnceAndARestrictedOneLocks() throws Exception {
        CastManager castManager = CastManager.getInstance();
        castManager.setCastListener(new CastManagerMessageListener() {
            @Override
            public void onUpdateReceived(String uri, ExternalSourceType type, CastManagerDataListener listener) {
                checked.add(uri + " " + type);
                // The callback is kept so the test can answer the check later.
                dataListener = listener;
            }

            @Override
            public void onRestrictedMiniControllerClicked() {
                asked.add("pin");
            }

            @Override
            public void onCastActivityRestart(PendingIntent pendingIntent) {
                asked.add("controller");
            }

            @Override
            public void onConcurrencyCheckDataUpdate(Triple<String, String, JSONObject> triple) {
            }

            @Override
            public void onBookmarkDataUpdate(Pair<String, String> bookmarkData) {
            }
        });
        MediaInfo media = new MediaInfo.Builder("http://cdn.invalid/rec.m3u8")
                .setCustomData(new JSONObject().put("uri", "rec-1").put("type", "network_recording"))
                .build();

        castManager.parentalStatusUpdated(media);
        // The second call with the same item must not ask for a second check.
        castManager.parentalStatusUpdated(media);
        assertEquals(List.of("rec-1 NETWORK_RECORDING"), checked);
        assertEquals(CastManager.CastParentalStatus.LOADING, castManager.getCastParentalStatus());

        dataListener.onDataReceived(new ItvCommonObject(), true);
        // Idling runs whatever the answer posted to the main looper before the click is made.
        shadowOf(Looper.getMainLooper()).idle();
        // With the content locked, the click must ask for the PIN and not for the controller
        // activity.
        castManager.onMiniControllerClicked(RuntimeEnvironment.getApplication());

        assertEquals(CastManager.CastParentalStatus.LOCKED, castManager.getCastParentalStatus());
        assertTrue(castManager.isContentParentalRestricted());
        assertEquals(List.of("pin"), asked);
    }
}
