/*
 * Decides on each start whether the game directory can be trusted from the stored listing proof,
 * or must be installed again from the server. prepare reads the proof and runs QuickCheck with the
 * repair marker, a stat scanner and a critical hasher. It records the decision through
 * VerifyState, then returns on the fast path. On the full path the order matters: the index's
 * SHA-256 must equal expectedRoot before its header is parsed, and the archive is installed before
 * the tree is measured. The proof is written, and the marker deleted, only after the measured
 * digest equals expectedDigest.
 */
package com.calteren.ro3.artbootstrap;

import android.content.Context;

import app.integrity.CriticalHasher;
import app.integrity.DigestResult;
import app.integrity.FileStats;
import app.integrity.VerifyState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What startNative runs: the quick check against the proof of the last full run, and on the full
 * path the install of the game files from the CDN, their measurement and a new proof.
 */
final class ArtBootstrap {
    private ArtBootstrap() {}

    /**
     * The proof, verify-state, the repair marker and the install state all live in this directory.
     */
    static File stateDirectory(Context context) {
        return new File(context.getFilesDir(), "art-bootstrap");
    }

    static File proofFile(Context context) {
        return new File(stateDirectory(context), "listing-proof");
    }

    static void prepare(Context context, String directory, String expectedRoot,
            String expectedDigest) throws Exception {
        // install() takes canonical paths only.
        File stateDir = Files.createDirectories(stateDirectory(context).toPath()).toFile().getCanonicalFile();
        // The proof stores dir.getPath(), so a canonical form is needed for the pinned path to
        // compare equal on the next start.
        File dir = new File(directory).getCanonicalFile();
        File marker = new File(stateDir, "repair-requested");
        File proofFile = proofFile(context);
        ListingProof proof = null;
        // Kept apart from a null proof: ListingProof.read returns null when the file is absent but
        // throws when it is there and does not parse, and QuickCheck is told which case it is.
        boolean proofUnreadable = false;
        try {
            proof = ListingProof.read(proofFile);
        } catch (IOException | RuntimeException unreadable) {
            proofUnreadable = true;
        }
        CheckResult result = QuickCheck.check(proof, proofUnreadable, dir.getPath(), expectedDigest,
                marker.exists(), new GameFileScanner(dir, new FileStats()), new CriticalHasher(dir));
        // The decision is stored before the fast-path return, so fast and full runs are both
        // counted.
        ContentVerifier.setDecision(VerifyState.updateState(new File(stateDir, "verify-state"), result));
        if (!result.full) {
            return;
        }

        // The ro3.art.url property overrides the base URL.
        String base = System.getProperty("ro3.art.url", "https://downloads.example/art/");
        byte[] index;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(base + expectedRoot + ".ranges").openConnection();
        try {
            // A redirect is not followed, so any 3xx answer fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            // Identity encoding keeps the received bytes exactly the ones hashed against
            // expectedRoot.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Game file index unavailable (HTTP "
                        + connection.getResponseCode() + "). Check your connection and retry.");
            }
            try (InputStream input = connection.getInputStream()) {
                index = RangeDownloader.readAll(input);
            }
        } finally {
            connection.disconnect();
        }
        // The index is named by its own digest, and nothing in it is parsed until the digest
        // matches.
        if (!RangeDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(index)).equals(expectedRoot)) {
            throw new IOException("Game file index failed verification");
        }
        // RO3-RANGE-1 <digest> <size> <fileCount>, then one line per range whose 4th field is its
        // content bytes.
        String[] lines = new String(index, StandardCharsets.US_ASCII).split("\n");
        String[] header = lines[0].split(" ");
        if (header.length != 4 || !"RO3-RANGE-1".equals(header[0])) {
            throw new IOException("Unexpected game file index");
        }
        long contentBytes = 0;
        // split drops trailing empty strings, so a final newline adds no empty range line. A line
        // with fewer than four fields throws out of prepare.
        for (int line = 1; line < lines.length; line++) {
            contentBytes += Long.parseLong(lines[line].split(" ")[3]);
        }
        String digest = header[1];
        // The archive is named by the digest from the index header. Its size and file count also
        // come from the header.
        ConcurrentHashMap cache = RangeDownloader.install(new URL(base + digest + ".zip"), dir.toPath(),
                stateDir.toPath(), dir.toPath(), index, expectedRoot, digest, Long.parseLong(header[2]),
                Integer.parseInt(header[3]), contentBytes, stateDir, expectedDigest);
        if (!expectedDigest.equals(ContentVerifier.measureTimed(dir.toPath(), cache))) {
            throw new IOException("device tree differs from the build");
        }
        // load returns null when no state exists or it belongs to another archive or index, and
        // then stageTree is not recorded.
        ArtInstallState state = ArtInstallState.load(stateDir, digest, expectedRoot);
        if (state != null) {
            state.stageTree = expectedDigest;
            state.writeState();
        }
        GameFileScanner scanner = new GameFileScanner(dir, new FileStats());
        // The critical digest comes from the measurement just checked, and the listing from a
        // fresh scan of the installed tree.
        new ListingProof(dir.getPath(), expectedDigest,
                (DigestResult) ContentVerifier.lastMeasurement.second, scanner.scan()).write(proofFile);
        // The marker is deleted last, so a failure anywhere above leaves it, and the next start
        // takes the full path again.
        Files.deleteIfExists(marker.toPath());
    }

    /** Removes what stands at path unless it is a regular file. */
    static void deleteFile(Path path) throws IOException {
        // Without following links, a symlink counts as non-regular, so the link itself is removed
        // and not its target. An absent path falls through to deleteIfExists and nothing happens.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            clearDirectory(path, path.getParent());
        }
    }

    static String hashFile(Path file, long size, FileRecord record) throws IOException {
        return ArtPackDownloader.digest(file, size, record::onProgress);
    }

    /** Removes dir with everything under it, or the file or link standing there. */
    static void clearDirectory(Path dir, Path parent) throws IOException {
        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.walkFileTree(dir, new DeletingVisitor());
        } else {
            Files.deleteIfExists(dir);
        }
    }
}
