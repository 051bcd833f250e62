/*
 * Covers GameApkUpdater, ApkInstallLauncher and ArtPackDownloader.fetch against an HTTPS TestCdn
 * serving 600000 seeded random bytes. The shared listener stores each state as "STATE detail" and
 * records every progress value. It can cancel the update once a download is part-way. update()
 * clears the states, starts the updater, joins its worker thread by name and returns a snapshot,
 * so each call's states stand alone.
 */
package com.calteren.ro3.qa.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.calteren.ro3.artbootstrap.ArtPackDownloader;
import com.calteren.ro3.artbootstrap.TestCdn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] apk = new byte[600_000];
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> progress = Collections.synchronizedList(new ArrayList<>());
    private final GameApkUpdaterListener listener = new GameApkUpdaterListener() {
        @Override public void onState(String state, String detail) {
            states.add(detail.isEmpty() ? state : state + " " + detail);
        }
        @Override public void onProgress(long downloaded, long total) {
            progress.add(downloaded);
            // Cancelling from inside the progress callback exercises cancellation while bytes are
            // still arriving.
            if (cancelMidway && downloaded > 0 && downloaded < total) GameApkUpdater.cancel();
        }
    };
    /**
     * The flag is set on the test thread and read on the updater thread.
     */
    private volatile boolean cancelMidway;
    private Application app;
    private TestCdn cdn;
    private String sha;

    @Before
    public void serveAnApk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // 1000 blocks of 4096 bytes report 4,096,000 free bytes.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        new Random(1).nextBytes(apk);
        sha = TestCdn.sha256(apk);
        cdn = new TestCdn(true);
        cdn.files.put("/game.apk", apk);
    }

    @After
    public void stop() {
        cdn.close();
    }

    private static void join(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each thread with that name is waited for at most 20 s, so a hung worker cannot block
            // the test forever.
            if (thread.getName().equals(threadName)) thread.join(20_000);
        }
    }

    private List<String> update(String url, String digest, long minFree) throws InterruptedException {
        states.clear();
        GameApkUpdater.start(url, digest, minFree, listener);
        join("GameApkUpdater");
        return new ArrayList<>(states);
    }

    @Test
    public void downloadsVerifiesAndReusesTheApk() throws Exception {
        // The verified APK is stored under the external files dir as ApkUpdate/<sha>.apk.
        String path = app.getExternalFilesDir(null).toPath().toRealPath().resolve("ApkUpdate/" + sha + ".apk").toString();
        assertEquals(Arrays.asList("CHECKING", "DOWNLOADING", "VERIFYING", "READY " + path),
                update(cdn.url("/game.apk"), sha, 1000));
        assertEquals(Long.valueOf(apk.length), progress.get(progress.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        cdn.requests.clear();
        // The stored APK already verifies, so the second run skips DOWNLOADING and makes no
        // request.
        assertEquals(Arrays.asList("CHECKING", "VERIFYING", "READY " + path), update(cdn.url("/game.apk"), sha, 1000));
        assertTrue(cdn.requests.isEmpty());
    }

    @Test
    public void refusesBadInputAndStopsOnCancel() throws Exception {
        String url = cdn.url("/game.apk");
        assertEquals("SHA_MISMATCH Downloaded art failed verification. Retry to download a clean copy.",
                update(url, sha.replace('a', 'b'), 1000).get(2));
        // An uppercase digest is refused before any download starts.
        assertEquals(Arrays.asList("CHECKING", "FAILED invalid sha256"), update(url, sha.toUpperCase(), 0));
        assertEquals("FAILED url not allowed", update(url.replace("https:", "http:"), sha, 0).get(1));
        assertEquals("FAILED url not allowed", update(url.replace("downloads.example", "localhost"), sha, 0).get(1));
        // 4096001 is one byte more than the 4,096,000 free, and NO_SPACE reports the free amount.
        assertEquals(Arrays.asList("CHECKING", "NO_SPACE 4096000"), update(url, sha, 4096001));
        // At 20000 bytes per 100 ms, the 600000-byte body takes about 3 s, leaving progress
        // callbacks mid-download for the cancel.
        cdn.throttleBytes = 20000;
        cancelMidway = true;
        assertEquals(Arrays.asList("CHECKING", "DOWNLOADING", "FAILED cancelled"), update(url, sha, 0));
    }

    /** Keeps what is written to the session, which the installer shadow discards. */
    @Implements(PackageInstaller.Session.class)
    public static class KeepingSession extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream written;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            // Each openWrite starts a fresh capture, so written holds only the latest session's
            // bytes.
            written = new ByteArrayOutputStream();
            return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                    written.write(bytes, offset, length);
                }
            };
        }
    }

    @Test
    @Config(shadows = KeepingSession.class)
    public void installsThroughAPackageInstallerSession() throws Exception {
        ApkInstallLauncher.openInstallPermission(app);
        // openInstallPermission opens the unknown-sources settings screen for this app's package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calteren.ro3.networktest.qa", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstallLauncher.canInstall(app));

        ApkInstallLauncher.install(app, tmp.getRoot() + "/missing.apk");
        join("ApkInstallLauncher");
        // A missing file is logged as the first message and no session is written.
        assertEquals("apk missing", ShadowLog.getLogsForTag("ApkInstallLauncher").get(0).msg);

        Path file = tmp.newFile("game.apk").toPath();
        Files.write(file, apk);
        ApkInstallLauncher.install(app, file.toString());
        join("ApkInstallLauncher");
        assertArrayEquals(apk, KeepingSession.written.toByteArray());
        // The install result is posted to the main looper and is delivered only when it runs.
        ShadowLooper.idleMainLooper();
        // The shadow's commit reports the session without EXTRA_STATUS, which the receiver reads as
        // STATUS_FAILURE.
        assertEquals("install status 1 null", ShadowLog.getLogsForTag("ApkInstallLauncher").get(1).msg);
        // Exactly two log lines: the missing-file message and this status.
        assertEquals(2, ShadowLog.getLogsForTag("ApkInstallLauncher").size());
    }

    @Test
    public void fetchResumesAPartVerifiesAndRefusesPlainHttp() throws Exception {
        Path cache = tmp.newFolder("cache").toPath().toRealPath();
        // A 1000-byte .part file already holds the start of the APK.
        Files.write(cache.resolve(sha + ".part"), Arrays.copyOf(apk, 1000));
        ArtPackDownloader.Progress quiet = (phase, done, total) -> { };
        URL url = new URL(cdn.url("/game.apk"));
        Path zip = ArtPackDownloader.fetch(url, cache, sha, apk.length, false, quiet);
        assertEquals(cache.resolve(sha + ".zip"), zip);
        assertArrayEquals(apk, Files.readAllBytes(zip));
        // Only the rest is requested, open-ended from byte 1000, and the finished file is renamed
        // to <sha>.zip.
        assertEquals(Arrays.asList("/game.apk bytes=1000-"), cdn.requests);
        ArtPackDownloader.fetch(url, cache, sha, apk.length, false, quiet);
        // The second fetch finds the .zip and makes no new request.
        assertEquals(1, cdn.requests.size());

        String other = sha.replace('a', 'b');
        assertTrue(assertThrows(IOException.class, () -> ArtPackDownloader.fetch(url, cache, other, apk.length,
                false, quiet)).getMessage().contains("failed verification"));
        // A download that fails its digest leaves no .part file behind.
        assertFalse(Files.exists(cache.resolve(other + ".part")));
        URL plain = new URL(cdn.url("/game.apk").replace("https:", "http:"));
        assertEquals("Invalid art download address", assertThrows(IOException.class,
                () -> ArtPackDownloader.fetch(plain, cache, sha, apk.length, false, quiet)).getMessage());
    }
}
