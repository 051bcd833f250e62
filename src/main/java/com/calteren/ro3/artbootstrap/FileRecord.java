package com.calteren.ro3.artbootstrap;

// Forwards callbacks to ContentVerifier; every kind takes the same route.
public final class FileRecord {
  public FileRecord(int kind) {
    this.kind = kind;
  }

  public final int kind;

  /**
   * done and total pass through unchanged, with no range check here.
   */
  public final void onProgress(String name, long done, long total) {
    ContentVerifier.updateProgress(name, done, total);
  }
}
