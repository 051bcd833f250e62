/*
 * Installs a game archive described by a range manifest. install checks the manifest's SHA-256 and
 * parses it into contiguous byte ranges, then reconciles it with persisted install state: ranges
 * whose recorded files still hash correctly are reused, and the rest are cleared. It then checks
 * free disk space against an estimated peak and starts up to six worker threads that share one
 * FileInstallJob, whose lock guards the range counters. Each worker takes the highest remaining
 * index, gets that range either from a cached part file or through HTTP Range requests
 * (downloadRange looping over fetchRange with backoff), checks its digest, and unzips it with
 * extractEntries. cancel and the finally block in install stop the job and wait for the workers,
 * and the per-file digests collected along the way are returned.
 */
package com.calteren.ro3.artbootstrap;

import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** Downloads the game archive range by range and extracts each range into the install directory. */
abstract class RangeDownloader {
    /**
     * Used as both the connect and the read timeout in fetchRange. The field is volatile, so a
     * change is seen by worker threads on their next request.
     */
    static volatile int DEFAULT_READ_TIMEOUT_MS = 1000;
    /**
     * Starting backoff cap for a retry without progress. The cap doubles per consecutive failure
     * up to MAX_BACKOFF_MS: 500, 1000, 2000, 4000, then 8000.
     */
    static volatile long BASE_BACKOFF_MS = 500L;
    static volatile long MAX_BACKOFF_MS = 8000L;
    /**
     * While waiting to retry, a range gives up if no range in the job has updated
     * job.lastActivityMs within this many milliseconds.
     */
    static volatile long STALL_TIMEOUT_MS = 120000L;
    /**
     * Incremented just before workers start and decremented only after every worker has been
     * stopped or waited for; isRunning reads it.
     */
    private static final AtomicInteger activeInstalls = new AtomicInteger();
    /**
     * Job of the running install, so cancel on another thread can reach it. It is cleared as soon
     * as install leaves its worker section.
     */
    private static volatile FileInstallJob currentJob;
    /**
     * Throws with a readable message when the filesystem holding directory has fewer free bytes
     * than requiredTotal plus a fixed margin of 268435456 bytes. Math.addExact raises
     * ArithmeticException instead of wrapping on overflow.
     */
    static void checkFreeSpace(Path directory, long requiredTotal) throws IOException {
        StatFs stat = new StatFs(directory.toString());
        long available = stat.getAvailableBytes();
        long required = Math.addExact(requiredTotal, 268435456L);
        if (available >= required) {
            return;
        }
        double shortage = required - available;
        // The shortage in decimal gigabytes, rounded up to two decimals so the message never
        // understates it. For example, 1,234,567,890 bytes / 1e7 = 123.46, which ceil makes 124,
        // giving 1.24 GB.
        double missingGb = Math.ceil(shortage / 10_000_000) / 100.0;
        throw new IOException(String.format(
                Locale.ROOT,
                "Not enough internal storage for game files. %.2f GB available, %.2f GB required. Free %.2f GB and retry.",
                available / 1_000_000_000.0,
                required / 1_000_000_000.0,
                missingGb));
    }

    // Downloads the rest of one range into its .range file, retrying transient network errors
    // with backoff, then checks the digest of the whole range.
    private static void downloadRange(
            FileInstallJob job, int index, RangeSpec spec, Path rangePart,
            MessageDigest digest, byte[] buffer) throws IOException, InterruptedException {
        // The cursor resumes from the current size of the .range file. Its resuming flag makes the
        // next successful fetchRange log a resume.
        RangeCursor cursor = new RangeCursor();
        cursor.downloaded = Files.exists(rangePart) ? Files.size(rangePart) : 0L;
        // The worker reuses one MessageDigest for downloads and extraction, so it must be reset
        // before this range is hashed.
        digest.reset();
        if (cursor.downloaded > 0L) {
            // Bytes already on disk are hashed first so the digest covers the whole range.
            long startedAt = System.nanoTime();
            try (InputStream input = openRange(rangePart, 0L, cursor.downloaded)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            Timings.addElapsed(Timings.hashNanos, startedAt);
        }
        // Time of the last successful fetch or growth on disk. Only the socket-timeout branch
        // reads it.
        long lastProgressMs = System.nanoTime() / 1_000_000L;
        int failedAttempts = 0;
        int attempts = 0;
        // fetchRange returns normally only when the whole range has arrived, because it throws
        // EOFException on a short body. Each pass therefore either finishes the range or lands in
        // one of the catch blocks.
        while (cursor.downloaded < spec.length) {
            job.checkNotStopped();
            long offsetBefore = cursor.downloaded;
            try {
                fetchRange(job, index, spec, rangePart, digest, buffer, cursor);
                lastProgressMs = System.nanoTime() / 1_000_000L;
            } catch (SocketTimeoutException exception) {
                long now = System.nanoTime() / 1_000_000L;
                long onDisk = Files.exists(rangePart) ? Files.size(rangePart) : 0L;
                if (onDisk > offsetBefore) {
                    cursor.downloaded = onDisk;
                    lastProgressMs = now;
                }
                job.checkNotStopped();
                if (now - lastProgressMs >= 60_000L) {
                    throw exception;
                }
            } catch (IOException exception) {
                // stopped is read under job.lock, matching how the wait loop below reads it.
                boolean stopped;
                synchronized (job.lock) {
                    stopped = job.stopped;
                }
                boolean retryable = false;
                // VerificationException (unexpected server reply), WrappedIoException (local file
                // open or write failure) and DownloadVerificationException are never retried, and
                // neither is any error after the job has stopped.
                if (!stopped && !(exception instanceof VerificationException)
                        && !(exception instanceof WrappedIoException)
                        && !(exception instanceof DownloadVerificationException)) {
                    // TLS and certificate failures are not retried.
                    boolean securityFailure = false;
                    Throwable cause = exception;
                    // The cause chain is walked at most 8 levels deep, so a cyclic or very long
                    // chain cannot keep the loop running.
                    for (int depth = 0; cause != null && depth < 8; depth++) {
                        if (cause instanceof SSLHandshakeException || cause instanceof SSLPeerUnverifiedException
                                || cause instanceof SSLKeyException || cause instanceof CertificateException
                                || cause instanceof GeneralSecurityException) {
                            securityFailure = true;
                            break;
                        }
                        cause = cause.getCause();
                    }
                    // RethrownIoException wraps connection-level failures from fetchRange. These
                    // are retried unless the wrapped cause is an SSLException.
                    retryable = !securityFailure && (!(exception instanceof RethrownIoException)
                            || !(exception.getCause() instanceof SSLException));
                }
                if (!retryable) {
                    throw exception;
                }
                // The unwrapped cause of the wrapper types is used in the log and in the give-up
                // message.
                Throwable cause = (exception instanceof RethrownIoException
                        || exception instanceof WrappedIoException) && exception.getCause() != null
                        ? exception.getCause() : exception;
                long onDisk = Files.exists(rangePart) ? Files.size(rangePart) : 0L;
                long current = cursor.downloaded;
                // The digest covers exactly cursor.downloaded bytes. If the file size differs, a
                // resumed download would hash a different byte sequence than the file holds, so
                // the error is rethrown instead.
                if (onDisk != current) {
                    throw exception;
                }
                int noProgress;
                // A failure after some bytes arrived resets the count to 0; otherwise the count of
                // consecutive fruitless attempts grows. Three empty failures in a row give 1, 2,
                // 3.
                if (current > offsetBefore) {
                    noProgress = 0;
                } else {
                    failedAttempts++;
                    noProgress = failedAttempts;
                }
                int attempt = attempts + 1;
                String causeName = cause.getClass().getSimpleName();
                // The range gives up after 6 consecutive failures without progress, or once the
                // retry counter shared by every range of the job passes 1000.
                if (noProgress >= 6 || job.retryCount.incrementAndGet() > 1000) {
                    throw giveUp(index, noProgress > 0 ? noProgress : attempt, cause,
                            "after " + noProgress + " retries without progress");
                }
                ArtInstallState.log("[ArtNet] retry range=" + index + " attempt=" + attempt
                        + " offset=" + cursor.downloaded + " cause=" + causeName);
                if (cursor.downloaded > offsetBefore) {
                    job.lastActivityMs = System.nanoTime() / 1_000_000L;
                }
                // The shift is clamped to 0..16 so it cannot overflow. For example, noProgress 3
                // gives 500 << 2 = 2000 ms, and noProgress 5 gives 8000 ms, the cap.
                long cap = Math.min(MAX_BACKOFF_MS,
                        BASE_BACKOFF_MS << Math.min(Math.max(noProgress - 1, 0), 16));
                long half = cap / 2L;
                // Jittered delay, uniform in [cap/2, cap]; a cap of 2000 gives 1000 to 2000 ms.
                // When cap is at most 1, no random bound is drawn.
                long delay = half + (cap <= 1L ? 0L : ThreadLocalRandom.current().nextLong(half + 1L));
                long wakeAtMs = System.nanoTime() / 1_000_000L + delay;
                // The wait runs on job.lock in slices of at most 100 ms, so a stop or a job-wide
                // stall is noticed within about that time rather than after the whole delay.
                synchronized (job.lock) {
                    while (true) {
                        if (job.stopped) {
                            throw new IOException("Game file install stopped");
                        }
                        long now = System.nanoTime() / 1_000_000L;
                        if (now - job.lastActivityMs >= STALL_TIMEOUT_MS) {
                            throw giveUp(index, noProgress, cause,
                                    "no progress in any range for " + STALL_TIMEOUT_MS / 1000L + " s");
                        }
                        long remaining = wakeAtMs - now;
                        if (remaining <= 0L) {
                            break;
                        }
                        job.lock.wait(Math.min(remaining, 100L));
                    }
                }
                // Resetting lastProgressMs here keeps a later timeout from counting the backoff
                // wait as a stall.
                cursor.resuming = true;
                failedAttempts = noProgress;
                lastProgressMs = System.nanoTime() / 1_000_000L;
                attempts = attempt;
            }
        }
        // By now the digest covers all spec.length bytes. On a mismatch the .range file is deleted
        // so the next attempt starts from byte 0.
        if (!spec.digestHex.equals(toHex(digest.digest()))) {
            Files.deleteIfExists(rangePart);
            throw new DownloadVerificationException();
        }
    }

    /**
     * Logs the give-up and returns the exception rather than throwing it, so callers can write
     * throw giveUp(...). The cause is kept as the exception's cause.
     */
    private static IOException giveUp(int index, int attempts, Throwable cause, String reason) {
        ArtInstallState.log("[ArtNet] give-up range=" + index + " attempts=" + attempts
                + " cause=" + cause.getClass().getSimpleName());
        return new IOException("Game download interrupted (" + reason + "): " + cause + ". Reopen to resume.", cause);
    }

    /**
     * Produces two lowercase hex digits per byte, the form the manifest regex [0-9a-f]{64}
     * expects. The mask & 0xff keeps negative bytes from sign-extending, so -1 becomes ff.
     */
    static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder(64);
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Returns the job's map of file name to CachedDigest, covering both reused and newly extracted
     * files. It throws on any verification failure, cancellation or failure recorded by a worker,
     * and only returns after the workers are stopped.
     */
    static ConcurrentHashMap install(
            URL url,
            Path root,
            Path workDirectory,
            Path installDirectory,
            byte[] manifestBytes,
            String manifestDigest,
            String digest,
            long size,
            int fileCount,
            long contentBytes,
            File stateDir,
            String stageTree) throws Exception {
        // The manifest must hash to manifestDigest before any of it is parsed.
        if (!toHex(MessageDigest.getInstance("SHA-256").digest(manifestBytes)).equals(manifestDigest))
            throw new IOException("Game file index failed verification");
        List<RangeSpec> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(manifestBytes), StandardCharsets.US_ASCII))) {
            // The header must equal "RO3-RANGE-1 <digest> <size> <fileCount>" exactly, which ties
            // the manifest to this archive.
            String header = reader.readLine();
            if (!("RO3-RANGE-1 " + digest + " " + size + " " + fileCount).equals(header))
                throw new IOException("Unexpected game file index");
            long expectedOffset = 0;
            long totalFiles = 0;
            long totalContent = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so a trailing space yields 7 parts
                // and is rejected. The fields are offset, length, fileCount, expectedBytes,
                // storedBytes and digestHex.
                String[] parts = line.split(" ", -1);
                if (parts.length != 6 || !parts[5].matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid game file range");
                }
                RangeSpec spec = new RangeSpec();
                spec.offset = Long.parseLong(parts[0]);
                spec.length = Long.parseLong(parts[1]);
                spec.fileCount = Long.parseLong(parts[2]);
                spec.expectedBytes = Long.parseLong(parts[3]);
                spec.storedBytes = Long.parseLong(parts[4]);
                spec.digestHex = parts[5];
                // Ranges must be contiguous from 0, non-empty and hold at least one file, with
                // storedBytes at least expectedBytes and at most 65536 entries. For example,
                // lengths 100 and 50 need offsets 0 and 100, and the total 150 must equal size.
                if (spec.offset != expectedOffset || spec.length <= 0
                        || spec.fileCount <= 0 || spec.expectedBytes < 0
                        || spec.storedBytes < spec.expectedBytes
                        || entries.size() >= 65536) {
                    throw new IOException("Unexpected game file range bounds");
                }
                expectedOffset = Math.addExact(expectedOffset, spec.length);
                totalFiles = Math.addExact(totalFiles, spec.fileCount);
                totalContent = Math.addExact(totalContent, spec.expectedBytes);
                entries.add(spec);
            }
            // The summed lengths, file counts and content bytes must match the values the caller
            // passed in.
            if (expectedOffset != size || totalFiles != fileCount
                    || totalContent != contentBytes) {
                throw new IOException("Incomplete game file index");
            }
        }
        ensureDirectory(workDirectory);
        Path progress = workDirectory.resolve(digest + ".ranges.progress");
        Path pending = workDirectory.resolve(digest + ".ranges.pending");
        Path part = workDirectory.resolve(digest + ".part");
        Path legacyZip = workDirectory.resolve(digest + ".zip");
        for (Path legacy : Arrays.asList(progress, pending, part, legacyZip)) {
            ArtBootstrap.deleteFile(legacy);
        }
        if (Files.exists(legacyZip) && (Files.size(legacyZip) != size
                || !ArtBootstrap.hashFile(legacyZip, size, new FileRecord(2)).equals(digest))) {
            throw new IOException("Cached game archive failed verification");
        } else if (Files.exists(legacyZip)) {
            Files.move(legacyZip, part,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Starts at the last index. The checks below lower it to the highest range still to be
        // processed, or -1 when nothing is left.
        int firstPending = entries.size() - 1;
        boolean[] reusedEntries = new boolean[entries.size()];
        HashMap reusedFiles = new HashMap();
        // Checked before load, so a state file that exists but fails to load can be deleted below.
        boolean indexExisted = new File(stateDir, "art-install-state.v1").exists();
        ArtInstallState state = ArtInstallState.load(stateDir, digest, manifestDigest);
        // With no usable state, the older progress file is migrated. Its form is "<manifestDigest>
        // <pendingIndex>", at most 110 bytes.
        if (state == null) {
            if (indexExisted) {
                ArtInstallState.deleteState(stateDir);
            }
            long startedAt = System.nanoTime();
            boolean existingProgress = Files.exists(progress);
            int indexPending = -2;
            int doneCount = 0;
            if (existingProgress) {
                boolean smallFile;
                try {
                    smallFile = Files.size(progress) <= 110;
                } catch (IOException ignored) {
                    smallFile = false;
                }
                if (smallFile) {
                    try {
                        String[] values = new String(Files.readAllBytes(progress), StandardCharsets.US_ASCII)
                                .trim()
                                .split(" ");
                        // -2 marks an unknown or invalid value and -1 means no range pending.
                        // Since ranges finish from the top down, 10 entries with pending index 6
                        // give doneCount 3 (ranges 7, 8 and 9).
                        indexPending = values.length == 2 ? Integer.parseInt(values[1]) : -2;
                        if (indexPending >= -1 && indexPending < entries.size()
                                && manifestDigest.equals(values[0])) {
                            doneCount = entries.size() - 1 - indexPending;
                        }
                    } catch (NumberFormatException ignored) {
                    } catch (IOException ignored) {
                    }
                }
            }
            state = new ArtInstallState(stateDir, digest, manifestDigest);
            boolean directory = Files.isDirectory(installDirectory, LinkOption.NOFOLLOW_LINKS);
            boolean removeFiles = true;
            // Old progress is kept only for a finished install (pending index -1) whose install
            // directory measures equal to stageTree; otherwise the directory is cleared.
            if (doneCount > 0 && indexPending == -1 && directory) {
                boolean treeMatches = false;
                try {
                    treeMatches = stageTree != null
                            && stageTree.equals(
                                    ContentVerifier.measureTimed(installDirectory, null));
                } catch (Exception ignored) {
                }
                if (treeMatches) {
                    state.stageTree = stageTree;
                    removeFiles = false;
                }
            }
            if (removeFiles && directory) {
                ArtBootstrap.clearDirectory(installDirectory, installDirectory.getParent());
            }
            state.migrated = true;
            // The new state is written before the old progress files are deleted, so those files
            // are removed only once their replacement is persisted.
            state.writeState();
            Files.deleteIfExists(progress);
            Files.deleteIfExists(pending);
            if (existingProgress || indexExisted) {
                ArtInstallState.log("[ArtState] migrate"
                        + " ranges=" + doneCount
                        + " accepted=" + (removeFiles ? 0 : doneCount)
                        + " rejected=" + (removeFiles ? doneCount : 0)
                        + " ms=" + (System.nanoTime() - startedAt) / 1_000_000L);
            }
        } else if (Files.exists(progress) || Files.exists(pending)) {
            ArtInstallState.log("[ArtState] external state ignored");
            Files.deleteIfExists(progress);
            Files.deleteIfExists(pending);
        }
        // A stageTree other than "-" is trusted only if the install directory measures equal to
        // it. Then nothing needs processing (firstPending -1); otherwise the directory is cleared
        // and stageTree set to "-".
        if (!"-".equals(state.stageTree)) {
            boolean stageUsable = Files.isDirectory(installDirectory, LinkOption.NOFOLLOW_LINKS);
            if (stageUsable && state.stageTree != null) {
                try {
                    stageUsable = state.stageTree.equals(
                            ContentVerifier.measureTimed(installDirectory, null));
                } catch (Exception ignored) {
                    stageUsable = false;
                }
            } else {
                stageUsable = false;
            }
            if (stageUsable) {
                firstPending = -1;
            } else {
                state.stageTree = "-";
                ArtBootstrap.clearDirectory(installDirectory, installDirectory.getParent());
                saveState(state);
            }
        }
        // Each recorded range is re-verified file by file. Any problem drops the whole range and
        // deletes its files, and a range that passes is marked reused.
        if (firstPending >= 0) {
            if (!Files.isDirectory(installDirectory, LinkOption.NOFOLLOW_LINKS)) {
                ArtBootstrap.clearDirectory(installDirectory, installDirectory.getParent());
            }
            ensureDirectory(installDirectory);
            MessageDigest rangeDigest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[128 * 1024];
            boolean changed = false;
            for (Integer id : new ArrayList<>(state.ranges.keySet())) {
                RangeRecord record = state.ranges.get(id);
                // An id outside the manifest, or a digest or length that differs from the manifest
                // entry, counts as a hash problem.
                String problem = id < entries.size()
                        && record.digestHex.equals(entries.get(id).digestHex)
                        && record.length == entries.get(id).length
                        ? null : "hash";
                // A range whose entry list cannot be read is treated like a hash mismatch.
                List<RangeEntry> recordEntries = problem == null ? state.readRange(id) : null;
                if (problem == null && recordEntries == null) {
                    problem = "hash";
                }
                HashMap entryFiles = new HashMap();
                if (problem == null) {
                    for (RangeEntry entry : recordEntries) {
                        // The name must stay inside installDirectory and must already be in normal
                        // form.
                        // Names with "..", "." or doubled separators are dropped.
                        Path file = installDirectory.resolve(entry.name).normalize();
                        if (!file.startsWith(installDirectory)
                                || !installDirectory.relativize(file).toString()
                                .replace(File.separatorChar, '/')
                                .equals(entry.name)) {
                            problem = "hash";
                            break;
                        }
                        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so a link
                        // where a file is expected counts as missing.
                        if (!Files.isRegularFile(file,
                                LinkOption.NOFOLLOW_LINKS)) {
                            problem = "missing";
                            break;
                        }
                        if (Files.size(file) != entry.size) {
                            problem = "size";
                            break;
                        }
                        rangeDigest.reset();
                        long startedAt = System.nanoTime();
                        try (InputStream input = Files.newInputStream(
                                file,
                                StandardOpenOption.READ,
                                LinkOption.NOFOLLOW_LINKS)) {
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                rangeDigest.update(buffer, 0, read);
                            }
                        }
                        Timings.addElapsed(Timings.hashNanos, startedAt);
                        ContentVerifier.bytesHashed.addAndGet(entry.size);
                        // MessageDigest.isEqual compares the whole digest, so any differing byte
                        // drops the range.
                        if (!MessageDigest.isEqual(rangeDigest.digest(), entry.digest)) {
                            problem = "hash";
                            break;
                        }
                        entryFiles.put(entry.name,
                                new CachedDigest(entry.size, entry.digest));
                    }
                }
                if (problem != null) {
                    ArtInstallState.log("[ArtState] range dropped id=" + id
                            + " reason=" + problem);
                    if (recordEntries != null) {
                        for (RangeEntry entry : recordEntries) {
                            Path file = installDirectory.resolve(entry.name).normalize();
                            // Files of a dropped range are deleted only inside installDirectory.
                            if (file.startsWith(installDirectory)) {
                                Files.deleteIfExists(file);
                            }
                        }
                    }
                    state.removeRange(id);
                    changed = true;
                } else {
                    // The digests of reused files go into the returned map without being
                    // recomputed later.
                    reusedEntries[id] = true;
                    reusedFiles.putAll(entryFiles);
                }
            }
            // The state is saved once, after all drops, instead of once per dropped range.
            if (changed) {
                saveState(state);
            }
            firstPending = -1;
            // firstPending becomes the highest index that is not reused. With 5 ranges of which 3
            // and 4 are reused it is 2; with all reused it is -1.
            for (int index = entries.size() - 1; index >= 0; index--) {
                if (!reusedEntries[index]) {
                    firstPending = index;
                    break;
                }
            }
        }
        ensureDirectory(installDirectory);
        // Bytes of the archive already in the cached part file. Workers read any range lying fully
        // inside it from there instead of downloading it.
        long downloaded = Files.exists(part) ? Files.size(part) : 0;
        if (downloaded > size) {
            throw new IOException("Unexpected cached game download size");
        }
        // Estimate peak disk use while ranges are processed from the highest index down.
        // netRetained carries the net bytes left behind by ranges already counted. requiredSpace
        // is the largest value of netRetained plus the current range's download plus its extracted
        // files.
        long requiredSpace = 0;
        long minimumQueued = 0;
        long netRetained = 0;
        StatFs requiredStat = new StatFs(root.toString());
        long requiredBlockSize = requiredStat.getBlockSizeLong();
        long remainingRequiredDownload = downloaded;
        for (int index = firstPending; index >= 0; index--) {
            if (!reusedEntries[index]) {
                RangeSpec range = entries.get(index);
                // Stored size plus per-file slack when the filesystem block is larger than 4096. A
                // 16384-byte block and 10 files add 10 × 12288 = 122880 bytes.
                long retainedBytes = range.storedBytes
                        + range.fileCount * Math.max(0, requiredBlockSize - 4096);
                // A range lying fully inside the part file needs no download.
                long needsDownload = remainingRequiredDownload >= range.offset + range.length
                        ? 0 : range.length;
                Path rangeZip = workDirectory.resolve(digest + "." + index + ".range");
                ArtBootstrap.deleteFile(rangeZip);
                long existingRangeZip = Files.exists(rangeZip)
                        ? Math.min(Files.size(rangeZip), range.length) : 0;
                // Bytes already in this range's .range file do not need new space. minimumQueued
                // keeps the largest remaining download of any single range.
                long maxDownloaded = Math.max(0, needsDownload - existingRangeZip);
                minimumQueued = Math.max(minimumQueued, maxDownloaded);
                // For example, the first range processed, with length 100, storedBytes 150, no
                // part file and no .range file, gives requiredSpace 250 and netRetained 150. The
                // next range's peak then starts from 150.
                requiredSpace = Math.max(requiredSpace,
                        netRetained + maxDownloaded + retainedBytes);
                // Part-file bytes at or above this range's offset are counted once as the loop
                // moves down and are subtracted from netRetained.
                long alreadyDownloaded = Math.max(0,
                        remainingRequiredDownload - range.offset);
                remainingRequiredDownload -= alreadyDownloaded;
                netRetained += retainedBytes - alreadyDownloaded - existingRangeZip;
            }
        }
        // The worker count comes from system property ro3.install.workers (default 3), clamped to
        // 1..6 and to the number of indexes up to firstPending. A property of 10 with firstPending
        // 1 gives 2 workers.
        int configuredWorkers;
        try {
            configuredWorkers = Integer.parseInt(
                    System.getProperty("ro3.install.workers", "3"));
        } catch (NumberFormatException ignored) {
            configuredWorkers = 3;
        }
        int maxWorkers = Math.max(1, Math.min(6, configuredWorkers));
        int selectedWorkers = Math.max(1,
                Math.min(maxWorkers, firstPending + 1));
        // Fails before any thread starts if the estimated peak plus the fixed margin exceeds the
        // free space.
        checkFreeSpace(root, Math.max(0, requiredSpace));
        FileInstallJob job = new FileInstallJob(url, workDirectory, installDirectory, part,
                digest, entries, size, contentBytes, firstPending, downloaded,
                selectedWorkers, reusedEntries, state);
        job.fileDigests.putAll(reusedFiles);
        // Limit the bytes of ranges in flight to the space free at startup.
        long startupFreeBytes = Math.max(0,
                new StatFs(root.toString()).getAvailableBytes() - 268435456L
                - Math.max(0, requiredSpace));
        long pendingRangeBytes = 0;
        for (int index = 0; index <= firstPending; index++) {
            if (!reusedEntries[index]) {
                pendingRangeBytes += entries.get(index).length;
            }
        }
        // The cap on in-flight range bytes is 1.5 × workers × the average pending length, limited
        // to minimumQueued plus the spare space but never below minimumQueued. For example, 3
        // workers and 10 indexes totalling 1000 MB give 450 MB.
        job.maxPendingBytes = Math.max(minimumQueued, Math.min(
                (long) (1.5 * selectedWorkers * pendingRangeBytes
                        / (firstPending + 1)),
                minimumQueued + startupFreeBytes));
        Timings.reportedPending = 0;
        // Counts the non-reused ranges that the part file does not fully cover.
        for (int index = firstPending; index >= 0; index--) {
            if (!reusedEntries[index]
                    && downloaded < entries.get(index).offset
                    + entries.get(index).length) {
                job.activeDownloads.incrementAndGet();
            }
        }
        // Workers are daemon threads, and any Throwable they throw is recorded through job.fail
        // instead of being lost.
        Thread[] threads = new Thread[selectedWorkers];
        activeInstalls.incrementAndGet();
        // Set before the threads start, so cancel can reach the job for the whole time workers may
        // run.
        currentJob = job;
        try {
            for (int index = 0; index < threads.length; index++) {
                threads[index] = new Thread(() -> {
                    try {
                        runWorker(job);
                    } catch (Throwable error) {
                        job.fail(error);
                    }
                }, "RO3-install-" + index);
                threads[index].setDaemon(true);
            }
            for (Thread thread : threads) {
                thread.start();
            }
            joinWorkers(job, threads);
        } finally {
            // Cleared first so that a later cancel cannot target this finished job.
            currentJob = null;
            // Stop and wait for all workers before returning or throwing.
            job.stop();
            // Every worker is interrupted and then waited for, whether install is returning or
            // throwing. activeInstalls drops in an inner finally even if stopWorker throws.
            for (Thread thread : threads) {
                if (thread != null) {
                    thread.interrupt();
                }
            }
            try {
                for (Thread thread : threads) {
                    if (thread != null && thread.isAlive()) {
                        stopWorker(thread, job);
                    }
                }
            } finally {
                activeInstalls.decrementAndGet();
            }
        }
        // A failure recorded by any worker, or by cancel, is rethrown with its original type.
        if (job.failure instanceof Exception) {
            throw (Exception) job.failure;
        }
        if (job.failure instanceof Error) {
            throw (Error) job.failure;
        }
        // Reports ranges left unfinished even though no failure was recorded.
        if (job.currentIndex >= 0) {
            throw new IOException("Game file install did not finish");
        }
        // Removes any .range file still present for every index once all ranges are done.
        for (int index = 0; index < entries.size(); index++) {
            Files.deleteIfExists(workDirectory.resolve(
                    digest + "." + index + ".range"));
        }
        return job.fileDigests;
    }

    /**
     * Records a cancellation failure on the running job, if there is one. install rethrows
     * job.failure after its workers end.
     */
    static void cancel() {
        FileInstallJob job = currentJob;
        if (job != null) {
            job.fail(new IOException("Game file install cancelled"));
        }
    }

    static boolean isRunning() {
        return activeInstalls.get() > 0;
    }

    /**
     * Polls each thread every 100 ms. Once the job is stopped, it interrupts every worker on each
     * poll and allows 30 s in total, then returns with threads possibly still alive. An interrupt
     * of the calling thread fails the job and restores the interrupt flag.
     */
    private static void joinWorkers(FileInstallJob job, Thread[] threads) {
        long graceDeadlineMs = 0;
        try {
            for (Thread thread : threads) {
                while (thread.isAlive()) {
                    thread.join(100L);
                    boolean stopped;
                    synchronized (job.lock) {
                        stopped = job.stopped;
                    }
                    if (stopped) {
                        long now = System.nanoTime() / 1_000_000L;
                        if (graceDeadlineMs == 0) {
                            graceDeadlineMs = now + 30_000L;
                        }
                        if (now > graceDeadlineMs) {
                            return;
                        }
                        for (Thread other : threads) other.interrupt();
                    }
                }
            }
        } catch (InterruptedException exception) {
            job.fail(new InterruptedIOException("Game file install interrupted"));
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits up to 30 s for the thread, joining and interrupting it every 100 ms. If it is still
     * alive after that, throws IllegalStateException with the job failure attached as suppressed.
     */
    private static void stopWorker(Thread thread, FileInstallJob job) {
        long deadlineMs = System.nanoTime() / 1_000_000L + 30_000L;
        while (thread.isAlive()) {
            long remaining = deadlineMs - (System.nanoTime() / 1_000_000L);
            if (remaining <= 0) {
                IllegalStateException stuck = new IllegalStateException(
                        "Install worker " + thread.getName() + " did not stop after the failure; "
                        + "restart the app before retrying");
                if (job.failure != null) stuck.addSuppressed(job.failure);
                throw stuck;
            }
            try {
                thread.join(Math.min(remaining, 100L));
                thread.interrupt();
            } catch (InterruptedException stillWaiting) {
                // An interrupt does not end the wait; the flag is restored.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The file is opened without following links. The channel is closed here only when positioning
     * fails; otherwise it is handed to the returned stream along with length.
     */
    private static InputStream openRange(
            Path file, long offset, long length) throws IOException {
        FileChannel channel = FileChannel.open(
                file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
        try {
            channel.position(offset);
        } catch (IOException exception) {
            channel.close();
            throw exception;
        }
        return new RangeInputStream(Channels.newInputStream(channel), length);
    }

    /**
     * Caps the result at 8 MiB (8388608 bytes), checked before each write. 8,388,000 bytes held
     * plus a read of 8192 would reach 8,396,192 and throw.
     */
    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (result.size() + read > 8 * 1024 * 1024) {
                throw new IOException("Game file index is too large");
            }
            result.write(buffer, 0, read);
        }
        return result.toByteArray();
    }

    /**
     * Creates the directories and then requires the path to equal its real path. This rejects any
     * symbolic link component and any relative or non-normalized path.
     */
    private static void ensureDirectory(Path value) throws IOException {
        Files.createDirectories(value);
        if (!value.equals(value.toRealPath())) {
            throw new IOException("Unexpected game file directory");
        }
    }

    /** Persists the install state and records the time spent. */
    static void saveState(ArtInstallState state) throws IOException {
        long startedAt = System.nanoTime();
        state.writeState();
        Timings.requests.incrementAndGet();
        Timings.addElapsed(Timings.saveStateNanos, startedAt);
    }

    /**
     * Sends one HTTP request for the rest of the range. With offset 1000, length 500 and 200 bytes
     * already downloaded, the header is bytes=1200-1499.
     */
    private static void fetchRange(
            FileInstallJob job, int index, RangeSpec spec, Path rangePart,
            MessageDigest digest, byte[] buffer, RangeCursor cursor) throws IOException {
        long fromByte = spec.offset + cursor.downloaded;
        long toByte = spec.offset + spec.length - 1;
        HttpURLConnection connection = null;
        try {
            try {
                // A failure to open the connection is wrapped in RethrownIoException, which
                // downloadRange retries.
                connection = (HttpURLConnection) job.url.openConnection();
            } catch (IOException exception) {
                throw new RethrownIoException(exception);
            }
            // Redirects are not followed, so a redirect reply fails the 206 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(DEFAULT_READ_TIMEOUT_MS);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
            // Identity encoding keeps the received bytes identical to the archive bytes that the
            // manifest digest covers.
            connection.setRequestProperty(
                    "Accept-Encoding", "identity");
            connection.setRequestProperty(
                    "Range", "bytes=" + fromByte + "-" + toByte);
            // Each request asks for its connection to be closed rather than reused.
            connection.setRequestProperty("Connection", "close");
            int status;
            String contentRange;
            String encoding;
            long length;
            try {
                status = connection.getResponseCode();
                contentRange = connection.getHeaderField("Content-Range");
                encoding = connection.getContentEncoding();
                length = connection.getContentLengthLong();
            } catch (SocketTimeoutException exception) {
                throw exception;
            } catch (IOException exception) {
                throw new RethrownIoException(exception);
            }
            // Only status 206 with exactly "bytes 1200-1499/<sizeBytes>" is accepted. Anything
            // else raises VerificationException, which downloadRange does not retry.
            if (status != HttpURLConnection.HTTP_PARTIAL
                    || !("bytes " + fromByte + "-" + toByte + "/" + job.sizeBytes)
                    .equals(contentRange)) {
                throw new VerificationException(
                        "The game CDN did not return the requested file range."
                        + " Retry the download.");
            }
            if (encoding != null
                    && !"identity".equalsIgnoreCase(encoding)) {
                throw new VerificationException("Unexpected game file encoding");
            }
            // A length of -1 means the server sent none and is allowed; any other value must equal
            // the bytes still missing.
            if (length != -1 && length != spec.length - cursor.downloaded) {
                throw new VerificationException("Unexpected game file length");
            }
            if (cursor.resuming) {
                ArtInstallState.log("[ArtNet] resumed range=" + index
                        + " offset=" + cursor.downloaded);
                cursor.resuming = false;
            }
            // The file is opened in append mode, so new bytes land after the cursor.downloaded
            // bytes already there. A failure to open it is local and is wrapped so it is not
            // retried.
            try (InputStream input = connection.getInputStream()) {
                OutputStream opened;
                try {
                    opened = Files.newOutputStream(rangePart,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND,
                            LinkOption.NOFOLLOW_LINKS);
                } catch (IOException exception) {
                    throw new WrappedIoException(exception);
                }
                try (OutputStream output = opened) {
                    long startedAt = System.nanoTime();
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        Timings.addElapsed(Timings.receiveNanos, startedAt);
                        job.checkNotStopped();
                        Timings.requests.incrementAndGet();
                        // A read larger than the bytes still expected fails before anything is
                        // hashed or written.
                        if (read > spec.length - cursor.downloaded) {
                            throw new VerificationException("Unexpected game file range length");
                        }
                        startedAt = System.nanoTime();
                        digest.update(buffer, 0, read);
                        Timings.addElapsed(Timings.hashNanos, startedAt);
                        startedAt = System.nanoTime();
                        try {
                            output.write(buffer, 0, read);
                        } catch (IOException exception) {
                            throw new WrappedIoException(exception);
                        }
                        cursor.downloaded += read;
                        Timings.addElapsed(Timings.writeNanos, startedAt);
                        // Time of last activity, checked by the stall timeout.
                        job.lastActivityMs = System.nanoTime() / 1_000_000L;
                        // Progress is reported in content bytes, capped at expectedBytes because
                        // the stored range can be larger.
                        job.reportProgress(index,
                                Math.min(spec.expectedBytes, cursor.downloaded));
                        startedAt = System.nanoTime();
                    }
                    // A body that ends early is an EOFException, which is retried. The bytes
                    // already appended stay, and the next request resumes after them.
                    if (cursor.downloaded != spec.length) {
                        throw new EOFException(
                                "Game download interrupted. Reopen to resume.");
                    }
                }
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Unzips one range into the install directory. Each file's SHA-256 is stored in
     * job.fileDigests, and the range's entry list in extractedByIndex. The file count and content
     * bytes must match the manifest exactly.
     */
    private static void extractEntries(
            FileInstallJob job,
            int index, InputStream rawInput, RangeSpec spec, MessageDigest digest,
            byte[] buffer) throws IOException {
        List<RangeEntry> entries = new ArrayList<>();
        int count = 0;
        long contentBytes = 0;
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(rawInput, 128 * 1024))) {
            long startedAt = System.nanoTime();
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                Timings.addElapsed(Timings.unzipNanos, startedAt);
                job.checkNotStopped();
                String name = entry.getName();
                Path candidate = job.installDirectory.resolve(name).normalize();
                // Entry names are rejected when empty, a directory, absolute, containing "\" or
                // ":", escaping the install directory, or not in normal form.
                if (name.isEmpty() || entry.isDirectory()
                        || name.startsWith("/") || name.contains("\\")
                        || name.contains(":") || !candidate.startsWith(job.installDirectory)
                        || !job.installDirectory.relativize(candidate).toString()
                        .replace(File.separatorChar, '/').equals(name)) {
                    throw new IOException("Invalid game file path");
                }
                count++;
                // A file count beyond the manifest's fails at the first extra entry.
                if (count > spec.fileCount) {
                    throw new IOException("Unexpected game file count");
                }
                startedAt = System.nanoTime();
                Path parent = candidate.getParent();
                // job.createdDirectories remembers directories already checked, so ensureDirectory
                // runs once per parent directory.
                if (!job.createdDirectories.contains(parent)) {
                    ensureDirectory(parent);
                    job.createdDirectories.add(parent);
                }
                // Any existing file is removed first, and the new one is opened without following
                // links.
                ArtBootstrap.deleteFile(candidate);
                digest.reset();
                long written = 0;
                try (OutputStream output = Files.newOutputStream(
                        candidate,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
                    Timings.addElapsed(Timings.openNanos, startedAt);
                    startedAt = System.nanoTime();
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        Timings.addElapsed(Timings.unzipNanos, startedAt);
                        // Content bytes are counted across all entries of the range. With
                        // expectedBytes 1000, 900 already written and a read of 200, the read
                        // exceeds the 100 left, so extraction fails before writing.
                        if (read > spec.expectedBytes - contentBytes) {
                            throw new IOException(
                                    "Game content exceeds expected size");
                        }
                        startedAt = System.nanoTime();
                        digest.update(buffer, 0, read);
                        Timings.addElapsed(Timings.extractHashNanos, startedAt);
                        job.checkNotStopped();
                        Timings.requests.incrementAndGet();
                        startedAt = System.nanoTime();
                        output.write(buffer, 0, read);
                        Timings.addElapsed(Timings.copyNanos, startedAt);
                        contentBytes += read;
                        written += read;
                        job.reportProgress(index, contentBytes);
                        job.checkNotStopped();
                        startedAt = System.nanoTime();
                    }
                    Timings.addElapsed(Timings.unzipNanos, startedAt);
                    startedAt = System.nanoTime();
                }
                Timings.addElapsed(Timings.copyNanos, startedAt);
                input.closeEntry();
                byte[] fileDigest = digest.digest();
                job.fileDigests.put(name,
                        new CachedDigest(written, fileDigest));
                entries.add(new RangeEntry(name, written, fileDigest));
                startedAt = System.nanoTime();
            }
        }
        // After the archive ends, both totals must match exactly; fewer files or bytes also fail.
        if (count != spec.fileCount || contentBytes != spec.expectedBytes) {
            throw new IOException("Incomplete game file range");
        }
        // The entry list is published before the final progress report, which sets progress to the
        // full expectedBytes.
        job.extractedByIndex.put(index, entries);
        job.reportProgress(index, spec.expectedBytes);
    }

    // Worker: takes ranges from the highest index down. A range is read from the cached
    // part file when it already holds it, else downloaded to its own .range file; then
    // it is extracted.
    private static void runWorker(FileInstallJob job)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024];
        while (true) {
            int index;
            synchronized (job.lock) {
                // Wait while the window check on currentIndex and nextIndex holds, or while
                // admitting the next non-reused range would push in-flight bytes past
                // maxPendingBytes. The pendingBytes > 0 guard always lets one range start, so a
                // range longer than maxPendingBytes cannot block every worker.
                while (!job.stopped && job.nextIndex >= 0
                        && (job.currentIndex - job.nextIndex >= job.workerCount + 2
                        || !job.reusedEntries[job.nextIndex]
                        && job.pendingBytes > 0
                        && job.pendingBytes + job.entries.get(job.nextIndex).length
                        > job.maxPendingBytes)) {
                    job.lock.wait();
                }
                if (job.stopped || job.nextIndex < 0) {
                    return;
                }
                // Indexes are handed out highest first, each to exactly one worker. Non-reused
                // ranges add their length to pendingBytes here.
                index = job.nextIndex--;
                if (!job.reusedEntries[index]) {
                    job.pendingBytes += job.entries.get(index).length;
                }
                // Keeps the highest pendingBytes seen in Timings.reportedPending.
                if (job.pendingBytes > Timings.reportedPending) {
                    Timings.reportedPending = job.pendingBytes;
                }
            }
            job.checkNotStopped();
            RangeSpec spec = job.entries.get(index);
            // Reused ranges are already verified on disk, so they only report full progress and
            // complete.
            if (job.reusedEntries[index]) {
                job.reportProgress(index, spec.expectedBytes);
                job.completeEntry(index);
                continue;
            }
            Path rangePart = job.workDirectory.resolve(
                    job.digestValue + "." + index + ".range");
            boolean valid = false;
            // When the part file covers this range, its slice is hashed. A match means the range
            // is extracted straight from the part file without any download.
            if (job.writtenBytes >= spec.length + spec.offset) {
                long startedAt = System.nanoTime();
                MessageDigest partDigest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = openRange(
                        job.partFile, spec.offset, spec.length)) {
                    byte[] partBuffer = new byte[128 * 1024];
                    int read;
                    while ((read = input.read(partBuffer)) != -1) {
                        partDigest.update(partBuffer, 0, read);
                    }
                }
                valid = spec.digestHex.equals(
                        toHex(partDigest.digest()));
                Timings.addElapsed(Timings.hashNanos, startedAt);
                if (!valid) {
                    ArtInstallState.log("[ArtState] range dropped id=" + index
                            + " reason=hash");
                }
            }
            if (!valid) {
                long existingSize = Files.exists(rangePart)
                        ? Files.size(rangePart) : 0;
                // A .range file longer than the range cannot be resumed, so it is deleted before
                // downloading.
                if (existingSize > spec.length) {
                    ArtInstallState.log("[ArtState] range dropped id=" + index
                            + " reason=size");
                    Files.delete(rangePart);
                }
                // A range whose digest does not match is downloaded again once;
                // a second mismatch fails the install.
                for (int attempt = 0; ; attempt++) {
                    try {
                        downloadRange(job, index, spec, rangePart,
                                digest, buffer);
                        break;
                    } catch (DownloadVerificationException exception) {
                        if (attempt > 0) {
                            throw new IOException(exception.getMessage());
                        }
                        ArtInstallState.log("[ArtState] range dropped id=" + index
                                + " reason=hash");
                    }
                }
            }
            // The range is on disk now and no longer counts as an active download.
            job.activeDownloads.decrementAndGet();
            // Extraction reads either the verified slice of the part file or the downloaded .range
            // file.
            try (InputStream stream = valid
                    ? openRange(
                            job.partFile,
                            spec.offset, spec.length)
                    : openRange(rangePart, 0, spec.length)) {
                extractEntries(job, index, stream, spec, digest, buffer);
            }
            // The .range file is deleted after a successful extraction and before the range is
            // marked complete.
            Files.deleteIfExists(rangePart);
            job.completeEntry(index);
        }
    }
}
