/*
 * Drives StbManager against the demo account's set-top boxes on a ContentServer. setUp signs the
 * shared ItvSession in and creates the StbManager singleton from the session managers. It records
 * every MseCommandListener callback in commands, starts the manager and waits for the first screen
 * list. The tests send push, pull and remote-key commands and wait until a callback arrives or a
 * promise settles. They then check the reported status and the state the server returns for the
 * box. tearDown releases the singleton before shutting down the session and the server.
 */
package com.vallenex.android.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * The demo customer's set-top boxes through StbManager against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class StbManagerTest {

    private ContentServer server;
    private ItvSession session;
    private StbManager stbManager;
    /**
     * Each callback is stored as an array whose first item names the kind: status, stop, content
     * or available. The rest are the callback's arguments in order.
     */
    private final List<Object[]> commands = new ArrayList<>();
    /**
     * Stays null until the first list update, so setUp can wait on it.
     */
    private ItvScreenDevice[] listed;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, true, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
        ManagerHolder managers = await(session.home());

        // instantiate must run before getInstance; it binds the manager to this session's data and
        // edge managers.
        StbManager.instantiate(managers.sessionData, managers.edge);
        stbManager = StbManager.getInstance();
        stbManager.setMseCommandListener(new MseCommandListener() {
            @Override
            public void onNotificationReceived(ItvScreenDevice stb, int commandId, PlayStatus result) {
                commands.add(new Object[] {"status", stb, commandId, result});
            }

            @Override
            public void stopPlayback(int commandId) {
                commands.add(new Object[] {"stop", commandId});
            }

            @Override
            public void pushContent(ItvScreenDevice stb, int commandId, String id, int time, String externalType) {
                commands.add(new Object[] {"content", stb, commandId, id, time, externalType});
            }

            @Override
            public void availableContent(ItvScreenDevice stb, int commandId, String id, String url) {
                commands.add(new Object[] {"available", stb, commandId, id, url});
            }
        });
        stbManager.addOnItvScreenChangeListener(new OnItvScreenChangeListener() {
            @Override
            public void itvScreenAdded(ItvScreenDevice newScreen) {
            }

            @Override
            public void itvScreenRemoved(ItvScreenDevice device) {
            }

            @Override
            public void itvScreenListUpdated(ItvScreenDevice[] itvScreenList) {
                listed = itvScreenList;
            }

            @Override
            public void itvScreenAddCompanionDeviceIfPresentedToList() {
            }
        });
        // start gets the app context and the raw edge keystore resource, then lists devices in the
        // background.
        stbManager.start(RuntimeEnvironment.getApplication(), R.raw.edgekeystore);
        // The tests index into listed, so setUp waits until the first list arrives.
        waitFor(() -> listed != null);
    }

    @After
    public void tearDown() {
        // Releasing the singleton lets the next test's setUp create a fresh manager.
        StbManager.release();
        session.shutdown();
        server.stop();
    }

    @Test
    public void aListedBoxPlaysWhatIsPushedToIt() throws Exception {
        // The demo account lists two boxes; the first with TRANSCODING capability is the living
        // room box.
        assertEquals(2, listed.length);
        ItvScreenDevice box = stbManager.getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING).get(0);
        assertEquals("Living room box", box.getName());
        ItvCommonObject item = new ItvCommonObject();
        item.getCommonInfoUnit().setUri("/vod/asset/800");
        item.getCommonInfoUnit().setTitle("Deep Blue");

        // The push starts the item at 120 s, and the returned id is matched against the callback.
        int commandId = stbManager.sendPushCommand(box, item, 120);

        waitFor(() -> !commands.isEmpty());
        // The first callback must be a status for the same box and command id, with result OK.
        assertEquals(List.of("status", box, commandId, PlayStatus.OK), List.of(commands.get(0)));
        JSONObject content = await(stbManager.promiseState(box)).getJSONObject("state").getJSONObject("content");
        assertEquals("/vod/asset/800", content.getString("uri"));
        // The box keeps playing after the push, so its position can only be 120 s or more.
        assertTrue(content.getInt("position") >= 120);
    }

    @Test
    public void aPullBringsTheBoxContentAndPositionBack() throws Exception {
        ItvScreenDevice box = listed[0];

        int commandId = stbManager.sendPullCommand(box);

        waitFor(() -> !commands.isEmpty());
        Object[] pulled = commands.get(0);
        // The first four fields are compared exactly. The position is checked as a lower bound,
        // because the box keeps playing, and the external type is checked on its own.
        assertEquals(List.of("content", box, commandId, "/vod/asset/801"), List.of(pulled).subList(0, 4));
        assertTrue((Integer) pulled[4] >= 600);
        assertEquals("backoffice", pulled[5]);
    }

    @Test
    public void aBoxInStandbyRefusesUntilItsPowerKeyWakesIt() throws Exception {
        ItvScreenDevice bedroom = listed[1];
        stbManager.sendPullCommand(bedroom);
        waitFor(() -> !commands.isEmpty());
        // Index 3 of a status entry holds the PlayStatus; this box reports STANDBY to the pull.
        assertEquals(PlayStatus.STANDBY, commands.get(0)[3]);

        // Sending POWER resolves to the box state, whose power field turns to "on".
        JSONObject state = await(stbManager.sendRemoteCommand(bedroom, StbManager.RemoteKey.POWER)).getJSONObject("state");

        assertEquals("on", state.getString("power"));
    }

    @Test(expected = StbManager.DeviceNotFoundException.class)
    public void aDeviceNotListedIsNotFound() throws Exception {
        // A new phone device was never listed by the manager, so the push throws
        // DeviceNotFoundException.
        stbManager.sendPushCommand(new ItvAndroidPhoneDevice(), new ItvCommonObject(), 0);
    }

    /**
     * Polls the condition, idling the main looper and sleeping 5 ms between checks, and fails
     * after 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits through waitFor for the {value, error} pair, then rethrows the error or returns the
     * value.
     */
    private static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe((value, error) -> result.set(new Object[] {value, error}));
        waitFor(() -> result.get() != null);
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get()[0];
        return value;
    }
}
