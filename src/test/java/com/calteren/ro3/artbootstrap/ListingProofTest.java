/*
 * Tests that a written ListingProof reports what changed in a small game tree, and that QuickCheck
 * ranks its reasons in a fixed order. Setup builds a tree with a root main.lua and a nested
 * bundle, scans it, and writes a proof holding the tree path, the marker "m1", the critical digest
 * and the listing. Each test then changes the tree one step at a time. After each step it reads
 * the proof file again, so every check compares the current tree with the setup-time proof.
 */
package com.calteren.ro3.artbootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.integrity.CriticalHasher;
import app.integrity.FileStats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingProofTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private File proofFile;

    @Before
    public void writeTreeAndProof() throws Exception {
        dir = tmp.newFolder("game");
        Files.createDirectories(dir.toPath().resolve("VFS/x"));
        write("main.lua", "print(1)");
        write("VFS/x/big.bundle", "bundle");
        GameFileScanner scanner = new GameFileScanner(dir, new FileStats());
        proofFile = new File(tmp.getRoot(), "proof");
        // The tree is scanned twice, once for the critical digest and once for the listing stored
        // beside it.
        new ListingProof(dir.getPath(), "m1", new CriticalHasher(dir).computeDigest(scanner.scan()),
                scanner.scan()).write(proofFile);
    }

    private void write(String name, String text) throws IOException {
        Files.write(dir.toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The proof is read from disk on every call, so edits made earlier in a test are never cached.
     */
    private String reason(GameFileScanner scanner) throws IOException {
        return ListingProof.read(proofFile).verify(scanner).reason;
    }

    /**
     * The false second argument and a readable proof send QuickCheck past its no-proof and
     * unreadable cases. A fresh scanner and hasher each time make it see the tree as it is now.
     */
    private String check(String gamePath, String marker, boolean forceFull) throws IOException {
        return QuickCheck.check(ListingProof.read(proofFile), false, gamePath, marker, forceFull,
                new GameFileScanner(dir, new FileStats()), new CriticalHasher(dir)).detail;
    }

    @Test
    public void verifyNamesWhatChanged() throws Exception {
        GameFileScanner scanner = new GameFileScanner(dir, new FileStats());
        assertNull(reason(scanner));
        // A scanner without FileStats cannot stat files, and verify reports that before comparing
        // anything.
        assertEquals("stat-unsupported", reason(new GameFileScanner(dir, null)));
        Path lua = dir.toPath().resolve("main.lua");
        FileTime mtime = Files.getLastModifiedTime(lua);
        // "print(2)" has the same 8 bytes as "print(1)", so only the mtime, moved 5 s forward,
        // differs.
        write("main.lua", "print(2)");
        Files.setLastModifiedTime(lua, FileTime.fromMillis(mtime.toMillis() + 5000));
        assertEquals("mtime", reason(scanner));
        // "print(22)" changes both size and mtime, and the reason is "size", so size is checked
        // before mtime.
        write("main.lua", "print(22)");
        assertEquals("size", reason(scanner));
        Files.move(lua, dir.toPath().resolve("main2.lua"));
        assertEquals("path", reason(scanner));
        // main.lua is now missing and main2.lua has appeared, yet "count" wins once the number of
        // files differs.
        write("extra.txt", "x");
        assertEquals("count", reason(scanner));
        // This link points back at the tree's own root. With extra.txt gone the count matches
        // again, and the scan ends in an I/O error.
        Files.createSymbolicLink(dir.toPath().resolve("link"), lua.getParent());
        Files.delete(dir.toPath().resolve("extra.txt"));
        assertEquals("io-error", reason(scanner));
    }

    @Test
    public void quickCheckOrdersItsReasonsAndCrossChecksCriticalContent() throws Exception {
        assertEquals("fast", check(dir.getPath(), "m1", false));
        assertEquals("no-proof", QuickCheck.check(null, false, dir.getPath(), "m1", false, null, null).detail);
        // An unreadable proof is reported even though a full check was requested.
        assertEquals("proof-unreadable", QuickCheck.check(null, true, dir.getPath(), "m1", true, null, null).detail);
        assertEquals("repair-requested", check("/elsewhere", "m2", true));
        assertEquals("pin-changed", check("/elsewhere", "m2", false));
        assertEquals("marker-changed", check(dir.getPath(), "m2", false));
        // Same size and mtime: the listing passes, the critical re-hash does not.
        Path lua = dir.toPath().resolve("main.lua");
        FileTime mtime = Files.getLastModifiedTime(lua);
        // Same length, with the mtime restored, so the listing still matches and only re-hashing
        // the critical file finds the change.
        write("main.lua", "print(9)");
        Files.setLastModifiedTime(lua, mtime);
        assertEquals("critical-digest", check(dir.getPath(), "m1", false));
        // Bulk content outside the critical set is covered by the listing alone.
        write("main.lua", "print(1)");
        Files.setLastModifiedTime(lua, mtime);
        Path bundle = dir.toPath().resolve("VFS/x/big.bundle");
        mtime = Files.getLastModifiedTime(bundle);
        // "BUNDLE" keeps the length and the mtime is put back. The bundle is not re-hashed, so the
        // check stays fast.
        Files.write(bundle, "BUNDLE".getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(bundle, mtime);
        assertEquals("fast", check(dir.getPath(), "m1", false));
        // A proof with the right header but an unparseable body must fail to read, not yield an
        // empty proof.
        Files.write(proofFile.toPath(), "RO3-PROOF-1\nx\n".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> ListingProof.read(proofFile));
    }
}
