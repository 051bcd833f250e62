package com.calteren.ro3.artbootstrap;

// Timing accumulators shared across worker threads (atomics). addElapsed() adds the
// nanoseconds elapsed since a start stamp to one of them.
abstract class Timings {
  /**
   * Each counter holds nanoseconds summed across threads; nothing in this class resets them.
   */
  static final java.util.concurrent.atomic.AtomicLong receiveNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong writeNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong hashNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong unzipNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong openNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong copyNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong saveStateNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong measureNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong extractHashNanos =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong otherNanos =
      new java.util.concurrent.atomic.AtomicLong();
  /**
   * Written without locking; volatile gives visibility only.
   */
  static volatile long lastTimingLogNanos;
  /**
   * Counts reads and state writes.
   */
  static final java.util.concurrent.atomic.AtomicLong requests =
      new java.util.concurrent.atomic.AtomicLong();
  /**
   * Highest in-flight range bytes seen by the current install.
   */
  static volatile long reportedPending;

  /**
   * startNanos must come from System.nanoTime(); a start 1,500,000 ns ago adds 1.5 ms.
   */
  static void addElapsed(java.util.concurrent.atomic.AtomicLong sink, long startNanos) {
    sink.addAndGet(System.nanoTime() - startNanos);
  }
}
