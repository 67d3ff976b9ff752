/*
 * Tests BrandingDataManager through ItvSession against a local ContentServer. The first test logs
 * in and checks that the theme named in the login reply replaces the built-in colours and title.
 * The second writes a theme zip straight into the downloads folder and checks that a two-byte
 * UTF-8 letter split across a read boundary survives. The third checks that a failed download
 * deletes the theme zip but leaves other cache files alone. setUp only starts the server and takes
 * the session; the last two tests call applyBranding directly, without logging in.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * The operator's theme that the login reply names, downloaded from the content-server stand-in
 * and applied by the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class BrandingDataManagerTest {

    private ContentServer server;
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    @Test
    public void theThemeOfTheLoginChangesTheColours() throws Exception {
        BrandingDataManager branding = session.getBranding();
        // The built-in colour is read from resources before login, so that it can be compared with
        // the themed value afterwards.
        int builtIn = ContextCompat.getColor(ItvFusionApp.getInstance(), R.color.full_screen_info_bar_title_color);
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, false, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // The first account offered is selected so that the login can complete.
                return Promise.forValue(accounts.get(0));
            }
        });

        await(session.home());

        // colours without alpha get the default alpha added
        assertEquals(0xF2A900, branding.getFullscreenInfoBarTitleColor() & 0xFFFFFF);
        // A value that differs from the resource colour shows that the theme replaced it.
        assertNotEquals(builtIn, branding.getFullscreenInfoBarTitleColor());
        assertEquals(0xF5F7FA, branding.getTitleTextColor() & 0xFFFFFF);
        assertEquals("Demo TV", branding.getTitle());
    }

    @Test
    public void aLongThemeKeepsItsLettersWhole() throws Exception {
        Context context = ItvFusionApp.getInstance();
        // "é" takes two bytes; the padding puts them either side of the first 1024 bytes read
        String tail = "\",\"mainScreenTitle\":\"Caf";
        // The prefix {"x":" is 6 chars and the tail is 24, so the padding is 1023−6−24 = 993
        // spaces; that puts 1023 ASCII bytes before "é", whose two bytes fall at offsets 1023 and
        // 1024.
        String padding = new String(new char[1023 - "{\"x\":\"".length() - tail.length()]).replace('\0', ' ');
        String json = "{\"x\":\"" + padding + tail + "é TV\"}";
        // The zip is written under the name and into the folder that applyBranding is given for
        // this theme, holding a single branding.json entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads(context), "Android_Theme.zip")))) {
            zip.putNextEntry(new ZipEntry("branding.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // the zip on disk is reused on the same key
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("BRANDING_FILE_KEY", "v2").commit();

        session.getBranding().applyBranding("v2", server.getUrl() + "/theme/Android_Theme.zip");

        // An intact "é" shows that the bytes were decoded as whole characters rather than split at
        // the 1024-byte boundary.
        assertEquals("Café TV", session.getBranding().getTitle());
    }

    @Test
    public void aThemeTheServerLacksWipesOnlyTheThemeFiles() throws Exception {
        Context context = ItvFusionApp.getInstance();
        // Falls back to internal cache storage when no external cache directory is available.
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File other = new File(cache, "other.txt");
        File zip = new File(downloads(context), "Android_Theme.zip");
        // createNewFile() returns false if a file already exists, so both files must be created
        // fresh for the check to pass.
        assertTrue(other.createNewFile() && zip.createNewFile());

        // The URL points at a file the server lacks, and no key is given, so the download fails.
        session.getBranding().applyBranding(null, server.getUrl() + "/theme/missing.zip");

        assertFalse(zip.exists());
        assertTrue(other.exists());
    }

    private static File downloads(Context context) {
        // getExternalFilesDir can return null, in which case internal files storage is used
        // instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir = dir != null ? dir : context.getFilesDir();
        // mkdirs() ensures the folder exists before the test writes the zip into it.
        dir.mkdirs();
        return dir;
    }

    /** Waits for the promise to succeed, running the main looper meanwhile (the session asks on it). */
    private static <T> void await(Promise<T> promise) throws Exception {
        // Unlike the helpers that return a value, this one only waits and rethrows any error; the
        // value is dropped.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onResult(T value, Exception error) {
                result.set(new Object[] {value, error});
            }
        });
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
    }
}
