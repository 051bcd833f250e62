package com.calteren.ro3.artbootstrap;

// Digest remembered for a file, reused while the file keeps this size.
final class CachedDigest {
  /**
   * Compared with the file's current size to decide whether digest is reused.
   */
  final long size;
  final byte[] digest;

  CachedDigest(long size, byte[] digest) {
    this.size = size;
    this.digest = digest;
  }
}
