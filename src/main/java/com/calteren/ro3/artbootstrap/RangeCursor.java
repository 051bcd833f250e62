package com.calteren.ro3.artbootstrap;

/**
 * Mutable position within a range; resuming starts false.
 */
final class RangeCursor {
  long downloaded;
  boolean resuming;
}
