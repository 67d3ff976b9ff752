/*
 * Checks that CognitoAuthJSInterface passes credentials from a background thread to its listener
 * on the main thread. A plain thread plays the web page and calls updateCredentials. After the
 * thread is joined, the main looper is idled and the listener's record of values and threads is
 * checked.
 */
package com.vallenex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The web sign-in page calls the bridge on a background thread; the sign-in screens hear of it on
 * the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class CognitoAuthJSInterfaceTest {

    @Test
    public void handsThePageCredentialsToTheListenerOnTheUiThread() throws Exception {
        List<CognitoCredentials> received = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        CognitoAuthJSInterface bridge = new CognitoAuthJSInterface(new CognitoAuthJSInterface.Listener() {
            @Override
            public void updateCredentials(CognitoCredentials credentials) {
                received.add(credentials);
                threads.add(Thread.currentThread());
            }

            @Override
            public void onError(String error) {
            }
        });

        // join() ensures the bridge call has returned before the looper is idled, so any delivery
        // it posted is queued by then.
        Thread page = new Thread(() -> bridge.updateCredentials("http://localhost:8080", "web-demo-token", "demo-provider"));
        page.start();
        page.join();
        // Delivery happens only when the main looper runs, which shows the bridge posts to it
        // rather than calling the listener inline.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The three strings come back through the getters in the same order they were passed:
        // endpoint, token, provider id.
        assertEquals("http://localhost:8080", received.get(0).getMnEdgeEndPoint());
        assertEquals("web-demo-token", received.get(0).getMnToken());
        assertEquals("demo-provider", received.get(0).getMnProviderId());
        // The listener ran on the main looper's thread, not on the page thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
