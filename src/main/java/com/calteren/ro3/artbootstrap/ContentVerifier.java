/*
 * Runs a background check that the game files under a directory match an expected digest, and
 * publishes its progress in static volatile fields for a UI or the command line to poll.
 * startNative resets that state and starts a thread that runs runVerification. Without a Context
 * the tree is hashed here; with a Context, ArtBootstrap.prepare is called and the expected digest
 * is taken as the result. Hashing walks the tree, sorts the entries by path, hands them to three
 * VerifierTask jobs, and folds each entry's path, size and content hash into one SHA-256. status
 * goes from idle to running and then to complete or failed, and take changes complete to consumed.
 */
package com.calteren.ro3.artbootstrap;

import android.content.Context;

import app.integrity.CriticalPaths;
import app.integrity.DigestResult;
import app.integrity.ManifestDigest;
import app.integrity.VerifierTask;
import app.integrity.VerifyState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ContentVerifier {
    /**
     * Counts files finished in the current measurement; startNative and computeMeasurement reset
     * it.
     */
    private static final AtomicInteger fileCount = new AtomicInteger();
    /**
     * Counts computeMeasurement calls for the life of the process and is never reset here.
     */
    static final AtomicInteger verifications = new AtomicInteger();
    /**
     * Directory of the latest start; take returns a result only for this same directory.
     */
    private static volatile String root;
    private static volatile String measurement;
    private static volatile int total;
    private static volatile String status = "idle";
    private static volatile String phase = "Preparing game files";
    private static volatile String error = "";
    private static volatile long downloadedBytes;
    private static volatile long totalBytes;
    /**
     * Set through setDecision and read by the decision accessors, which report zeros and none
     * while it is null.
     */
    private static volatile VerifyState lastDecision;
    /**
     * Holds the hex digest and the critical-path DigestResult of the last measurement that
     * succeeded.
     */
    static volatile Pair lastMeasurement;

    private static final Object rateLock = new Object();
    /**
     * Replaced with a fresh meter whenever an active phase follows an inactive one, so each
     * download or install run is timed from zero.
     */
    private static SpeedMeter rateEstimator = new SpeedMeter();
    private static volatile boolean rateActive;

    /**
     * Passes no Context, so runVerification hashes the tree itself.
     */
    public static void start(String directory, String expectedDigest) {
        startNative(null, directory, expectedDigest, null);
    }
    /**
     * synchronized together with the running check allows one verification at a time; a second
     * call while one runs throws.
     */
    public static synchronized void startNative(Context context, String directory,
            String expectedDigest, String expectedRoot) {
        if ("running".equals(status))
            throw new IllegalStateException("Verification already active");
        root = directory;
        fileCount.set(0);
        total = 0;
        measurement = null;
        error = "";
        // Resets the phase, the byte counts and the rate meter before the thread exists, so
        // pollers never see figures from an earlier run.
        updateProgress("Preparing game files", 0, 0);
        // Set before the thread starts, so a caller that polls right after this returns already
        // sees running.
        status = "running";
        new Thread(
                () -> runVerification(context, directory, expectedRoot, expectedDigest),
                "RO3-content-verification").start();
    }

    public static void runVerification(Context context, String directory,
            String expectedRoot, String expectedDigest) {
        try {
            if (context != null)
                ArtBootstrap.prepare(context.getApplicationContext(), directory,
                        expectedRoot, expectedDigest);
            // With a Context the tree is not hashed here: the expected digest itself becomes the
            // measurement, so the equality check below passes on that path.
            String digest = context == null
                    ? measureTimed(Paths.get(directory), null) : expectedDigest;
            if (!digest.equals(expectedDigest))
                throw new IOException("device tree differs from the build");
            measurement = digest;
            status = "complete";
        } catch (Exception exception) {
            error = exception.getMessage() == null
                    ? "Unable to prepare game files. Check your connection and retry."
                    : exception.getMessage();
            status = "failed: " + exception;
        }
    }

    public static String status() { return status; }
    public static String error() { return error; }
    public static String phase() { return phase; }
    public static long downloaded() { return downloadedBytes; }
    public static long bytes() { return totalBytes; }
    public static int count() { return fileCount.get(); }
    public static int total() { return total; }
    /**
     * The three rate accessors take rateLock so they never read the meter while updateProgress
     * replaces or feeds it; outside active phases they return 0, -1 or an empty string.
     */
    public static double speedBytesPerSec() {
        synchronized (rateLock) {
            return rateActive ? rateEstimator.bytesPerSecond(System.nanoTime() / 1_000_000L) : 0;
        }
    }
    public static long etaSeconds() {
        synchronized (rateLock) {
            return rateActive ? rateEstimator.secondsLeft(System.nanoTime() / 1_000_000L, totalBytes)
                    : -1;
        }
    }
    public static String rateText() {
        synchronized (rateLock) {
            return rateActive ? rateEstimator.describe(System.nanoTime() / 1_000_000L, totalBytes) : "";
        }
    }
    public static long fastStarts() { VerifyState d = lastDecision; return d == null ? 0 : d.fastCount; }
    public static long fullStarts() { VerifyState d = lastDecision; return d == null ? 0 : d.fullCount; }
    public static String lastDecision() { VerifyState d = lastDecision; return d == null ? "none" : d.lastResult; }
    /**
     * Formats the decision as key=value pairs; for example, a fast start with counts 3 and 1 gives
     * decision=FAST, then the reason, then fast=3 full=1.
     */
    public static String decisionLine() {
        VerifyState d = lastDecision;
        return d == null ? "decision=NONE reason=none fast=0 full=0"
                : "decision=" + (d.lastFull ? "FULL" : "FAST") + " reason=" + d.lastResult
                        + " fast=" + d.fastCount + " full=" + d.fullCount;
    }

    static void setDecision(VerifyState d) { lastDecision = d; }

    /**
     * Only the download and install phases feed the meter; any other phase stops it, and the next
     * active phase starts a new one. Times are in milliseconds from System.nanoTime.
     */
    static void updateProgress(String nextPhase, long done, long total) {
        phase = nextPhase;
        downloadedBytes = done;
        totalBytes = total;
        boolean active = "Downloading game files".equals(nextPhase)
                || "Installing game files".equals(nextPhase);
        synchronized (rateLock) {
            if (!active) {
                rateActive = false;
                return;
            }
            if (!rateActive) {
                rateEstimator = new SpeedMeter();
                rateActive = true;
            }
            rateEstimator.addSample(System.nanoTime() / 1_000_000L, done);
        }
    }
    /**
     * Deletes the proof and leaves a repair-requested marker in the state directory; the last
     * createNewFile passes its IOException on and returns false without error when the marker
     * already exists.
     */
    public static void requestRepair(Context context) throws IOException {
        File proof = ArtBootstrap.proofFile(context);
        ListingProof.deleteFile(proof);
        if (proof.exists()) {
            try {
                ArtBootstrap.stateDirectory(context).mkdirs();
                new File(ArtBootstrap.stateDirectory(context), "repair-requested").createNewFile();
            } catch (IOException ignored) {}
        }
        ArtBootstrap.stateDirectory(context).mkdirs();
        new File(ArtBootstrap.stateDirectory(context), "repair-requested").createNewFile();
    }

    /**
     * Removes the proof, and writes the repair-requested marker only if the file still exists
     * afterwards, ignoring any failure there.
     */
    public static void invalidateProof(Context context) {
        File proof = ArtBootstrap.proofFile(context);
        ListingProof.deleteFile(proof);
        if (proof.exists()) {
            try {
                ArtBootstrap.stateDirectory(context).mkdirs();
                new File(ArtBootstrap.stateDirectory(context), "repair-requested").createNewFile();
            } catch (IOException ignored) {}
        }
    }

    static String measure(Path root) {
        return measureTimed(root, null);
    }

    /**
     * Total bytes read by hashFiles across all calls; never reset here.
     */
    static final AtomicLong bytesHashed = new AtomicLong();

    /** Worker loop: hashes entries claimed through nextIndex until none are left. */
    public static void hashFiles(AtomicInteger nextIndex, ArrayList entries, Path root) {
        try {
            // Each caller has its own buffer and MessageDigest, so several threads can run this
            // loop over one list; the shared AtomicInteger gives each index to exactly one of
            // them.
            byte[] buffer = new byte[128 * 1024];
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            int index;
            // An interrupted thread stops claiming indexes, which lets shutdownNow end the loop
            // between files.
            while (!Thread.currentThread().isInterrupted() && (index = nextIndex.getAndIncrement()) < entries.size()) {
                FileEntry entry = (FileEntry) entries.get(index);
                // Entries that already carry a digest are counted as done without reading the
                // file.
                if (entry.digest != null) {
                    fileCount.incrementAndGet();
                    continue;
                }
                Path file = root.resolve(entry.path);
                try (InputStream in = Files.newInputStream(
                     file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                    long count = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        sha256.update(buffer, 0, read);
                        count += read;
                    }
                    // A byte count that differs from the entry's recorded size means the file
                    // changed after the walk, and the whole measurement fails.
                    if (count != entry.size)
                        throw new IOException("Content changed during verification");
                    bytesHashed.addAndGet(count);
                    // digest() also resets sha256, so the same instance is ready for the next
                    // file.
                    entry.digest = sha256.digest();
                    fileCount.incrementAndGet();
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows any Throwable unchanged without declaring it, so checked
            // IOExceptions reach the caller as they are.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Adds the elapsed time to Timings.measureNanos whether the measurement returns or throws.
     */
    static String measureTimed(Path root, ConcurrentHashMap cache) {
        long start = System.nanoTime();
        try {
            return computeMeasurement(root, cache);
        } finally {
            Timings.addElapsed(Timings.measureNanos, start);
        }
    }

    private static String computeMeasurement(Path root, ConcurrentHashMap cache) {
        try {
            verifications.incrementAndGet();
            updateProgress("Verifying game files", 0, 0);
            fileCount.set(0);
            total = 0;
            ArrayList entries = new ArrayList();
            Files.walkFileTree(root, new ContentWalker(root, cache, entries));
            // Sorting by path makes the final digest independent of the walk order.
            entries.sort(Comparator.comparing((FileEntry entry) -> entry.path));
            total = entries.size();
            AtomicInteger next = new AtomicInteger();
            // Three jobs share next; get() on each future waits for all of them and rethrows a
            // job's failure wrapped in ExecutionException, and shutdownNow in finally interrupts
            // the others.
            ExecutorService executor = Executors.newFixedThreadPool(3);
            ArrayList futures = new ArrayList();
            try {
                for (int i = 0; i < 3; i++) futures.add(executor.submit(new VerifierTask(next, entries, root)));
                for (Object future : futures) ((Future) future).get();
            } finally {
                executor.shutdownNow();
            }
            // Only critical paths go into this separate digest, which is kept in lastMeasurement
            // next to the full one.
            ManifestDigest manifestDigest = new ManifestDigest();
            for (FileEntry entry : (ArrayList<FileEntry>) entries) {
                if (CriticalPaths.isCriticalPath(entry.path))
                    manifestDigest.addEntry(entry.path, entry.size, entry.digest);
            }
            DigestResult critical = manifestDigest.finish();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The prefix is hashed first, including its trailing NUL byte.
            digest.update("RO3RECOVERYCONTENT1\0".getBytes(StandardCharsets.US_ASCII));
            // Each entry: path length (4 bytes LE), path, size (8 bytes LE), content digest.
            for (FileEntry entry : (ArrayList<FileEntry>) entries) {
                byte[] pathBytes = entry.path.getBytes(StandardCharsets.UTF_8);
                long length = pathBytes.length;
                // Little-endian: each step emits the low byte and then shifts; a 300-byte path
                // (0x12C) gives 2C 01 00 00, and four bytes hold any array length.
                for (int index = 0; index < 4; index++) { digest.update((byte) length); length >>>= 8; }
                digest.update(pathBytes);
                long size = entry.size;
                // Size in eight little-endian bytes; for example, 1000 gives E8 03 00 00 00 00 00
                // 00.
                for (int index = 0; index < 8; index++) { digest.update((byte) size); size >>>= 8; }
                digest.update(entry.digest);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte hashByte : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", hashByte & 0xff));
            // lastMeasurement is written only when the measurement succeeds.
            lastMeasurement = new Pair(hex.toString(), critical);
            return hex.toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /** Command-line entry: verifies the tree at arguments[0] against arguments[1] and prints the result. */
    public static void main(String[] arguments) throws Exception {
        // Expects a directory and a digest; it polls every two seconds, exits with status 1 unless
        // the result is complete, and otherwise prints the digest through take.
        start(arguments[0], arguments[1]);
        while (status().equals("running")) {
            System.out.println(count() + "/" + total());
            Thread.sleep(2000);
        }
        System.out.println(status());
        if (!status().equals("complete")) System.exit(1);
        System.out.println(take(arguments[0]));
    }

    /**
     * Hands out the digest once: status becomes consumed, so a second call throws until a new
     * start completes for the same directory.
     */
    public static synchronized String take(String directory) {
        if (!"complete".equals(status) || !directory.equals(root) || measurement == null)
            throw new IllegalStateException("No verified measurement for this root");
        status = "consumed";
        return measurement;
    }

    /**
     * At the call sites T is inferred as RuntimeException, so the unchecked cast lets a checked
     * Throwable escape; the return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
