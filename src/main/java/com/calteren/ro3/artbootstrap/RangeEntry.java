package com.calteren.ro3.artbootstrap;

/**
 * One file extracted from a range: its name under the install directory, size and SHA-256.
 */
final class RangeEntry {
  final String name;
  final long size;
  final byte[] digest;

  RangeEntry(String name, long size, byte[] digest) {
    this.name = name;
    this.size = size;
    this.digest = digest;
  }
}
