/*
 * Exercises login and account handling of the shared ItvSession against a ContentServer that each
 * test starts in setUp and stops in tearDown. The credentials provider installed in setUp reads
 * the loginData and chosenName fields whenever the session asks, so each test sets them before
 * requesting the session's home. Every account list the session offers is recorded in offered.
 * Promises are waited on through settle, which idles the main looper until a result arrives, while
 * await and failure turn that result into a value or an expected error.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * Login and accounts through ItvSession against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class ItvSessionTest {

    private ContentServer server;
    private ItvSession session;
    private ItvSession.LoginData loginData;
    private String chosenName;
    /**
     * Each list passed to promiseSelectAccount, in call order. An empty list here means the
     * session never asked which account to use.
     */
    private final List<List<UserAccountObject>> offered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                // Reads the field at call time rather than at install time, so a test may set
                // loginData after setUp.
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                offered.add(accounts);
                // accountNamed throws an AssertionError when chosenName matches no account, and a
                // null chosenName fails in name.equals, so any test whose user gets an account
                // choice must set it first.
                return Promise.forValue(accountNamed(accounts, chosenName));
            }
        });
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    private ItvSession.LoginData login(String username, String password) {
        // Points at this server's URL with the given credentials, a fixed device name, the CVA
        // username type and a fixed set of flags.
        return new ItvSession.LoginData(server.getUrl(), username, password, "Living room tablet",
                SessionDataManager.UsernameType.CVA, true, true, true, false);
    }

    @Test
    public void goodLoginGivesManagersFromTheServerReply() throws Exception {
        loginData = login("demo@example.com", "demo1234");

        ManagerHolder managers = await(session.home());

        assertSame(session.getSessionData(), managers.sessionData);
        assertEquals("C1001", managers.sessionData.getCustomerId());
        assertEquals("A1001", managers.sessionData.getAccountId());
        assertEquals("DEV-1001-1", managers.sessionData.getDeviceId());
        assertTrue(managers.sessionData.hasCatchupTV());
        assertNotNull(managers.edge.getSessionResult().getAuthorizationHeader().get("Authorization"));
        assertEquals("Demo", managers.users.getCurrentAccount("A1001").getName());
        // This user got no account choice, so promiseSelectAccount was never called.
        assertTrue(offered.isEmpty());
        // The saved login data keeps address, port and https apart, and rebuilding them must give
        // back the server URL.
        assertEquals(server.getUrl(), ItvEdgeManager.makeAddress(session.getSavedLoginData().address,
                session.getSavedLoginData().port, session.getSavedLoginData().https));
    }

    @Test
    public void wrongPasswordAndUnknownUserFailWithTheirMessages() throws Exception {
        loginData = login("demo@example.com", "wrong");
        assertEquals(R.string.login_failed, EdgeCommError.getMessageForError(failure(session.home())));
        assertTrue(EdgeCommError.isErrorRequiringClearCredentials(R.string.login_failed));

        // The cached home is forgotten between attempts, so the second call is checked against the
        // new credentials and not the first failure.
        session.forgetHome(Promise.Amnesia.FULL);
        loginData = login("nobody@example.com", "demo1234");
        assertEquals(R.string.unknown_user, EdgeCommError.getMessageForError(failure(session.home())));
        assertEquals(null, session.getSessionData());
    }

    @Test
    public void aUserWithSeveralAccountsLogsInTheChosenOne() throws Exception {
        loginData = login("family@example.com", "family1234");
        chosenName = "Kids";

        ManagerHolder managers = await(session.home());

        assertEquals(1, offered.size());
        // One choice of three accounts was offered. Picking Kids logs in account A2002 and
        // switches the username type to ACCOUNT_ID.
        assertEquals(3, offered.get(0).size());
        assertEquals("A2002", managers.sessionData.getAccountId());
        assertEquals(SessionDataManager.UsernameType.ACCOUNT_ID, managers.loginData.usernameType);
    }

    @Test
    public void accountsAreAddedRenamedAndRemovedBehindTheMasterPin() throws Exception {
        loginData = login("family@example.com", "family1234");
        UserAccountObject primary = accountNamed(loginAndList(), "Parents");
        ItvEdgeManager edge = session.getEdgeManager();
        // The fetched Parents object is edited locally and then passed to addAccountPromise as the
        // data for the new account.
        primary.setName("Guests");
        primary.setUrlUserAvatar("5");

        // A wrong master PIN must be refused with the wrong-PIN message before the real PIN is
        // tried.
        Exception refused = failure(edge.addAccountPromise(primary, "0000"));
        assertEquals(R.string.generic_lbl_wrong_pin, EdgeCommError.getMessageForError(refused));

        UserAccountFullInfo added = await(edge.addAccountPromise(primary, primary.getPIN()));
        // The new account is added to the local users manager before being renamed through it.
        session.getUsers().addAccount(added);
        assertFalse(added.isPrimaryAcc());
        added.setName("Visitors");
        await(session.getUsers().updateAccount(session.getSessionData(), added, true));
        // Listing again through a fresh account request shows that the rename reached the server.
        assertEquals("Visitors", accountNamed(loginAndList(), "Visitors").getName());

        String removed = await(session.getEdgeManager().removeAccountPromise(added.getAccountId(),
                session.getSessionData().getCustomerId(), primary.getPIN()));
        assertEquals(added.getAccountId(), removed);
        // Three accounts again, the same count the family user was offered in the account-choice
        // test.
        assertEquals(3, loginAndList().size());
    }

    private List<UserAccountObject> loginAndList() throws Exception {
        // The second element of the returned pair is the account list.
        return await(session.requestAccounts(loginData, true)).second;
    }

    private static UserAccountObject accountNamed(List<UserAccountObject> accounts, String name) {
        for (UserAccountObject account : accounts) {
            if (name.equals(account.getName())) {
                return account;
            }
        }
        throw new AssertionError("no account " + name + " in " + accounts);
    }

    /** Waits for the promise, running the main looper meanwhile (the session asks on it). */
    private static <T> Object[] settle(Promise<T> promise) throws InterruptedException {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onResult(T value, Exception error) {
                result.set(new Object[] {value, error});
            }
        });
        // Ten-second limit. Each pass idles the main looper so work the session posts there can
        // run, then sleeps 5 ms so other threads can make progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + promise);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        Object[] result = settle(promise);
        if (result[1] != null) {
            // A delivered error is rethrown so the calling test fails with it.
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    private static Exception failure(Promise<?> promise) throws InterruptedException {
        Object[] result = settle(promise);
        // Unlike await, a success is itself a failure here, because these callers expect an error.
        assertNotNull("expected a failure", result[1]);
        return (Exception) result[1];
    }
}
