/*
 * Serves byte arrays from an in-memory map through MockWebServer, acting as its own dispatcher.
 * Each request is logged and then shaped by the refuse, truncateOnce, stallOnce and throttleBytes
 * settings the test has set. Pack builds a zip from named contents and splits it into ranges at
 * entry boundaries. It then writes the RO3-RANGE-1 index describing those ranges and registers the
 * archive and index under the paths the downloader requests.
 */
package com.calteren.ro3.artbootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import mockwebserver3.SocketEffect;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Test CDN: serves files by path over HTTP or HTTPS (a certificate for downloads.example that the
 * test JVM trusts), honours byte ranges and records each request as "path" or "path bytes=a-b".
 */
public final class TestCdn extends Dispatcher {
    /**
     * One certificate, with both host names, is shared by every server in the JVM.
     */
    static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("downloads.example").addSubjectAlternativeName("mirror.example").build();

    public final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded URL path, for example "/art/<digest>.zip".
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests ("path" or "path bytes=a-b") answered with this status instead. */
    public final Map<String, Integer> refuse = new ConcurrentHashMap<>();
    /** Requests answered once with the first half of their bytes, then served whole. */
    public final java.util.Set<String> truncateOnce = ConcurrentHashMap.newKeySet();
    /** Requests answered once at the given bytes per 100 ms, the socket stalling half-way, then served whole. */
    public final Map<String, Long> stallOnce = new ConcurrentHashMap<>();
    /**
     * Dispatcher threads append while tests read and clear, so the list is synchronized.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When above 0, bodies are sent at this many bytes per 100 ms. */
    public volatile long throttleBytes;
    private final boolean https;

    public TestCdn(boolean https) throws IOException {
        this.https = https;
        if (https) {
            // Each Robolectric sandbox loads this class anew, so the latest server's certificate is trusted.
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory());
        }
        server.setDispatcher(this);
        server.start();
    }

    public String url(String path) {
        return (https ? "https" : "http") + "://downloads.example:" + server.getPort() + path;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getUrl().encodedPath();
        String range = request.getHeaders().get("Range");
        // This string is the key used by refuse, truncateOnce and stallOnce and stored in
        // requests, so tests must build it the same way.
        String line = range == null ? path : path + " " + range;
        requests.add(line);
        byte[] body = files.get(path);
        Integer status = refuse.get(line);
        // A refusal applies even when the file exists. A missing file without a refusal gets 404.
        if (body == null || status != null) {
            return new MockResponse.Builder().code(status == null ? 404 : status).build();
        }
        MockResponse.Builder response = new MockResponse.Builder();
        // Throttling applies to whole and ranged bodies alike.
        if (throttleBytes > 0) {
            response.throttleBody(throttleBytes, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (range == null) {
            return response.body(new Buffer().write(body)).build();
        }
        // The split keeps an empty trailing part, so the open-ended "bytes=1000-" form parses too.
        String[] span = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(span[0]);
        // The end is clamped to the last byte. On a 600000-byte body, "bytes=1000-" serves
        // 1000-599999.
        int to = span[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(span[1]), body.length - 1);
        response.code(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        // Removing the entry makes the stall happen on the first matching request only.
        Long trickle = stallOnce.remove(line);
        if (trickle != null) {
            response.throttleBody(trickle, 100, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .onResponseBody(SocketEffect.Stall.INSTANCE);
        }
        if (truncateOnce.remove(line)) {
            // The Content-Range still promises the full span but only half is sent, chunked, so
            // the client receives a short body.
            return response.chunkedBody(new Buffer().write(body, from, (to - from + 1) / 2), 1024).build();
        }
        return response.body(new Buffer().write(body, from, to - from + 1)).build();
    }

    public void close() {
        server.close();
    }

    public static String sha256(byte[] data) throws Exception {
        // Produces the same hex form the downloader compares digests in.
        return RangeDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A zip of files, filesPerRange entries a range, ranges starting at entry boundaries, and its index. */
    public static final class Pack {
        public final byte[] zip;
        public final byte[] index;
        public final String digest;
        public final String root;
        public final List<long[]> ranges = new ArrayList<>();

        public Pack(TreeMap<String, byte[]> content, int filesPerRange) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            List<Long> starts = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                int n = 0;
                for (Map.Entry<String, byte[]> file : content.entrySet()) {
                    // A new range opens every filesPerRange entries, at the archive's current
                    // length, so each range begins at an entry's local header.
                    if (n++ % filesPerRange == 0) {
                        starts.add((long) bytes.size());
                        sizes.add(0L);
                        counts.add(0);
                    }
                    out.putNextEntry(new ZipEntry(file.getKey()));
                    out.write(file.getValue());
                    out.closeEntry();
                    int last = starts.size() - 1;
                    // Sizes count uncompressed entry bytes, not the bytes the range spans in the
                    // zip.
                    sizes.set(last, sizes.get(last) + file.getValue().length);
                    counts.set(last, counts.get(last) + 1);
                }
            }
            zip = bytes.toByteArray();
            digest = sha256(zip);
            StringBuilder text = new StringBuilder("RO3-RANGE-1 " + digest + " " + zip.length + " " + content.size());
            for (int i = 0; i < starts.size(); i++) {
                long start = starts.get(i);
                // The last range runs to the end of the archive, so it also holds the central
                // directory.
                long end = i + 1 < starts.size() ? starts.get(i + 1) : zip.length;
                byte[] range = java.util.Arrays.copyOfRange(zip, (int) start, (int) end);
                ranges.add(new long[] {start, end - start});
                // Each line is start, length, entry count, the content size twice, and the SHA-256
                // of exactly those archive bytes.
                text.append('\n').append(start).append(' ').append(end - start).append(' ').append(counts.get(i))
                        .append(' ').append(sizes.get(i)).append(' ').append(sizes.get(i)).append(' ').append(sha256(range));
            }
            index = text.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
            // The index digest also names the index file in serve(), and it is passed to install
            // as the expected index digest.
            root = sha256(index);
        }

        /** Files VFS/d<i>/f<i>.bytes of size + i random bytes, and one critical main.lua. */
        public static TreeMap<String, byte[]> content(int files, int size) {
            TreeMap<String, byte[]> content = new TreeMap<>();
            for (int i = 0; i < files; i++) {
                byte[] data = new byte[size + i];
                // Seeding by i makes every run produce the same bytes, and so the same digests.
                new java.util.Random(i).nextBytes(data);
                content.put("VFS/d" + i + "/f" + i + ".bytes", data);
            }
            // "main.lua" sorts after every "VFS/..." key because uppercase letters sort first, so
            // it lands in the last range.
            content.put("main.lua", "print(1)".getBytes(StandardCharsets.UTF_8));
            return content;
        }

        /** Puts the index and archive where ArtBootstrap looks for them under base. */
        public void serve(TestCdn cdn, String base) {
            cdn.files.put(base + root + ".ranges", index);
            cdn.files.put(base + digest + ".zip", zip);
        }

        /** The digest ContentVerifier measures for the extracted tree. */
        public static String measure(TreeMap<String, byte[]> content, Path dir) throws IOException {
            for (Map.Entry<String, byte[]> file : content.entrySet()) {
                Path target = dir.resolve(file.getKey());
                Files.createDirectories(target.getParent());
                Files.write(target, file.getValue());
            }
            return ContentVerifier.measure(dir);
        }
    }
}
