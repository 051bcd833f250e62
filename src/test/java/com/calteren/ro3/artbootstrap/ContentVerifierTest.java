/*
 * Tests the verifier's parts outside a full install: the content digest encoding, one start and
 * take, the critical path rules, the walker's rejections, VerifyState's stored counts and
 * SpeedMeter's rate and time-left text. digestOf rebuilds a digest from raw bytes on its own, so
 * the digest code is checked against an independent encoding. awaitEnd polls the status, and
 * ArtBootstrapTest uses it too.
 */
package com.calteren.ro3.artbootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.integrity.CriticalPaths;
import app.integrity.ManifestDigest;
import app.integrity.VerifyState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentVerifierTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The documented entry encoding: tag, then per entry name length (u32 LE), name, size (u64 LE), SHA-256. */
    static String digestOf(String tag, Object... nameAndContent) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < nameAndContent.length; i += 2) {
            byte[] name = ((String) nameAndContent[i]).getBytes(StandardCharsets.UTF_8);
            byte[] content = (byte[]) nameAndContent[i + 1];
            // The low byte is written first, since write(int) keeps only the low eight bits. A
            // name length of 10 becomes 0A 00 00 00.
            for (int b = 0; b < 4; b++) out.write(name.length >>> (8 * b));
            out.write(name);
            // The length is widened to long before shifting, so the four high bytes come out zero;
            // an int shift by 32 would repeat the low bytes. 300 becomes 2C 01 00 00 00 00 00 00.
            for (int b = 0; b < 8; b++) out.write((int) ((long) content.length >>> (8 * b)));
            out.write(MessageDigest.getInstance("SHA-256").digest(content));
        }
        return TestCdn.sha256(out.toByteArray());
    }

    static void awaitEnd() throws InterruptedException {
        // Waits at most 3000 × 10 ms, about 30 s.
        for (int i = 0; i < 3000 && "running".equals(ContentVerifier.status()); i++) Thread.sleep(10);
    }

    @Test
    public void startThenTakeGivesTheDigestOnceAndAChangedTreeFails() throws Exception {
        Path dir = tmp.newFolder("game").toPath();
        byte[] a = "alpha".getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[300];
        Files.createDirectories(dir.resolve("VFS/x"));
        Files.write(dir.resolve("a.txt"), a);
        Files.write(dir.resolve("VFS/x/b.bundle"), b);
        // The entries are passed with VFS/x/b.bundle first, and the verifier's digest must match
        // that order; 'V' (0x56) sorts before 'a' (0x61) byte by byte.
        String expected = digestOf("RO3RECOVERYCONTENT1\0", "VFS/x/b.bundle", b, "a.txt", a);

        ContentVerifier.start(dir.toString(), expected);
        awaitEnd();
        assertEquals("complete", ContentVerifier.status());
        assertEquals(2, ContentVerifier.total());
        // take accepts only the directory that was measured, and returns its digest a single time.
        assertThrows(IllegalStateException.class, () -> ContentVerifier.take(dir + "/other"));
        assertEquals(expected, ContentVerifier.take(dir.toString()));
        assertThrows(IllegalStateException.class, () -> ContentVerifier.take(dir.toString()));

        // One character changes but the size stays, so only the content hash tells the trees
        // apart. The run fails, and it leaves nothing to take.
        Files.write(dir.resolve("a.txt"), "alphA".getBytes(StandardCharsets.UTF_8));
        ContentVerifier.start(dir.toString(), expected);
        awaitEnd();
        assertEquals("failed: java.io.IOException: device tree differs from the build", ContentVerifier.status());
        assertThrows(IllegalStateException.class, () -> ContentVerifier.take(dir.toString()));
    }

    @Test
    public void manifestDigestEncodesLengthsLittleEndian() throws Exception {
        byte[] content = new byte[300];
        ManifestDigest manifest = new ManifestDigest();
        // 300 needs two bytes, so a big-endian length would give a different digest.
        manifest.addEntry("maps/a.dat", 300, MessageDigest.getInstance("SHA-256").digest(content));
        assertEquals(digestOf("RO3CRITICAL1\0", "maps/a.dat", content), manifest.finish().hex);
    }

    @Test
    public void criticalPathsCoverAllButBulkContentUnderVfs() {
        // Outside VFS everything is critical. Under VFS, LuaOverride files, .lua files in any case
        // and top-level .txt files are critical, while a top-level .bundle and a deeper .txt are
        // not.
        assertTrue(CriticalPaths.isCriticalPath("data/x.bundle"));
        assertTrue(CriticalPaths.isCriticalPath("VFS/LuaOverride/a/b.bytes"));
        assertTrue(CriticalPaths.isCriticalPath("VFS/deep/main.LUA"));
        assertTrue(CriticalPaths.isCriticalPath("VFS/top.txt"));
        assertEquals(false, CriticalPaths.isCriticalPath("VFS/top.bundle"));
        assertEquals(false, CriticalPaths.isCriticalPath("VFS/deep/x.txt"));
    }

    @Test
    public void walkerRejectsLinksAndBadNames() throws Exception {
        Path dir = tmp.newFolder("bad").toPath();
        // A colon in a name is rejected, and so, after that file is removed, is a symbolic link.
        Files.write(dir.resolve("a:b"), new byte[1]);
        assertEquals("Invalid content path",
                assertThrows(IOException.class, () -> ContentVerifier.measure(dir)).getMessage());
        Files.delete(dir.resolve("a:b"));
        Files.createSymbolicLink(dir.resolve("link"), tmp.newFile().toPath());
        assertEquals("Unexpected non-regular content",
                assertThrows(IOException.class, () -> ContentVerifier.measure(dir)).getMessage());
    }

    @Test
    public void verifyStateCountsRunsAndDiscardsABadFile() throws Exception {
        File file = new File(tmp.getRoot(), "state/verify-state");
        // A full result starts the counts at fast=0 full=1.
        VerifyState first = VerifyState.updateState(file, new CheckResult(true, "no-proof"));
        assertEquals(0, first.fastCount);
        assertEquals(1, first.fullCount);
        VerifyState second = VerifyState.updateState(file, new CheckResult(false, "fast"));
        assertEquals(1, second.fastCount);
        assertEquals(1, second.fullCount);
        assertEquals(false, second.lastFull);
        // The state is stored as four key=value lines in a fixed order.
        assertEquals("fast=1\nfull=1\nlast=fast\nlastFull=0\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        // An unknown reason is stored as io-error and a null result counts as full.
        assertEquals("io-error", VerifyState.updateState(file, new CheckResult(true, "odd")).lastResult);
        // The counts run 1 after the first update, still 1 after the fast one, 2 for the odd
        // reason and 3 for the null result.
        assertEquals(3, VerifyState.updateState(file, null).fullCount);
        // A bad count, a sign or an unknown key discards the whole stored state.
        for (String bad : new String[] {"fast=-1\nfull=1\nlast=fast\nlastFull=0\n",
                "fast=1\nfull=1\nlast=fast\nlastFull=2\n", "fast=1\nfull=1\nlast=fast\nlastFull=0\nx=1\n",
                "fast=1\nfull=1\nlast=bogus\nlastFull=0\n"}) {
            Files.write(file.toPath(), bad.getBytes(StandardCharsets.US_ASCII));
            VerifyState state = VerifyState.updateState(file, new CheckResult(false, "fast"));
            // Each bad file is discarded whole, so the one update leaves a total count of 1.
            assertEquals(bad, 1, state.fastCount + state.fullCount);
        }
    }

    @Test
    public void speedMeterRatesTheLastFiveSecondsAndFormatsTimeLeft() {
        SpeedMeter meter = new SpeedMeter();
        // With no samples there is no rate yet.
        assertEquals("calculating...", meter.describe(0, 100));
        meter.addSample(0, 0);
        meter.addSample(1000, 10L << 20);
        // 10 MB in the first second gives 10.0 MB/s.
        assertEquals("10.0 MB/s, calculating time left", meter.describe(1000, 100L << 20));
        meter.addSample(6000, 20L << 20);
        meter.addSample(10000, 30L << 20);
        // Edge is the sample at 1000 ms: 20 MB over 9 s.
        assertEquals(20.0 * 1024 * 1024 * 1000 / 9000, meter.bytesPerSecond(10000), 1e-6);
        // 70 MB remain at about 2.22 MB/s, which is 31.5 s, shown as about 32 s.
        assertEquals("2.2 MB/s, about 32 s left", meter.describe(10000, 100L << 20));
        // Restarted progress is ignored, and the edge moves to the sample at 6000 ms.
        meter.addSample(11000, 1);
        // From the 6000 ms sample to 11000 ms, the last kept total rose 10 MB in 5 s, which is 2
        // MB/s.
        assertEquals(2.0 * 1024 * 1024, meter.bytesPerSecond(11000), 1e-6);
        // Zero rounds up to 1 s. Above an hour the seconds are dropped, so 3725 s reads 1 h 2 min,
        // and anything over 7200 s is capped.
        assertEquals("1 s", SpeedMeter.formatDuration(0));
        assertEquals("1 min 5 s", SpeedMeter.formatDuration(65));
        assertEquals("1 h 2 min", SpeedMeter.formatDuration(3725));
        assertEquals("2 h 0 min", SpeedMeter.formatDuration(7200));
        assertEquals("more than 2 h", SpeedMeter.formatDuration(7201));
    }
}
