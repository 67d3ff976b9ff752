/*
 * Runs the TV app once and reports what it shows, rather than asserting anything. A ContentServer
 * starts on the port named by the PORT_PROPERTY system property (0 by default), and login uses the
 * tv.user and tv.password properties. SingleActivity is built from a leanback launcher intent; the
 * guide and then a tv.search query are printed and drawn to PNG files under tv.out. The steps sit
 * in try/finally, so the session is shut down and the server stopped even when a wait throws.
 * There are two waits: one throws when the screen never gets ready, the other only lets the looper
 * run for a set time and serves as a pause.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * Starts the TV program: the content-server stand-in, a login, and SingleActivity from its
 * launcher intent under Robolectric (screen 960x540). It prints what the guide and a search show
 * and saves them as guide.png and search.png. Not a test (the name keeps it out of mvn test);
 * run it with
 * <pre>
 *   mvn -q -o test -Dtest=TvStart -Dtv.user=demo@example.com -Dtv.password=demo1234 \
 *       [-Dtv.search="city night"] [-Dtv.out=target/tv-start]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class, qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(Integer.getInteger(ContentServer.PORT_PROPERTY, 0),
                new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        // Output goes to target/tv-start unless tv.out names another directory; mkdirs creates it
        // when missing.
        File out = new File(System.getProperty("tv.out", "target/tv-start"));
        out.mkdirs();
        try {
            String user = System.getProperty("tv.user", "demo@example.com");
            login(server, user, System.getProperty("tv.password", "demo1234"));
            System.out.println("Logged in to " + server.getUrl() + " as " + user);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER");
            // Built from the launcher intent, so the activity starts as it would from the home
            // screen.
            SingleActivity activity = Robolectric.buildActivity(SingleActivity.class, launcher).setup().get();
            GridView grid = activity.findViewById(R.id.grid);
            waitFor(() -> grid.getVisibility() == View.VISIBLE && countProgrammes(grid) > 0);
            // into the guide, as with the remote's right key: the headers slide away
            waitFor(() -> grid.requestFocus() && grid.hasFocus());
            // A condition that never holds turns this into a one-second run of the looper, so
            // layout settles before printing and drawing.
            waitFor(() -> false, 1000);
            System.out.println("Guide:");
            printGuide(grid);
            save(activity, new File(out, "guide.png"));

            String query = System.getProperty("tv.search", "city night");
            TvUtils.startSearch(activity, query, null);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SearchFragment") != null
                    && activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").isResumed());
            SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
            TextView noResult = search.getView().findViewById(R.id.no_result);
            // Either outcome ends the wait: result rows or the visible no-result message.
            waitFor(() -> search.hasResults() || noResult.getVisibility() == View.VISIBLE);
            waitFor(() -> false, 1000);
            System.out.println("Search for \"" + query + "\":");
            if (noResult.getVisibility() == View.VISIBLE) {
                System.out.println("  " + noResult.getText());
            }
            ObjectAdapter rows = search.getResultsAdapter();
            for (int i = 0; i < rows.size(); i++) {
                ObjectAdapter items = ((SourcedListRow) rows.get(i)).getAdapter();
                // Each row prints as one line: its title, a colon, then its items.
                StringBuilder line = new StringBuilder("  " + title((Row) rows.get(i)) + ":");
                for (int j = 0; j < items.size(); j++) {
                    // The first item follows a space, later ones " | ", giving for example "
                    // Films: A | B"; items that are not CommonInfo print through String.valueOf.
                    line.append(j > 0 ? " | " : " ").append(items.get(j) instanceof CommonInfo
                            ? ((CommonInfo) items.get(j)).getTitle() : String.valueOf(items.get(j)));
                }
                System.out.println(line);
            }
            save(activity, new File(out, "search.png"));
        } finally {
            ItvSession.getInstance().shutdown();
            server.stop();
        }
    }

    private static String title(Row row) {
        // Falls back to "(row)" when the row has no header or its name is empty.
        return row.getHeaderItem() != null && !row.getHeaderItem().getName().isEmpty() ? row.getHeaderItem().getName() : "(row)";
    }

    private static void printGuide(GridView grid) {
        // Start times print as 24-hour HH:mm in the default time zone.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
        // Keyed by channel id in lineup order, so channels print in lineup order even when they
        // have no cells.
        Map<Integer, StringBuilder> lines = new LinkedHashMap<>();
        for (TvChannel channel : ItvSession.getInstance().getEpg().getChannelLineup()) {
            lines.put(channel.getChannelId(), new StringBuilder("  " + channel.getChannelNumber() + " " + channel.getTitle() + ":"));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof TvProgram) {
                TvProgram program = (TvProgram) grid.getChildAt(i).getTag();
                // Each programme cell is appended to the line of its channel, in child order; its
                // channel id must be in the lineup for the lookup to find a line.
                lines.get(program.getTvProgramUnit().getChannelId()).append(" ")
                        .append(time.format(new Date(program.getStartDateTime()))).append(" ").append(program.getTitle())
                        .append(program.isCurrentlyRunning() ? " (on now)" : "").append(";");
            }
        }
        for (StringBuilder line : lines.values()) {
            System.out.println(line);
        }
    }

    private static int countProgrammes(GridView grid) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof TvProgram) {
                count++;
            }
        }
        return count;
    }

    private static void save(SingleActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must be laid out; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  saved " + file.getPath());
    }

    private static void login(ContentServer server, String username, String password) throws Exception {
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), username, password,
                "Living room TV", SessionDataManager.UsernameType.CVA, true, true, false, false);
        ItvSession.getInstance().setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(null);
            }
        });
        AtomicReference<Object[]> result = new AtomicReference<>();
        ItvSession.getInstance().home().subscribe((value, error) -> result.set(new Object[] {value, error}));
        // The login result arrives through the callback; a failure is rethrown as the session's
        // error.
        waitFor(() -> result.get() != null);
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // After the full 15 seconds the condition is checked once more, and a still-false
        // condition throws IllegalStateException.
        waitFor(condition, 15000);
        if (!condition.call()) {
            throw new IllegalStateException("The screen did not get ready");
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or the time is up. */
    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Stops at the first true condition or at the deadline, without failing either way.
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
