/*
 * A visitor for Files.walkFileTree: visitFile hands every file to walkEntry, which branches on the
 * mode set by the constructor. The untyped state and sink fields hold mode-specific objects that
 * walkEntry casts back: the entry list and digest cache when collecting, and the scanner and key
 * list when verifying. Both modes abort the walk with an IOException on anything that is not a
 * regular file.
 */
package com.calteren.ro3.artbootstrap;

import app.integrity.EntryKey;
import app.integrity.FileStats;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

// Walks the game content tree. Mode 0 lists every file and reuses a cached digest while the
// file keeps its size; mode 1 records a stat key (size, mtime, inode info) for every file.
final class ContentWalker extends SimpleFileVisitor<Path> {
  private static final int COLLECT = 0;
  private static final int VERIFY = 1;

  public final int mode;
  final Path root;
  /**
   * The real types of state and sink depend on which constructor ran, so the casts in walkEntry
   * must stay matched to the constructors.
   */
  final Object state;
  final Object sink;

  /**
   * Collect-mode constructor; a null cache is accepted, and then no digest is reused.
   */
  public ContentWalker(Path root, ConcurrentHashMap<String, CachedDigest> cache,
      ArrayList<FileEntry> entries) {
    this.mode = COLLECT;
    this.root = root;
    this.state = entries;
    this.sink = cache;
  }

  /**
   * Verify mode: appends one EntryKey per file to keys and may clear the scanner's statsComplete
   * flag.
   */
  public ContentWalker(GameFileScanner scanner, Path root, ArrayList<EntryKey> keys) {
    this.mode = VERIFY;
    this.root = root;
    this.state = scanner;
    this.sink = keys;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    return walkEntry(file, attrs);
  }

  public final FileVisitResult walkEntry(Path file, BasicFileAttributes attrs) throws IOException {
    switch (mode) {
      case COLLECT: {
        // An IOException thrown here propagates out of Files.walkFileTree, so one symlink or
        // special file fails the whole listing.
        if (!attrs.isRegularFile() || attrs.isSymbolicLink()) {
          throw new IOException("Unexpected non-regular content");
        }
        // The path becomes relative with forward slashes, so "maps\a.dat" under the root on
        // Windows becomes "maps/a.dat".
        String path =
            root.relativize(file).toString().replace(File.separatorChar, '/');
        // A backslash can survive only where '/' is the separator and a name holds '\'; " a.dat"
        // fails the trim test, and the empty path of the root itself is also rejected.
        if (path.isEmpty()
            || path.indexOf('\\') >= 0
            || path.indexOf(':') >= 0
            || !path.trim().equals(path)) {
          throw new IOException("Invalid content path");
        }
        FileEntry entry = new FileEntry(path, attrs.size());
        CachedDigest cached = null;
        Map<String, CachedDigest> map = (Map<String, CachedDigest>) sink;
        if (map != null) cached = map.get(path);
        // The cached digest is reused only on a size match; otherwise entry.digest stays null.
        if (cached != null && cached.size == attrs.size()) {
          entry.digest = cached.digest;
        }
        ((ArrayList<FileEntry>) state).add(entry);
        return FileVisitResult.CONTINUE;
      }
      default: {
        GameFileScanner scanner = (GameFileScanner) state;
        if (!attrs.isRegularFile() || attrs.isSymbolicLink()) {
          throw new IOException("Unexpected non-regular content");
        }
        String path = root.relativize(file).toString().replace(File.separatorChar, '/');
        long[] inode;
        try {
          // A null fileStats throws here and is handled like a failed inode read.
          Objects.requireNonNull(scanner.fileStats);
          inode = FileStats.readInodeInfo(file);
        } catch (RuntimeException error) {
          inode = null;
        }
        // Zero placeholders keep every key the same shape, and the cleared flag lets the scanner
        // report that some keys lack inode data.
        if (inode == null) {
          scanner.statsComplete = false;
          inode = new long[] {0L, 0L, 0L};
        }
        ((List<EntryKey>) sink).add(new EntryKey(path, attrs.size(),
            attrs.lastModifiedTime().toMillis(), inode[0], inode[1], inode[2]));
        return FileVisitResult.CONTINUE;
      }
    }
  }
}
