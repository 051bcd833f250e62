package com.calteren.ro3.artbootstrap;

// One range of the game archive, as listed by a line of its index.
final class RangeSpec {
  /**
   * Fields start at zero, and digestHex at null, until filled in.
   */
  long offset;
  long length;
  long fileCount;
  long expectedBytes;
  long storedBytes;
  String digestHex;
}
