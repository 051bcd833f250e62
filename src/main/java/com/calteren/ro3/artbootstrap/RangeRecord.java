package com.calteren.ro3.artbootstrap;

/**
 * A finished range as the install state recorded it: the digest and length it had in the index.
 */
final class RangeRecord {
  final String digestHex;
  final long length;

  RangeRecord(String digestHex, long length) {
    this.digestHex = digestHex;
    this.length = length;
  }
}
