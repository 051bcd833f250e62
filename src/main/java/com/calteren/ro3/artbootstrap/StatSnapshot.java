package com.calteren.ro3.artbootstrap;

// Per-file stat snapshot.
final class StatSnapshot {
  /**
   * Fields start at zero, and digestHex at null, until filled in.
   */
  long size;
  long mtime;
  long ctime;
  long inode;
  long blocks;
  String digestHex;
}
