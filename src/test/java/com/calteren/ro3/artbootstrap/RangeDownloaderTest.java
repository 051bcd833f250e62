/*
 * Drives RangeDownloader.install against a TestCdn. The CDN serves a pack of five seeded files
 * plus main.lua, packed two entries per range into three ranges. The tests assert which byte
 * ranges are requested across failed, resumed and repeated installs, and when the work folder's
 * ArtInstallState keeps or drops a finished range. They also check that a malformed index is
 * refused before any download starts. requests() drains and sorts the CDN log, so parallel workers
 * give a stable order.
 */
package com.calteren.ro3.artbootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.integrity.PrintLineConsumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RangeDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Five files of 5000 to 5004 bytes plus the 8-byte main.lua give 25018 content bytes. In
     * TreeMap order they fill ranges {d0,d1}, {d2,d3} and {d4, main.lua}.
     */
    private final TreeMap<String, byte[]> content = TestCdn.Pack.content(5, 5000);
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private TestCdn cdn;
    private TestCdn.Pack pack;
    private Path dir;
    private Path work;
    private String zipPath;

    @Before
    public void serveAPack() throws Exception {
        pack = new TestCdn.Pack(content, 2);
        cdn = new TestCdn(false);
        pack.serve(cdn, "/art/");
        zipPath = "/art/" + pack.digest + ".zip";
        dir = tmp.newFolder("game").getCanonicalFile().toPath();
        work = tmp.newFolder("work").getCanonicalFile().toPath();
        // 1<<20 blocks of 4096 bytes is 4 GiB free, enough for any free-space check to pass.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Install-state log lines are captured so a test can assert why a range was dropped.
        ArtInstallState.logSink = new PrintLineConsumer(new PrintStream(log, true));
        // The retry backoff is cut to 1 ms so tests that retry stay quick.
        RangeDownloader.BASE_BACKOFF_MS = 1;
    }

    @After
    public void stop() {
        cdn.close();
        // The worker-count property is process-wide and would otherwise leak into later tests.
        System.clearProperty("ro3.install.workers");
    }

    private ConcurrentHashMap install(byte[] index, String indexDigest, long contentBytes) throws Exception {
        return RangeDownloader.install(new URL(cdn.url(zipPath)), dir, work, dir, index, indexDigest,
                pack.digest, pack.zip.length, content.size(), contentBytes, work.toFile(), null);
    }

    private ConcurrentHashMap install() throws Exception {
        // 25018 is the sum of all content sizes worked out for the content field. A different
        // total is refused as an incomplete index.
        return install(pack.index, pack.root, 25018);
    }

    private String range(int id) {
        long[] range = pack.ranges.get(id);
        // Builds the request key the CDN records, with an inclusive end. For example, a range at 0
        // of length 100 gives "bytes=0-99".
        return zipPath + " bytes=" + range[0] + "-" + (range[0] + range[1] - 1);
    }

    private List<String> requests() {
        List<String> seen = new ArrayList<>(cdn.requests);
        cdn.requests.clear();
        // Workers may finish in any order, so the drained log is sorted before it is compared.
        seen.sort(null);
        return seen;
    }

    private void assertTreeIsThePack() throws IOException {
        for (Map.Entry<String, byte[]> file : content.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(dir.resolve(file.getKey())));
        }
    }

    @Test
    public void resumesAfterAFailedRunWithoutFetchingFinishedRanges() throws Exception {
        // One worker makes the first run fetch the ranges one after another.
        System.setProperty("ro3.install.workers", "1");
        cdn.refuse.put(range(0), 404);
        assertEquals("The game CDN did not return the requested file range. Retry the download.",
                assertThrows(IOException.class, this::install).getMessage());
        // Ranges go from the highest down; a refused range is not retried.
        assertEquals(Arrays.asList(range(0), range(1), range(2)), requests());
        // A download stopped half-way left part of range 0.
        long[] zero = pack.ranges.get(0);
        int half = (int) zero[1] / 2;
        // The partial file is named after the archive digest and range id. 205 bytes of a 410-byte
        // range, for example, would resume with bytes=205-409.
        Files.write(work.resolve(pack.digest + ".0.range"), Arrays.copyOfRange(pack.zip, 0, half));
        cdn.refuse.clear();
        // Ranges 1 and 2 finished in the failed run, so only the rest of range 0 is fetched.
        install();
        assertEquals(Arrays.asList(zipPath + " bytes=" + half + "-" + (zero[1] - 1)), requests());
        assertTreeIsThePack();
    }

    @Test
    public void aChangedFileDropsItsRangeAndFetchesItAgain() throws Exception {
        install();
        requests();
        String name = "VFS/d2/f2.bytes";
        // f2 is in range 1. Writing 5002 zero bytes keeps its size but changes its hash, so only
        // range 1 is dropped and fetched again.
        Files.write(dir.resolve(name), new byte[5002]);
        install();
        assertEquals(Arrays.asList(range(1)), requests());
        assertTrue(log.toString().contains("[ArtState] range dropped id=1 reason=hash"));
        assertTreeIsThePack();
    }

    @Test
    public void aStateLeftByAnotherArchiveOrIndexIsDiscarded() throws Exception {
        install();
        Path state = work.resolve(ArtInstallState.FILE_NAME);
        for (int line = 0; line < 2; line++) {
            requests();
            // Every recorded range still matches the index and the tree; only the archive or the
            // index the state names differs.
            String[] lines = new String(Files.readAllBytes(state), StandardCharsets.US_ASCII).split("\n", -1);
            lines[line] = lines[line].replaceFirst("=.*", "=" + "0".repeat(64));
            Files.write(state, String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
            install();
            assertEquals(3, requests().size());
            assertTreeIsThePack();
        }
    }

    @Test
    public void retriesAShortBodyFromWhereItStoppedAndARangeThatFailsItsDigestOnce() throws Exception {
        cdn.truncateOnce.add(range(2));
        install();
        long[] two = pack.ranges.get(2);
        List<String> seen = requests();
        assertEquals(4, seen.size());
        // The truncated reply carried half of range 2, so the retry asks from its midpoint. That
        // makes 3 ranges plus 1 resume, 4 requests.
        assertTrue(seen.contains(zipPath + " bytes=" + (two[0] + two[1] / 2) + "-" + (two[0] + two[1] - 1)));

        byte[] corrupt = pack.zip.clone();
        // One flipped bit inside range 1 makes that range fail its digest every time. Rewriting f2
        // forces range 1 to download.
        corrupt[(int) pack.ranges.get(1)[0] + 40] ^= 1;
        cdn.files.put(zipPath, corrupt);
        Files.write(dir.resolve("VFS/d2/f2.bytes"), new byte[5002]);
        assertEquals("Game download failed verification. Retry this part.",
                assertThrows(IOException.class, this::install).getMessage());
        // A range whose digest fails is fetched twice and then the install gives up.
        assertEquals(Arrays.asList(range(1), range(1)), requests());
    }

    @Test
    public void aRangeStillArrivingAfterAMinuteIsResumedWhenItsReadTimesOut() throws Exception {
        // Half of range 2 trickles in over more than 60 s, then the socket stalls: the read timeout
        // comes after progress, so the range resumes where it stopped.
        long[] two = pack.ranges.get(2);
        // At two[1]/2/620 bytes per 100 ms, half the range takes about 620 × 100 ms, just over 60
        // s, before the socket stalls.
        cdn.stallOnce.put(range(2), two[1] / 2 / 620);
        long started = System.nanoTime();
        install();
        assertTrue(System.nanoTime() - started > 60_000_000_000L);
        List<String> seen = requests();
        assertEquals(4, seen.size());
        assertTrue(seen.contains(zipPath + " bytes=" + (two[0] + two[1] / 2) + "-" + (two[0] + two[1] - 1)));
        assertTreeIsThePack();
    }

    @Test
    public void refusesAnIndexThatFailsItsDigestOrItsBounds() throws Exception {
        assertEquals("Game file index failed verification",
                assertThrows(IOException.class, () -> install(pack.index, "0".repeat(64), 25018)).getMessage());
        String text = new String(pack.index, StandardCharsets.US_ASCII);
        String[] lines = text.split("\n");
        // Making the second range line start at 1 breaks the rule that each range starts where the
        // one before it ended.
        String gap = text.replace(lines[2], lines[2].replaceFirst("^\\d+", "1"));
        // Appending "0" multiplies the header's entry count, for example 6 to 60.
        String header = text.replace(lines[0], lines[0] + "0");
        String shortIndex = text.replace(lines[3] + "\n", "");
        String[][] cases = {{gap, "Unexpected game file range bounds"}, {header, "Unexpected game file index"},
                {shortIndex, "Incomplete game file index"}, {text.replace(lines[1], lines[1] + " "),
                "Invalid game file range"}};
        for (String[] bad : cases) {
            // Each bad index gets its own correct digest, so the digest check passes and the
            // bounds and format checks are reached.
            byte[] index = bad[0].getBytes(StandardCharsets.US_ASCII);
            assertEquals(bad[1], assertThrows(IOException.class,
                    () -> install(index, TestCdn.sha256(index), 25018)).getMessage());
        }
        assertEquals("Incomplete game file index",
                assertThrows(IOException.class, () -> install(pack.index, pack.root, 25017)).getMessage());
        // Every refusal above happened before any HTTP request was made.
        assertTrue(cdn.requests.isEmpty());
    }

    @Test
    public void finishedRangesAreRecordedFromTheHighestDown() throws Exception {
        List<RangeSpec> specs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RangeSpec spec = new RangeSpec();
            spec.offset = 10 * i;
            spec.length = 10;
            spec.digestHex = "d" + i;
            specs.add(spec);
        }
        Path part = work.resolve("x.part");
        Files.write(part, new byte[30]);
        ArtInstallState state = new ArtInstallState(work.toFile(), "x", "y");
        // Three 10-byte ranges at offsets 0, 10 and 20 over a 30-byte part file.
        FileInstallJob job = new FileInstallJob(null, work, dir, part, "x", specs, 30, 30, 2, 30, 1,
                new boolean[3], state);
        // Range 0 is complete but is not recorded while range 1 above it is unfinished.
        job.completeEntry(0);
        assertTrue(state.ranges.isEmpty());
        job.completeEntry(2);
        assertEquals(Arrays.asList(2), new ArrayList<>(state.ranges.keySet()));
        // Recording range 2 cuts the part file back to 20, where range 2 starts.
        assertEquals(20, Files.size(part));
        job.completeEntry(1);
        // Finishing range 1 records it and the waiting range 0, which persist to disk. The part
        // file is then emptied.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(ArtInstallState.load(work.toFile(), "x", "y").ranges.keySet()));
        assertEquals(0, Files.size(part));
        assertEquals(-1, job.currentIndex);
        job.stop();
        // Once the job is stopped, completing an entry is an error.
        assertThrows(IOException.class, () -> job.completeEntry(0));
    }
}
