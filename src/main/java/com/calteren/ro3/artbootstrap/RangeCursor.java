package com.calteren.ro3.artbootstrap;

/**
 * Mutable position within a range; resetOnPartialSuccess starts false.
 */
final class RangeCursor {
  long downloaded;
  boolean resetOnPartialSuccess;
}
