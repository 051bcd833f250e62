/*
 * Runs the whole bootstrap against a local TestCdn serving a pack. Each test starts a run with
 * ContentVerifier.startNative and polls its status, sampling the phase, the downloaded bytes and
 * the rate text. The decision line read after each run shows the reason and the running fast and
 * full counts kept by VerifyState. Successive runs in one test therefore build on the proof and
 * counts that the earlier runs stored.
 */
package com.calteren.ro3.artbootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ArtBootstrapTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final TreeMap<String, byte[]> content = TestCdn.Pack.content(8, 40000);
    private final Set<String> phases = new LinkedHashSet<>();
    private Application app;
    private TestCdn cdn;
    private TestCdn.Pack pack;
    private String dir;
    private String expected;
    private long mostBytes;
    private boolean rateShown;

    @Before
    public void serveAPack() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers StatFs figures for the root path, so any StatFs query on it during the install
        // reads these values.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        pack = new TestCdn.Pack(content, 3);
        cdn = new TestCdn(true);
        pack.serve(cdn, "/art/");
        // Points prepare's base URL at the local server.
        System.setProperty("ro3.art.url", cdn.url("/art/"));
        // The expected digest is measured from the pack content in a separate folder, apart from
        // the install directory.
        expected = TestCdn.Pack.measure(content, tmp.newFolder().toPath());
        dir = new File(app.getFilesDir(), "game").getPath();
    }

    @After
    public void stop() {
        cdn.close();
        // Cleared so no later test reaches a closed server.
        System.clearProperty("ro3.art.url");
    }

    private String start(String digest) throws InterruptedException {
        // Cleared so the request count covers only this start.
        cdn.requests.clear();
        ContentVerifier.startNative(app, dir, digest, pack.root);
        // Polls at most 20000 times with 2 ms sleeps, recording each distinct phase in the order
        // it was first seen.
        for (int i = 0; i < 20000 && "running".equals(ContentVerifier.status()); i++) {
            phases.add(ContentVerifier.phase());
            mostBytes = Math.max(mostBytes, ContentVerifier.downloaded());
            rateShown |= ContentVerifier.rateText().contains("MB/s");
            Thread.sleep(2);
        }
        // The last phase stays shown after the run, however short it was.
        phases.add(ContentVerifier.phase());
        return ContentVerifier.status();
    }

    private String startAndTake() throws InterruptedException {
        assertEquals("complete", start(expected));
        assertEquals(expected, ContentVerifier.take(dir));
        return ContentVerifier.decisionLine();
    }

    @Test
    public void firstStartInstallsThenTheNextIsFast() throws Exception {
        // Throttled so the download lasts long enough for the loop to see the download phase, a
        // byte count and an MB/s rate.
        cdn.throttleBytes = 20000;
        // With no proof yet, the first run takes the full path, giving fast=0 full=1.
        assertEquals("decision=FULL reason=no-proof fast=0 full=1", startAndTake());
        assertTrue(phases.toString(), phases.contains("Downloading game files"));
        assertTrue(phases.toString(), phases.contains("Verifying game files"));
        assertTrue(rateShown);
        assertTrue(mostBytes > 0);
        assertEquals(content.size(), ContentVerifier.total());
        assertEquals(4, cdn.requests.size());

        // The second start is decided from the proof alone, so no request reaches the server.
        assertEquals("decision=FAST reason=fast fast=1 full=1", startAndTake());
        assertTrue(cdn.requests.isEmpty());
    }

    @Test
    public void damagedFilesAreFoundAndRestored() throws Exception {
        startAndTake();
        Path game = new File(dir).toPath();
        // Three bytes replace main.lua, so the size differs. The full run restores the file and
        // stores a new proof, and each such run raises full by one.
        Files.write(game.resolve("main.lua"), new byte[3]);
        assertEquals("decision=FULL reason=size fast=0 full=2", startAndTake());
        // An extra file changes the listing count, and the full run removes the file.
        Files.write(game.resolve("VFS/extra.txt"), new byte[3]);
        assertEquals("decision=FULL reason=count fast=0 full=3", startAndTake());
        assertFalse(Files.exists(game.resolve("VFS/extra.txt")));
        Files.delete(game.resolve("VFS/d1/f1.bytes"));
        assertEquals("decision=FULL reason=count fast=0 full=4", startAndTake());
        // Once restored, the new proof matches the tree and the start is fast again.
        assertEquals("decision=FAST reason=fast fast=1 full=4", startAndTake());
    }

    @Test
    public void repairOnRequest() throws Exception {
        startAndTake();
        ContentVerifier.requestRepair(app);
        // After a repair request the proof is gone, so the reason reads no-proof.
        assertEquals("decision=FULL reason=no-proof fast=0 full=2", startAndTake());
        ContentVerifier.invalidateProof(app);
        assertEquals("decision=FULL reason=no-proof fast=0 full=3", startAndTake());
        // A marker left because the proof could not be deleted forces the full path once.
        assertTrue(new File(ArtBootstrap.stateDirectory(app), "repair-requested").createNewFile());
        assertEquals("decision=FULL reason=repair-requested fast=0 full=4", startAndTake());
        // The successful full run deleted the marker, so the next start is fast.
        assertEquals("decision=FAST reason=fast fast=1 full=4", startAndTake());
    }

    @Test
    public void stopAnInstall() throws Exception {
        // A small throttle keeps the download running while pause, resume and destroy are tried.
        cdn.throttleBytes = 2000;
        ContentVerifier.startNative(app, dir, expected, pack.root);
        for (int i = 0; i < 5000 && !ContentVerifier.phase().equals("Downloading game files"); i++) Thread.sleep(2);
        // Pause then resume leaves the run going; onDestroy cancels it, and the run ends with the
        // cancel IOException.
        ArtInstallLifecycle.onPause();
        ArtInstallLifecycle.onResume();
        assertEquals("running", ContentVerifier.status());
        assertTrue(ArtInstallLifecycle.onDestroy());
        ContentVerifierTest.awaitEnd();
        assertEquals("failed: java.io.IOException: Game file install cancelled", ContentVerifier.status());
        assertEquals("Game file install cancelled", ContentVerifier.error());
    }

    @Test
    public void aBadIndexOrAServedTreeThatDiffersFails() throws Exception {
        // Ten zero bytes replace the index, so its SHA-256 no longer equals pack.root and prepare
        // fails before parsing.
        cdn.files.put("/art/" + pack.root + ".ranges", new byte[10]);
        assertTrue(start(expected).startsWith("failed: "));
        assertEquals("Game file index failed verification", ContentVerifier.error());
        // The real index is served again; the altered expected digest passes the index check but
        // not the measurement of the installed tree.
        pack.serve(cdn, "/art/");
        assertTrue(start(expected.replace('a', 'b')).startsWith("failed: "));
        assertEquals("device tree differs from the build", ContentVerifier.error());
    }
}
