/*
 * One progress point: a millisecond timestamp paired with the cumulative byte count.
 */
package com.calteren.ro3.artbootstrap;

final class Sample {
  final long time;
  final long bytes;

  Sample(long time, long bytes) {
    this.time = time;
    this.bytes = bytes;
  }
}
