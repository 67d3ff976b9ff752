/*
 * Drives the app's TV screen under Robolectric through the guide, details, parental PIN, recording
 * quota, search and app-link flows. setUp starts a ContentServer from DEFAULT_DATA_FILE for each
 * test, and login points ItvSession at its URL before SingleActivity is built. Each test then acts
 * through clicks, key events or TvUtils calls and checks views, fragments, toasts and started
 * intents. The helpers share the activity field and rely on waitFor, which keeps running the main
 * looper until a condition holds, because loading, paging and fragment changes finish
 * asynchronously. tearDown shuts the session down first and then stops the server.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * The TV program's guide and search, started from SingleActivity against the content-server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class TvProgramTest {

    /**
     * Created and started for each test in setUp and stopped in tearDown; its URL is what login
     * hands to ItvSession.
     */
    private ContentServer server;
    /**
     * Set by startGuide or directly by the search and link tests; remote, focusedProgramme,
     * findQuota and waitForSearch read it, so they only work once it is built.
     */
    private SingleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() {
        // ItvSession is reached through getInstance() in every test, so it is shut down here
        // rather than left logged in for the next login.
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void theGuideShowsTheChannelsAndTheWindowsProgrammesAndPagesOnScrolling() throws Exception {
        // A null account name makes login pass false as the account-selection flag, and
        // promiseSelectAccount answers null.
        GridView grid = startGuide("demo@example.com", "demo1234", null);

        // The lineup has five channels; each one is expected in the grid as its number, two spaces
        // and its name.
        assertEquals(5, ItvSession.getInstance().getEpg().getChannelLineup().length);
        for (String channel : new String[] {"101  VNEWS", "102  VSPORT", "103  KIDZ", "104  CINEMA", "105  AFTER"}) {
            assertTrue(channel + " shown", texts(grid).contains(channel));
        }
        // Ends as the latest end time among the programme cells laid out now, which is what the
        // paging check below compares against.
        long shownUntil = 0;
        for (TvProgram program : programmes(grid)) {
            shownUntil = Math.max(shownUntil, program.getEndDateTime());
        }
        assertTrue(programmes(grid).stream().anyMatch(TvProgram::isCurrentlyRunning));

        // Twelve Right presses go straight to the grid's dispatchKeyEvent and move the selection
        // past the laid-out time window.
        for (int i = 0; i < 12; i++) {
            grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        final long before = shownUntil;
        // Paging counts as done once some cell starts at or after the old end: if the cells had
        // ended at 22:00, a cell starting at 22:00 passes.
        waitFor(() -> programmes(grid).stream().anyMatch(p -> p.getStartDateTime() >= before));
        assertTrue(grid.isUserNavigatedInEPGAfterResume());
    }

    @Test
    public void aProgrammeOnNowPlaysAndOneNotYetOnShowsItsDetails() throws Exception {
        GridView grid = startGuide("demo@example.com", "demo1234", null);

        TvProgram onNow = programme(grid, true);
        // A click on the on-now cell makes it the selected movie; the wait compares by identity,
        // so it must be this very object.
        cell(grid, onNow).performClick();
        waitFor(() -> ItvFusionApp.getInstance().getSelectedMovie() == onNow);
        assertTrue(activity.hasPlayback());

        // the remote: into the guide (the channel lists, then the programme on now), on to the next programme, OK
        TvProgram later = programme(grid, false);
        // Right from the channel lists enters the guide and Down lands on channel 1's programme on
        // now; Right then moves to the next one, and Center opens its details.
        remote(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(onNow.getTitle(), focusedProgramme().getTitle());
        remote(KeyEvent.KEYCODE_DPAD_RIGHT);
        remote(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager()) != null);
        GuidedStepSupportFragment details = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        assertTrue(details instanceof GuidanceContainerFragment);
        assertTrue(texts((ViewGroup) details.getView()).contains(later.getTitle()));
        // Opening the details of a later programme leaves the selected movie unchanged.
        assertSame(onNow, ItvFusionApp.getInstance().getSelectedMovie());

        // the details take the remote: Down leaves the guide below alone; one Back closes them, the focus is on the
        // programme again, and Down goes on from it
        assertTrue(details.requireView().hasFocus());
        // While the details are shown, Down stays inside them and does not reach the grid.
        remote(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(details.requireView().hasFocus());
        remote(KeyEvent.KEYCODE_BACK);
        assertEquals(null, GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager()));
        assertEquals(later.getTitle(), focusedProgramme().getTitle());
        remote(KeyEvent.KEYCODE_DPAD_DOWN);
        TvProgram below = focusedProgramme();
        // The cell below a channel 1 programme belongs to channel id 2.
        assertEquals(2, below.getTvProgramUnit().getChannelId());
        // Back in the guide goes up to the channel lists; Down from them comes back to the selected programme
        remote(KeyEvent.KEYCODE_BACK);
        // Back in the grid moves focus up to the channel lists container; the following Down
        // returns to the last selected cell, not to the first.
        assertTrue(activity.findViewById(R.id.channel_lists_container).hasFocus());
        remote(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(below.getTitle(), focusedProgramme().getTitle());
    }

    @Test
    public void aRestrictedProgrammePlaysAfterTheParentalPin() throws Exception {
        // the Kids profile may watch up to level 7; everything on Cinema One is rated 12 or more
        GridView grid = startGuide("family@example.com", "family1234", "Kids");
        // Keeps the last on-now programme of channel id 4 in child order; with one cell running
        // per channel there is just one.
        TvProgram onCinema = null;
        for (TvProgram program : programmes(grid)) {
            if (program.isCurrentlyRunning() && program.getTvProgramUnit().getChannelId() == 4) {
                onCinema = program;
            }
        }
        assertNotNull(onCinema);
        assertTrue(onCinema.isRestricted());

        // A restricted programme does not play on click: a dialog comes up and the selected movie
        // stays unchanged until the entry is confirmed.
        cell(grid, onCinema).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(ItvFusionApp.getInstance().getSelectedMovie() == onCinema);
        ((EditText) find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class)).setText("1111");
        // The typed 1111 is confirmed with the positive button; the programme becomes selected
        // only after that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final TvProgram restricted = onCinema;
        waitFor(() -> ItvFusionApp.getInstance().getSelectedMovie() == restricted);
        // After a correct entry the parental control reports itself unlocked.
        assertFalse(ItvSession.getInstance().getParental().isLocked());
    }

    @Test
    public void recordingStartsAndStopsAndPastTheQuotaTheQuotaScreenShows() throws Exception {
        GridView grid = startGuide("demo@example.com", "demo1234", null);
        // the user moves into the guide (the headers slide away)
        waitFor(() -> grid.requestFocus() && grid.hasFocus());
        // Three Down presses go from channel 1 to channel 4, and one Right moves from its
        // programme on now to the next one, which is why the film must start in the future.
        press(grid, KeyEvent.KEYCODE_DPAD_DOWN, 3);
        press(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // With null as previous, any focused programme cell is accepted.
        TvProgram film = waitForSelectionAfter(grid, null);
        assertEquals(4, film.getTvProgramUnit().getChannelId());
        assertTrue(film.getStartDateTime() > System.currentTimeMillis());

        // The record key toggles: the first press schedules the selected film, the second cancels
        // it again, each confirmed by its toast text.
        press(grid, KeyEvent.KEYCODE_MEDIA_RECORD, 1);
        waitFor(() -> activity.getString(R.string.program_scheduled_for_recording).equals(ShadowToast.getTextOfLatestToast()));
        press(grid, KeyEvent.KEYCODE_MEDIA_RECORD, 1);
        waitFor(() -> activity.getString(R.string.recording_cancelled).equals(ShadowToast.getTextOfLatestToast()));

        // Cinema One's films take 90 to 120 minutes; the demo account has 150 of its 180 left
        for (int i = 0; i < 3 && findQuota() == null; i++) {
            // The toast count is taken before the press, so the wait ends on a new toast
            // (recording accepted) or on the quota fragment (refused).
            int toasts = ShadowToast.shownToastCount();
            press(grid, KeyEvent.KEYCODE_MEDIA_RECORD, 1);
            waitFor(() -> ShadowToast.shownToastCount() > toasts || findQuota() != null);
            press(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
            // Requiring a start at or after the previous film's end makes sure the Right press has
            // really moved on before the next record press.
            film = waitForSelectionAfter(grid, film);
        }
        assertNotNull(findQuota());
        // startsWith lets the title line carry more text after the tv_quota_title string.
        assertTrue(texts((ViewGroup) findQuota().getView()).stream().anyMatch(t -> t.startsWith(activity.getString(R.string.tv_quota_title))));
    }

    @Test
    public void searchShowsResultRowsAndAWordWithoutMatchesTheNoResultMessage() throws Exception {
        login("demo@example.com", "demo1234", null);
        // Search needs no guide, so the activity is built without window focus and without waiting
        // for the grid.
        activity = Robolectric.buildActivity(SingleActivity.class).setup().get();

        TvUtils.startSearch(activity, "city night", null);
        SearchFragment search = waitForSearch();
        // Both conditions are needed: results can arrive while the progress indicator is still
        // shown, and the rows are read only after it is gone.
        waitFor(() -> search.hasResults() && search.getView().findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, search.getView().findViewById(R.id.no_result).getVisibility());
        List<String> found = new ArrayList<>();
        ObjectAdapter rows = search.getResultsAdapter();
        for (int i = 0; i < rows.size(); i++) {
            // Every result row is a SourcedListRow; items that are not CommonInfo are skipped, so
            // only titled content is collected.
            ObjectAdapter items = ((SourcedListRow) rows.get(i)).getAdapter();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j) instanceof CommonInfo) {
                    found.add(((CommonInfo) items.get(j)).getTitle());
                }
            }
        }
        // The collected titles are the failure message, so a miss shows what was found instead.
        assertTrue(found.toString(), found.contains("City Lights at Night"));

        TvUtils.startSearch(activity, "zebra", null);
        SearchFragment none = waitForSearch();
        TextView noResult = none.getView().findViewById(R.id.no_result);
        waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        // The no-result text must contain the query in single quotes.
        assertTrue(noResult.getText().toString(), noResult.getText().toString().contains("'zebra'"));
        // the message sits above the first row and its title
        ViewGroup rowsView = none.getRowsSupportFragment().getVerticalGridView();
        // The positions are compared only once a row exists and no layout is pending, so getTop
        // and getBottom are final.
        waitFor(() -> rowsView.getChildCount() > 0 && !rowsView.isLayoutRequested());
        // The message's bottom edge must not pass the first row's top edge, allowing the two to
        // touch.
        assertTrue(noResult.getBottom() <= rowsView.getChildAt(0).getTop());
    }

    @Test
    public void anAppLinkNoAppServesShowsTheWrongLinkErrorOnFireTvToo() throws Exception {
        login("demo@example.com", "demo1234", null);
        activity = Robolectric.buildActivity(SingleActivity.class).setup().get();
        // Sets the device system feature this test is about, so the device-specific link path is
        // taken.
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        // only the device's browser takes the link, and the back office knows no app for it
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.amazon.cloud9";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nowhere://app")), browser);

        TvUtils.startApplication(activity, "nowhere://app");

        // The expected outcome is a started ErrorActivity whose message extra is error_wrong_link;
        // getIntExtra falls back to 0 when the extra is absent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(R.string.error_wrong_link, error.getIntExtra("message", 0));
    }

    // -------------------------------------------------------------------------------------------

    private void login(String username, String password, final String accountName) throws Exception {
        // The eighth argument is true only when an account name is given; the other arguments are
        // the same for every test.
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), username, password,
                "Living room TV", SessionDataManager.UsernameType.CVA, true, true, accountName != null, false);
        ItvSession.getInstance().setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // Picks the account whose name equals accountName exactly; with no match,
                // including a null name, the promise carries null.
                for (UserAccountObject account : accounts) {
                    if (account.getName().equals(accountName)) {
                        return Promise.forValue(account);
                    }
                }
                return Promise.forValue(null);
            }
        });
        final AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback stores value and error as one pair, so waitFor can poll a single reference
        // for completion.
        ItvSession.getInstance().home().subscribe((value, error) -> result.set(new Object[] {value, error}));
        waitFor(() -> result.get() != null);
        // A failed login ends the test with the session's own error instead of a later timeout.
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
    }

    private GridView startGuide(String username, String password, String accountName) throws Exception {
        login(username, password, accountName);
        // Giving the window focus lets the key and focus checks behave as on a device.
        activity = Robolectric.buildActivity(SingleActivity.class).setup().windowFocusChanged(true).get();
        GridView grid = activity.findViewById(R.id.grid);
        // Returns once the guide is visible and has at least five programme cells, so the tests
        // have a laid-out window to search.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && programmes(grid).size() >= 5);
        return grid;
    }

    private SearchFragment waitForSearch() throws Exception {
        // The fragment must be a SearchFragment and already resumed; its view is used right after.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SearchFragment") instanceof SearchFragment
                && activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").isResumed());
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
    }

    private InsufficientQuotaFragment findQuota() {
        // Null until the quota screen has been added under its tag.
        return (InsufficientQuotaFragment) activity.getSupportFragmentManager().findFragmentByTag(InsufficientQuotaFragment.TAG);
    }

    /** A key of the remote, down and up, through the window as the device sends it (focus moves included). */
    private void remote(int keyCode) {
        // Going through the window's ViewRootImpl runs focus search and key handling as a real key
        // would, unlike press, which calls a single view's dispatchKeyEvent.
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Runs the work the key events posted, so focus and fragment changes are done when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TvProgram focusedProgramme() {
        // The focused view must carry a TvProgram tag; otherwise the cast fails.
        return (TvProgram) activity.getWindow().getDecorView().findFocus().getTag();
    }

    /**
     * Only ACTION_DOWN events are sent, and the looper runs once after all of them rather than
     * after each.
     */
    private static void press(View view, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the guide's selection (its focused cell) to be a programme after {@code previous}. */
    private static TvProgram waitForSelectionAfter(ViewGroup grid, TvProgram previous) throws Exception {
        waitFor(() -> grid.findFocus() != null && grid.findFocus().getTag() instanceof TvProgram
                && (previous == null || ((TvProgram) grid.findFocus().getTag()).getStartDateTime() >= previous.getEndDateTime()));
        return (TvProgram) grid.findFocus().getTag();
    }

    /**
     * Only laid-out children with a TvProgram tag count, so the list covers just the window the
     * grid shows now.
     */
    private static List<TvProgram> programmes(ViewGroup grid) {
        List<TvProgram> programs = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof TvProgram) {
                programs.add((TvProgram) grid.getChildAt(i).getTag());
            }
        }
        return programs;
    }

    /** A programme on channel 1 on now, or starting after now. */
    private static TvProgram programme(ViewGroup grid, boolean onNow) {
        // Returns the first match in child order.
        for (TvProgram program : programmes(grid)) {
            boolean later = program.getStartDateTime() > System.currentTimeMillis();
            if (program.getTvProgramUnit().getChannelId() == 1 && (onNow ? program.isCurrentlyRunning() : later)) {
                return program;
            }
        }
        throw new AssertionError("no programme " + (onNow ? "on now" : "later"));
    }

    private static View cell(ViewGroup grid, TvProgram program) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matches by identity, so the programme must come from the current cells.
            if (grid.getChildAt(i).getTag() == program) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell of " + program.getTitle());
    }

    /**
     * Depth-first; any TextView subclass, such as an EditText or Button, adds its text, and the
     * text of a nested group follows at its place.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    /**
     * Returns the first view of the type depth-first; a subtree that holds a match is searched
     * twice, once to test it and once to return it.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            } else if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline, checked only after a failed condition; fail then ends the test
        // with an AssertionError.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // idleFor moves the looper's clock 100 ms on and runs delayed tasks, and the short
            // sleep lets other threads make progress in real time between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
