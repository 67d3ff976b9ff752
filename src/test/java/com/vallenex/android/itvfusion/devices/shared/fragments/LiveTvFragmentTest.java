/*
 * Logs in against a local ContentServer without choosing an account and adds a LiveTvFragment for
 * the lineup root to a small Host activity. It then waits until the first row shows a programme
 * title and checks that row against the first channel of the lineup and the programme the EPG has
 * scheduled now. A click must reach the Host as one playback request for that same channel object.
 * Host forwards each data-manager update to the fragment in its holder, which is how the guide
 * learns that data has arrived. tearDown unhooks that listener before it shuts the session and
 * stops the server.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backoffice.ContentServer;

/**
 * The channel guide lists the lineup with what is on now, and a tap plays the channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class LiveTvFragmentTest {

    private ContentServer server;
    private ItvSession session;
    private ManagerHolder managers;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData login = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, true, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(login);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // No account is chosen here: the provider answers with a null account.
                return Promise.forValue(null);
            }
        });
        // Logging in during setup means the EPG is already loaded when the fragment is created.
        managers = await(session.home());
    }

    @After
    public void tearDown() {
        AbsDataManager.setDataUpdateListener(null);
        session.shutdown();
        server.stop();
    }

    @Test
    public void theChannelsShowWhatIsOnNowAndATapPlaysTheChannel() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The fragment takes the EPG root as its data, and commitNow adds it at once, so its views
        // exist when the list is looked up.
        LiveTvFragment guide = SharedFragment.newInstance(LiveTvFragment.class, managers.epg.getRoot());
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_holder, guide).commitNow();
        // The listener is set only after the fragment is attached, because
        // Host.onDataManagerUpdate calls the fragment in the holder and would throw if the holder
        // were empty.
        AbsDataManager.setDataUpdateListener(host);
        final RecyclerView list = host.findViewById(R.id.live_tv_channels);

        // Rows can exist before programme data arrives, so the wait is for a non-empty title in
        // the first row, not just for any child.
        waitFor(() -> list.getChildCount() > 0 && !((TextView) list.getChildAt(0).findViewById(R.id.live_tv_program_title)).getText().toString().isEmpty());

        TvChannel first = managers.epg.getChannelLineup()[0];
        TvProgram now = managers.epg.getCurrentScheduledProgram(first);
        View row = list.getChildAt(0);
        assertEquals(first.getCallSign(), ((TextView) row.findViewById(R.id.live_tv_channel_callsign)).getText().toString());
        assertEquals(now.getTitle(), ((TextView) row.findViewById(R.id.live_tv_program_title)).getText().toString());

        // The click must lead to exactly one playback call, with the same channel instance the
        // lineup returned.
        row.performClick();
        assertEquals(1, host.played.size());
        assertSame(first, host.played.get(0));
    }

    /**
     * Uses the same polling as await: it idles the main looper every 5 ms until the condition
     * holds, and fails after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Runs the promise to its end by polling; value and error are stored together, so one null
     * check tells whether the callback has fired, and an error is rethrown as it is.
     */
    @SuppressWarnings("unchecked")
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
        return (T) result.get()[0];
    }

    /** The main screen as the guide sees it: it records what it is asked to play. */
    public static class Host extends AppCompatActivity implements SharedFragment.Host, DataUpdateListener {
        /**
         * Each playback request, from either startPlaybackOf overload, is added here in call
         * order.
         */
        final List<CommonInfo> played = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // An AppCompatActivity needs its theme before super.onCreate, so the window is built
            // with it.
            setTheme(R.style.AppTheme_Main);
            super.onCreate(savedInstanceState);
            FrameLayout holder = new FrameLayout(this);
            // The holder takes the id that both the fragment transaction and onDataManagerUpdate
            // look up.
            holder.setId(R.id.main_fragment_holder);
            setContentView(holder);
        }

        @Override
        public void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo item, Exception exception) {
            ((SharedFragment<?>) getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder))
                    .notifyDataChanged(dataManager, item, exception);
        }

        /**
         * The remaining Host callbacks do nothing; the test watches only playback.
         */
        @Override
        public void onFragmentResumed(SharedFragment fragment) {
        }

        @Override
        public void notifyFragmentExit(ItvFragmentType type, boolean enabled) {
        }

        @Override
        public void onAssetClick(Object data, View view, Stripe categoryStripe) {
        }

        @Override
        public void handleShowStripeDetails(Stripe stripe) {
        }

        @Override
        public void startPlaybackOf(CommonInfo info, boolean playSound) {
            played.add(info);
        }

        @Override
        public void startPlaybackOf(CommonInfo info, boolean playSound, int bookmarkSeconds) {
            played.add(info);
        }
    }
}
