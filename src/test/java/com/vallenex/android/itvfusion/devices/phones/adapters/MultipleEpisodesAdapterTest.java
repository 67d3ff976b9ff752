/*
 * Logs in against a local ContentServer, takes the programme airing now on channel 1, and asks
 * RecordingOptions for every airing of its series. It then checks that MultipleEpisodesAdapter
 * shows one group per airing, each with the channel, the duration and a type icon. setUp must run
 * first: it starts the server and gives the session fixed credentials plus a rule that picks the
 * first account, so session.home() can finish with no login screen. The await helper turns each
 * Promise into a plain value by running the main looper until it settles.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingOptions;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * The episodes of a programme's series as the details screen lists them, against the
 * content-server stand-in's guide, where each channel repeats its programmes all week.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class MultipleEpisodesAdapterTest {

    private ContentServer server;
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        // The server is built on port 0, and the session is pointed at whatever getUrl() reports,
        // so the test fixes no port.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Phone", SessionDataManager.UsernameType.CVA, true, true, false, false);
        // Both login prompts are answered at once: the fixed login data, then the first account of
        // the list; with an empty account list, get(0) would throw IndexOutOfBoundsException.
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
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse order of setup: first the session, then the server it talks to.
        session.shutdown();
        server.stop();
    }

    @Test
    public void theEpisodesOfAProgrammesSeriesAreListed() throws Exception {
        ManagerHolder managers = await(session.home());
        // The lineup is loaded before getProgramAt is asked for channel 1 at the current time.
        managers.epg.reloadChannelLineup();
        TvProgram program = managers.edge.getProgramAt(1, System.currentTimeMillis());

        List<TvProgram> episodes = await(new RecordingOptions(managers).promiseSeriesAirings(program));
        MultipleEpisodesAdapter adapter = new MultipleEpisodesAdapter(RuntimeEnvironment.getApplication(),
                episodes.toArray(new CommonInfo[0]), managers.sessionData, session.getBranding(), managers.epg);

        // The size is passed as the failure message, so a failing run shows how many airings came
        // back.
        assertTrue(String.valueOf(episodes.size()), episodes.size() > 7);
        assertEquals(episodes.size(), adapter.getGroupCount());
        for (TvProgram episode : episodes) {
            assertEquals(program.getTitle(), episode.getTitle());
        }
        // Group 1 is the second airing; convertView is null, so the adapter builds a fresh row
        // under the given FrameLayout parent.
        View row = adapter.getGroupView(1, false, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // The row title joins the channel number and the call sign with " | ".
        assertEquals("101 | VNEWS", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The duration is in seconds: 1800 gives "30 min", and integer division drops any leftover
        // seconds, so 1830 also gives "30 min".
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().endsWith(program.getDuration() / 60 + " min"));
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.type)).getDrawable());
    }

    /**
     * The value and error are kept as one pair in an AtomicReference, so a single null check tells
     * whether the callback has fired, from any thread. The loop idles the main looper every 5 ms
     * so callbacks posted there can run, and it fails after 10 seconds. A non-null error is
     * rethrown; an error that is not an Exception would make the cast throw ClassCastException.
     */
    private static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe((value, error) -> result.set(new Object[] {value, error}));
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + promise);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get()[0];
        return value;
    }
}
