package com.calteren.ro3.artbootstrap;

/**
 * Mutable position within a range; complete starts false.
 */
final class RangeCursor {
  long position;
  boolean complete;
}
