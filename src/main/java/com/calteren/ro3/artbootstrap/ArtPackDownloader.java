/*
 * Downloads a content-addressed zip into a cache directory and accepts it only when its SHA-256
 * matches the expected digest. fetch checks the identity and the address, reuses a matching
 * finished file, and otherwise calls transfer in a loop; each call makes one HTTP request that
 * starts at the current length of the .part file and appends to it. Errors other than Rejected are
 * retried up to twice with a growing pause, while Rejected ends the download at once. Once the
 * part reaches the expected size, digest hashes it and it is atomically renamed to digest.zip.
 */
package com.calteren.ro3.artbootstrap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ArtPackDownloader {
    /**
     * Called on the thread running fetch at each phase change and after each buffer read; total is
     * the expected pack size in every call made here.
     */
    public interface Progress {
        void update(String phase, long done, long total);
    }
    private ArtPackDownloader(){}
    public static Path fetch(URL url, Path cacheDir, String digest, long size, boolean allowEmulatorLoopback,
            Progress progress) throws IOException {
        // digest must be exactly 64 lowercase hex characters, the form that digest() returns, so
        // uppercase hex is rejected; a size of zero or less is rejected too.
        if (digest == null || !digest.matches("[0-9a-f]{64}") || size <= 0) throw new IOException("Invalid art pack identity");
        boolean loopback = allowEmulatorLoopback && "http".equals(url.getProtocol()) && "127.0.0.1".equals(url.getHost());
        // Any other scheme that is not https, embedded user info, or a #fragment makes the address
        // invalid.
        if ((!"https".equals(url.getProtocol()) && !loopback) || url.getUserInfo() != null || url.getRef() != null) throw new IOException("Invalid art download address");
        Files.createDirectories(cacheDir);
        // toRealPath resolves symlinks, so this throws when the directory path is not already
        // canonical; it has to run after createDirectories because toRealPath needs the directory
        // to exist.
        if (!cacheDir.toAbsolutePath().normalize().equals(cacheDir.toRealPath())) throw new IOException("Unexpected download directory");
        // Both names come from the digest, so two different packs never share a cache file or a
        // part file.
        Path finalFile = cacheDir.resolve(digest + ".zip");
        Path part = cacheDir.resolve(digest + ".part");
        // With NOFOLLOW_LINKS a symlink is judged as itself rather than its target, so a link or a
        // directory under either name is refused.
        requireRegularOrAbsent(finalFile);
        requireRegularOrAbsent(part);
        if (Files.exists(finalFile)) {
            // A cached zip is reused only when both its size and its hash match; any other cached
            // zip is deleted and downloaded again.
            if (Files.size(finalFile) == size && digest(finalFile, size, progress).equals(digest)) return finalFile;
            Files.delete(finalFile);
        }
        // A part longer than the pack cannot be a prefix of it, so it is dropped and the download
        // restarts from byte zero.
        if (Files.exists(part) && Files.size(part) > size) Files.delete(part);
        int retries = 0;
        while (true) {
            // Each attempt resumes from whatever earlier attempts wrote, so saved bytes survive
            // retries.
            long offset = Files.exists(part) ? Files.size(part) : 0;
            // A part that is already full size skips the network and goes straight to
            // verification.
            if (offset == size) break;
            try {
                transfer(url, part, offset, size, progress);
                break;
            } catch (Rejected exception) {
                throw exception;
            } catch (IOException exception) {
                // retries is compared before it is incremented, which allows three attempts in
                // all, with pauses of 500 ms and then 1000 ms; the third failure wraps its cause.
                if (retries++ >= 2) throw new IOException(
                        "Download interrupted. Check your connection and retry; saved progress will resume.", exception);
                progress.update("Reconnecting", Files.exists(part) ? Files.size(part) : 0, size);
                try {
                    Thread.sleep(500L * retries);
                } catch (InterruptedException interrupted) {
                    // Sets the interrupt flag again so callers still see the interruption after it
                    // becomes an IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Download paused", interrupted);
                }
            }
        }
        if (!Files.exists(part) || Files.size(part) != size) throw new IOException("Incomplete art download");
        // A full-size part with the wrong hash is deleted, because resuming from it would only
        // hand back the same bad bytes.
        if (!digest.equals(digest(part, size, progress))) {
            Files.delete(part);
            throw new IOException("Downloaded art failed verification. Retry to download a clean copy.");
        }
        // ATOMIC_MOVE means readers see either no zip or the whole verified one; the move throws
        // rather than falling back to a copy when the filesystem cannot rename atomically.
        Files.move(part, finalFile, StandardCopyOption.ATOMIC_MOVE);
        return finalFile;
    }

    /**
     * Marks server responses that a retry would not fix, so fetch rethrows them without retrying.
     */
    private static final class Rejected extends IOException {
        Rejected(String message) {
            super(message);
        }
    }

    /**
     * Makes one HTTP attempt: it requests the bytes from offset onward, checks that the response
     * carries exactly those bytes, and writes the body to part. Redirects are not followed, so a
     * 3xx response fails the status check as Rejected.
     */
    private static void transfer(URL url, Path part, long offset, long size, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // Asks for an unencoded body so that lengths and Content-Range count the file's own bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "RO3-ArtBootstrap/1");
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL)
                throw new Rejected("Art server returned HTTP " + status + ". Retry when the download is available.");
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding))
                throw new Rejected("Unexpected art transfer encoding");
            // A 206 must echo the exact range; for example, offset 400 of a 1000-byte pack
            // requires the header value bytes 400-999/1000.
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                String expectedRange = "bytes " + offset + "-" + (size - 1) + "/" + size;
                if (!expectedRange.equals(connection.getHeaderField("Content-Range")))
                    throw new Rejected("Invalid art download range");
            } else {
                // A 200 carries the whole file even when a Range was sent, so writing starts again
                // from zero and truncates the part.
                offset = 0;
            }
            long advertised = connection.getContentLengthLong();
            // A value of -1 means the length is unknown and is accepted; the read loop below still
            // caps the total.
            if (advertised != -1 && advertised != size - offset)
                throw new Rejected("Art download size does not match this APK");
            progress.update("Downloading game files", offset, size);
            // Offset 0 truncates any old part, and a nonzero offset appends after the bytes
            // already saved; NOFOLLOW_LINKS refuses a symlink at part.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                         offset == 0 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND,
                         LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[256 * 1024];
                long done = offset;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before the write, so the part never grows past size.
                    if (read > size - done) throw new Rejected("Art download is larger than expected");
                    out.write(buffer, 0, read);
                    done += read;
                    progress.update("Downloading game files", done, size);
                }
                // EOFException is a plain IOException rather than Rejected, so fetch retries and
                // resumes from the new part length.
                if (done != size) throw new EOFException("Art download interrupted");
            }
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Hashes the whole file and returns lowercase hex; size is used only for progress, which
     * Math.min keeps at or below size.
     */
    static String digest(Path file, long size, Progress progress) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            progress.update("Checking download", 0, size);
            try (InputStream in = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[256 * 1024];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sha.update(buffer, 0, read);
                    done += read;
                    progress.update("Checking download", Math.min(done, size), size);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            // value & 0xFF turns the signed byte into 0 to 255 so it formats as two hex digits;
            // for example, -1 becomes ff.
            for (byte value : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }
    /**
     * Passes when the path is absent or is a plain file; anything else throws, including a symlink
     * that points to a regular file.
     */
    static void requireRegularOrAbsent(Path file) throws IOException {
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Unexpected art cache entry");
    }
}
