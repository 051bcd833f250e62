package com.calteren.ro3.artbootstrap;

import app.integrity.EntryKey;
import app.integrity.FileStats;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public final class GameFileScanner {
  private final File root;
  final FileStats fileStats;
  // Cleared by the walker when a file's inode info cannot be read; that file's key
  // then holds zero placeholders. Reset at the start of every scan().
  volatile boolean statsComplete = true;

  public GameFileScanner(File root, FileStats fileStats) {
    this.root = root;
    this.fileStats = fileStats;
  }

  /**
   * False after a scan means at least one key carries zero inode placeholders.
   */
  public boolean isStatsComplete() {
    return statsComplete;
  }

  // Walks the game directory once and returns a stat key for every regular file.
  public ArrayList<EntryKey> scan() throws IOException {
    Path base = root.toPath();
    ArrayList<EntryKey> entries = new ArrayList<EntryKey>();
    statsComplete = true;
    // A non-regular entry makes walkFileTree throw, so no partial listing is returned.
    Files.walkFileTree(base, new ContentWalker(this, base, entries));
    return entries;
  }
}
