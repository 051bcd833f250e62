package com.calteren.ro3.artbootstrap;

import app.integrity.DigestResult;
import app.integrity.EntryKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the last full run proved: the pinned game path, the marker, the critical digest with its
 * entry count and total size, and the stat listing of every file.
 */
public final class ListingProof {
    private static final String HEADER = "RO3-PROOF-1";

    public final String rootPath;
    public final String marker;
    public final String criticalDigest;
    public final long criticalCount;
    public final long criticalSize;
    final List<EntryKey> listing;

    public ListingProof(String rootPath, String marker, DigestResult critical, List<EntryKey> listing) {
        this(rootPath, marker, critical.hex, critical.entryCount, critical.totalSize, listing);
    }

    private ListingProof(String rootPath, String marker, String criticalDigest, long criticalCount,
            long criticalSize, List<EntryKey> listing) {
        this.rootPath = rootPath;
        this.marker = marker;
        this.criticalDigest = criticalDigest;
        this.criticalCount = criticalCount;
        this.criticalSize = criticalSize;
        this.listing = listing;
    }

    /** Compares the stored listing with a fresh scan; reasons are QuickCheck's tokens. */
    public VerifyResult verify(GameFileScanner scanner) {
        ArrayList<EntryKey> live;
        try {
            live = scanner.scan();
        } catch (IOException exception) {
            return VerifyResult.failure("io-error", String.valueOf(exception.getMessage()));
        }
        if (!scanner.isStatsComplete()) {
            return VerifyResult.failure("stat-unsupported", "a file's stat could not be read");
        }
        if (live.size() != listing.size()) {
            return VerifyResult.failure("count", listing.size() + " -> " + live.size());
        }
        List<EntryKey> stored = new ArrayList<EntryKey>(listing);
        stored.sort(new KeyComparator());
        live.sort(new KeyComparator());
        for (int index = 0; index < live.size(); index++) {
            EntryKey was = stored.get(index);
            EntryKey now = live.get(index);
            String reason = !was.name.equals(now.name) ? "path"
                    : was.size != now.size ? "size"
                    : was.mtime != now.mtime ? "mtime"
                    : was.ctimeSeconds != now.ctimeSeconds || was.ctimeNanos != now.ctimeNanos ? "ctime"
                    : was.inode != now.inode ? "ino" : null;
            if (reason != null) {
                return VerifyResult.failure(reason, now.name);
            }
        }
        return new VerifyResult(true, null, "listing unchanged", live);
    }

    /** Returns null when the file is absent; throws when it is there but does not read. */
    static ListingProof read(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        if (lines.length < 4 || !HEADER.equals(lines[0])) {
            throw new IOException("Unexpected proof format");
        }
        String[] critical = lines[3].split(" ");
        if (critical.length != 3) {
            throw new IOException("Unexpected proof format");
        }
        List<EntryKey> listing = new ArrayList<EntryKey>();
        for (int index = 4; index < lines.length; index++) {
            // size mtime ctimeSeconds ctimeNanos inode name; the name comes last and may hold spaces.
            String[] fields = lines[index].split(" ", 6);
            if (fields.length != 6) {
                throw new IOException("Unexpected proof entry");
            }
            listing.add(new EntryKey(fields[5], Long.parseLong(fields[0]), Long.parseLong(fields[1]),
                    Long.parseLong(fields[2]), Long.parseLong(fields[3]), Long.parseLong(fields[4])));
        }
        return new ListingProof(lines[1], lines[2], critical[0], Long.parseLong(critical[1]),
                Long.parseLong(critical[2]), listing);
    }

    /** Written as a sibling .tmp file moved over the target, as VerifyState does. */
    void write(File file) throws IOException {
        StringBuilder text = new StringBuilder(HEADER).append('\n')
                .append(rootPath).append('\n').append(marker).append('\n')
                .append(criticalDigest).append(' ').append(criticalCount).append(' ')
                .append(criticalSize).append('\n');
        for (EntryKey key : listing) {
            text.append(key.size).append(' ').append(key.mtime).append(' ').append(key.ctimeSeconds)
                    .append(' ').append(key.ctimeNanos).append(' ').append(key.inode).append(' ')
                    .append(key.name).append('\n');
        }
        ArtInstallState.write(file, text.toString());
    }

    /** Deletes the file; callers look whether it is still there. */
    static void deleteFile(File file) {
        file.delete();
    }
}
