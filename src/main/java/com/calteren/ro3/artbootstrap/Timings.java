package com.calteren.ro3.artbootstrap;

// Timing accumulators shared across worker threads (atomics). addElapsed() adds the
// nanoseconds elapsed since a start stamp to one of them.
abstract class Timings {
  /**
   * Each counter holds nanoseconds summed across threads; nothing in this class resets them.
   */
  static final java.util.concurrent.atomic.AtomicLong HASH_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong READ_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong WRITE_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong VERIFY_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong SCAN_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong COPY_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong WAIT_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong SEEK_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong CLOSE_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  static final java.util.concurrent.atomic.AtomicLong OTHER_NANOS =
      new java.util.concurrent.atomic.AtomicLong();
  /**
   * Written without locking; volatile gives visibility only.
   */
  static volatile long lastTimingLogNanos;

  /**
   * startNanos must come from System.nanoTime(); a start 1,500,000 ns ago adds 1.5 ms.
   */
  static void addElapsed(java.util.concurrent.atomic.AtomicLong sink, long startNanos) {
    sink.addAndGet(System.nanoTime() - startNanos);
  }
}
