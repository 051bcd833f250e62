/*
 * A listed content file: its relative path, its size, and a digest that stays null until it is
 * set.
 */
package com.calteren.ro3.artbootstrap;

final class FileEntry {
  final String path;
  final long size;
  byte[] digest;

  FileEntry(String path, long size) {
    this.path = path;
    this.size = size;
  }
}
