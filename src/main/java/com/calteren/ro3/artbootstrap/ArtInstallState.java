package com.calteren.ro3.artbootstrap;

import app.integrity.PrintLineConsumer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What makes an install resumable: the archive and index it belongs to, the known full tree ("-"
 * when none), and each finished range with the files it extracted. The state lives in
 * art-install-state.v1 in stateDir, each range's file list beside it in art-install-range.<id>.
 */
final class ArtInstallState {
    static final String FILE_NAME = "art-install-state.v1";
    private static final String RANGE_PREFIX = "art-install-range.";
    static PrintLineConsumer logSink = new PrintLineConsumer(System.out);

    final File stateDir;
    final String digest;
    final String indexDigest;
    String stageTree = "-";
    boolean migrated;
    final Map<Integer, RangeRecord> ranges = new TreeMap<Integer, RangeRecord>();

    ArtInstallState(File stateDir, String digest, String indexDigest) {
        this.stateDir = stateDir;
        this.digest = digest;
        this.indexDigest = indexDigest;
    }

    static void log(String line) {
        logSink.accept(line);
    }

    /** Null when the state is absent, unreadable, or for another archive or index. */
    static ArtInstallState load(File stateDir, String digest, String indexDigest) {
        try {
            String[] lines = new String(Files.readAllBytes(new File(stateDir, FILE_NAME).toPath()),
                    StandardCharsets.US_ASCII).split("\n");
            if (lines.length < 4 || !("digest=" + digest).equals(lines[0])
                    || !("index=" + indexDigest).equals(lines[1])
                    || !lines[2].startsWith("stageTree=") || !lines[3].startsWith("migrated=")) {
                return null;
            }
            ArtInstallState state = new ArtInstallState(stateDir, digest, indexDigest);
            state.stageTree = lines[2].substring("stageTree=".length());
            state.migrated = lines[3].equals("migrated=1");
            for (int index = 4; index < lines.length; index++) {
                // range=<id> <digestHex> <length>
                String[] fields = lines[index].substring("range=".length()).split(" ");
                state.ranges.put(Integer.valueOf(fields[0]),
                        new RangeRecord(fields[1], Long.parseLong(fields[2])));
            }
            return state;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    static void deleteState(File stateDir) throws IOException {
        Files.deleteIfExists(new File(stateDir, FILE_NAME).toPath());
        File[] files = stateDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith(RANGE_PREFIX)) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    void writeState() throws IOException {
        StringBuilder text = new StringBuilder()
                .append("digest=").append(digest).append('\n')
                .append("index=").append(indexDigest).append('\n')
                .append("stageTree=").append(stageTree).append('\n')
                .append("migrated=").append(migrated ? '1' : '0').append('\n');
        for (Map.Entry<Integer, RangeRecord> range : ranges.entrySet()) {
            text.append("range=").append(range.getKey()).append(' ')
                    .append(range.getValue().digestHex).append(' ')
                    .append(range.getValue().length).append('\n');
        }
        write(new File(stateDir, FILE_NAME), text.toString());
    }

    /** The files the range extracted, or null when its list does not read. */
    List<RangeEntry> readRange(int id) {
        try {
            List<RangeEntry> entries = new ArrayList<RangeEntry>();
            for (String line : Files.readAllLines(rangeFile(id).toPath(), StandardCharsets.UTF_8)) {
                // <sha256 hex> <size> <name>; the name comes last and may hold spaces.
                String[] fields = line.split(" ", 3);
                entries.add(new RangeEntry(fields[2], Long.parseLong(fields[1]), fromHex(fields[0])));
            }
            return entries;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    void removeRange(int id) throws IOException {
        ranges.remove(id);
        Files.deleteIfExists(rangeFile(id).toPath());
    }

    /** Records a finished range; the next writeState stores it. */
    void writeRange(int id, String digestHex, long length, List entries) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Object item : entries) {
            RangeEntry entry = (RangeEntry) item;
            text.append(RangeDownloader.toHex(entry.digest)).append(' ').append(entry.size)
                    .append(' ').append(entry.name).append('\n');
        }
        write(rangeFile(id), text.toString());
        ranges.put(id, new RangeRecord(digestHex, length));
    }

    private File rangeFile(int id) {
        return new File(stateDir, RANGE_PREFIX + id);
    }

    private static byte[] fromHex(String hex) {
        byte[] value = new byte[32];
        for (int index = 0; index < 32; index++) {
            value[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
        }
        return value;
    }

    /** A sibling .tmp file moved over the target, so a failed write leaves the old one intact. */
    static void write(File file, String text) throws IOException {
        file = file.getAbsoluteFile();
        Files.createDirectories(file.getParentFile().toPath());
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException failed) {
            // Removes a partial temp file so it is not left beside the target.
            tmp.delete();
            throw failed;
        }
    }
}
