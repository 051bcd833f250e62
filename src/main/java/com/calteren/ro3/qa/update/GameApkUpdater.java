/*
 * Downloads a game APK over HTTPS, checks its SHA-256 and reports progress to a listener as string
 * states. start allows one run at a time, guarded by LOCK and the volatile running flag, and runs
 * runUpdate on a daemon thread. cancel sets a flag that the progress callback and the hashing loop
 * turn into a Cancelled exception. runUpdate validates the hash and URL, reuses a cached file
 * named after the hash when it still matches, probes the size, checks free space, fetches through
 * ArtPackDownloader, moves the result into place and hashes it again. Every path ends with one
 * terminal state: READY, FAILED, NO_SPACE or SHA_MISMATCH.
 */
package com.calteren.ro3.qa.update;

import android.app.Application;
import android.content.Context;
import android.os.StatFs;

import com.calteren.ro3.artbootstrap.ArtPackDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

/** HTTPS-only game APK updater. */
public final class GameApkUpdater {

    /**
     * Upper bound of 400 MiB on the probed size; a larger or non-positive size fails before any
     * download.
     */
    private static final long MAX_APK_BYTES = 400L * 1024L * 1024L;
    private static final Object LOCK = new Object();
    private static volatile boolean running;
    /**
     * Read by the worker without the lock, hence volatile; start resets it so that an earlier
     * cancel does not carry over.
     */
    private static volatile boolean cancelled;

    private GameApkUpdater() {}

    public static void start(
        final String urlText,
        final String sha256Hex,
        final long minFreeBytes,
        final GameApkUpdaterListener listener
    ) {
        synchronized (LOCK) {
            // A second start while one is running is dropped silently, and its listener gets no
            // callbacks.
            if (running) return;
            running = true;
            cancelled = false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    runUpdate(urlText, sha256Hex, minFreeBytes, listener);
                } finally {
                    // Cleared in finally, so a throw out of runUpdate still lets the next start
                    // run.
                    synchronized (LOCK) { running = false; }
                }
            }
        }, "GameApkUpdater");
        thread.setDaemon(true);
        thread.start();
    }

    public static void cancel() {
        synchronized (LOCK) {
            // Only a running update can be cancelled; a cancel with nothing running does nothing.
            if (running) cancelled = true;
        }
    }

    /**
     * Listener failures are swallowed so they cannot abort the update; a null detail becomes an
     * empty string.
     */
    private static void emit(GameApkUpdaterListener listener, String state, String detail) {
        try { listener.onState(state, detail != null ? detail : ""); }
        catch (Throwable ignored) {}
    }

    private static void runUpdate(
        String urlText,
        String sha256Hex,
        long minFreeBytes,
        GameApkUpdaterListener listener
    ) {
        try {
            emit(listener, "CHECKING", "");
            // Only exactly 64 lowercase hex characters pass, because the value names the file and
            // is compared with the lowercase digest output.
            if (sha256Hex == null || !sha256Hex.matches("[0-9a-f]{64}")) {
                emit(listener, "FAILED", "invalid sha256");
                return;
            }

            URL url = new URL(urlText);
            if (!allowed(url)) {
                emit(listener, "FAILED", "url not allowed");
                return;
            }

            Context context = appContext();
            File filesRoot = context.getExternalFilesDir(null);
            if (filesRoot == null) {
                emit(listener, "FAILED", "no external files dir");
                return;
            }
            // updateDir is a real path with symlinks resolved, so the APK path built from it has
            // no symlinked directories in it.
            Path root = filesRoot.toPath().toRealPath().resolve("ApkUpdate");
            Files.createDirectories(root);
            Path updateDir = root.toRealPath();
            Path apk = updateDir.resolve(sha256Hex + ".apk");

            // A cached file is reused only if its hash still matches; otherwise it is deleted and
            // downloaded again. NOFOLLOW_LINKS makes a symlink at this path count as absent.
            if (Files.isRegularFile(apk, LinkOption.NOFOLLOW_LINKS)) {
                emit(listener, "VERIFYING", "");
                if (sha256Hex.equals(sha256(apk))) {
                    emit(listener, "READY", apk.toString());
                    return;
                }
                Files.deleteIfExists(apk);
            }

            // For example, 0, -1 (length unknown) or 500 MiB all fail here.
            long expectedSize = probeSize(url);
            if (expectedSize <= 0 || expectedSize > MAX_APK_BYTES) {
                emit(listener, "FAILED", "bad apk size " + expectedSize);
                return;
            }

            StatFs stats = new StatFs(updateDir.toString());
            // minFreeBytes is checked against the filesystem holding the update folder; the detail
            // reports the available bytes.
            if (stats.getAvailableBytes() < minFreeBytes) {
                emit(listener, "NO_SPACE", Long.toString(stats.getAvailableBytes()));
                return;
            }

            ArtPackDownloader.Progress progress = new ArtPackDownloader.Progress() {
                @Override public void update(String phase, long done, long total) {
                    // A cancel surfaces as Cancelled thrown from inside the fetch callback;
                    // progress is forwarded only for the one named phase.
                    if (cancelled) throw new Cancelled();
                    if ("Downloading game files".equals(phase)) {
                        try { listener.onProgress(done, total); } catch (Throwable ignored) {}
                    }
                }
            };
            emit(listener, "DOWNLOADING", "");
            Path downloaded;
            try {
                downloaded = ArtPackDownloader.fetch(
                    url, updateDir, sha256Hex, expectedSize, false, progress);
            } catch (IOException e) {
                // valueOf turns a null message into the text null, so contains cannot throw.
                String message = String.valueOf(e.getMessage());
                // A verification failure is told apart from other I/O errors only by this message
                // text; leftover files for this hash are removed first.
                if (message.contains("failed verification")) {
                    cleanup(updateDir, sha256Hex);
                    emit(listener, "SHA_MISMATCH", message);
                } else {
                    emit(listener, "FAILED", message);
                }
                return;
            }

            // With ATOMIC_MOVE a partial file never appears under the final name; the move throws
            // instead of copying if it cannot be atomic.
            Files.move(downloaded, apk, StandardCopyOption.ATOMIC_MOVE);
            emit(listener, "VERIFYING", "");
            // The moved file is hashed again, so READY is sent only for matching contents.
            if (!sha256Hex.equals(sha256(apk))) {
                cleanup(updateDir, sha256Hex);
                emit(listener, "SHA_MISMATCH", "final file");
                return;
            }
            emit(listener, "READY", apk.toString());
        } catch (Cancelled ignored) {
            emit(listener, "FAILED", "cancelled");
        } catch (Throwable t) {
            emit(listener, "FAILED", String.valueOf(t.getMessage()));
        }
    }

    private static boolean allowed(URL url) {
        if (!"https".equals(url.getProtocol())) return false;
        // URLs with user info or a fragment are rejected; the lowercased host must equal one of
        // the listed domains or end with a dot and that domain.
        if (url.getUserInfo() != null || url.getRef() != null) return false;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return host.equals("downloads.example") || host.endsWith(".downloads.example")
            || host.equals("mirror.example") || host.endsWith(".mirror.example");
    }

    private static long probeSize(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx answer fails the probe instead of leading to
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "RO3-ArtBootstrap/1");
            // A one-byte range request lets the size come from Content-Range: for bytes
            // 0-0/1048576 the text after the last slash gives 1048576. A server that ignores Range
            // answers 200, and Content-Length is used, or -1 if it is absent.
            connection.setRequestProperty("Range", "bytes=0-0");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField("Content-Range");
                int slash = range != null ? range.lastIndexOf('/') : -1;
                if (slash < 0) throw new IOException("no Content-Range");
                // A non-numeric total such as * throws NumberFormatException, which runUpdate
                // reports as FAILED.
                return Long.parseLong(range.substring(slash + 1).trim());
            }
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("size probe HTTP " + status);
            return connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(
            file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checking once per buffer lets a cancel stop the hashing of a large file partway
                // through.
                if (cancelled) throw new Cancelled();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        // Masking with 0xff keeps negative bytes to two hex digits; for example -1 becomes ff.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private static void cleanup(Path root, String baseName) {
        // Removes each file this hash may have left behind, ignoring any that cannot be deleted.
        for (String suffix : new String[] {".part", ".zip", ".apk"}) {
            try { Files.deleteIfExists(root.resolve(baseName + suffix)); }
            catch (IOException ignored) {}
        }
    }

    /**
     * Tries the player class's static currentActivity field first, then
     * ActivityThread.currentApplication through reflection, and throws when neither yields a
     * context.
     */
    private static Context appContext() throws Exception {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Object activity = playerClass.getField("currentActivity").get(null);
            if (activity instanceof Context) return ((Context) activity).getApplicationContext();
        } catch (Throwable ignored) {}
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Application application = (Application) activityThread
            .getMethod("currentApplication").invoke(null);
        if (application == null) throw new IllegalStateException("no application context");
        return application;
    }

    /**
     * Unchecked, so it can be thrown from the progress callback, whose signature declares no
     * checked exceptions.
     */
    private static final class Cancelled extends RuntimeException {
        Cancelled() { super("cancelled"); }
    }
}
