/*
 * Estimates download speed and time left from cumulative byte totals. addSample keeps points
 * inside a sliding 5-second window, and bytesPerSecond measures from the window edge to the latest
 * total. secondsLeft and describe turn that rate into text once 5 seconds have passed since the
 * first sample. Every method is synchronized on the instance, so samples and estimates can come
 * from different threads.
 */
package com.calteren.ro3.artbootstrap;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

final class SpeedMeter {
  private static final long WARMUP_MILLIS = 5000L;
  private static final long SPEED_WINDOW_MILLIS = 5000L;
  private static final long MIN_SAMPLE_GAP_MILLIS = 20L;
  private final ArrayDeque<Sample> samples = new ArrayDeque<Sample>();
  private long startTime = -1L;
  private long lastTime;
  private long lastBytes;

  synchronized void addSample(long now, long totalBytes) {
    if (totalBytes < 0L) {
      return;
    }
    if (startTime < 0L) {
      startTime = now;
      lastTime = now;
      lastBytes = totalBytes;
      samples.addLast(new Sample(now, totalBytes));
      return;
    }
    // A clock that steps backwards is clamped to the last time, so elapsed spans never go
    // negative.
    if (now < lastTime) {
      now = lastTime;
    }
    if (totalBytes < lastBytes) {
      // Restarted progress would corrupt the rate.
      return;
    }
    // Samples arriving too close together replace the newest one, keeping the previous edge.
    if (now - lastTime < MIN_SAMPLE_GAP_MILLIS && samples.size() > 1) {
      samples.removeLast();
    }
    lastTime = now;
    lastBytes = totalBytes;
    samples.addLast(new Sample(now, totalBytes));
    // The oldest sample is dropped while the second-oldest is already at or before the cutoff,
    // which keeps one edge point at or before now minus 5000. For samples at 0, 3000 and 6000 with
    // now 9000 (cutoff 4000), 0 is dropped because 3000 is at or before the cutoff, and the loop
    // stops at 6000.
    while (samples.size() > 1) {
      Iterator<Sample> it = samples.iterator();
      it.next();
      if (it.next().time > now - SPEED_WINDOW_MILLIS) {
        break;
      }
      samples.removeFirst();
    }
  }

  synchronized boolean isReady(long now) {
    return startTime >= 0L && Math.max(now, lastTime) - startTime >= WARMUP_MILLIS;
  }

  synchronized long secondsLeft(long now, long totalBytes) {
    if (!isReady(now)) {
      return -1L;
    }
    double rate = bytesPerSecond(now);
    if (rate <= 0.0d) {
      return -1L;
    }
    // Example: 10,000,000 bytes left at 3,000,000 B/s gives 3.33, which the ceiling turns into 4
    // s.
    long remaining = Math.max(0L, totalBytes - lastBytes);
    return (long) Math.ceil(remaining / rate);
  }

  synchronized double bytesPerSecond(long now) {
    if (startTime < 0L) {
      return 0.0d;
    }
    now = Math.max(now, lastTime);
    long cutoff = now - SPEED_WINDOW_MILLIS;
    Sample edge = samples.peekFirst();
    for (Sample sample : samples) {
      if (sample.time > cutoff) {
        break;
      }
      edge = sample;
    }
    long elapsed = now - edge.time;
    if (elapsed <= 0L) {
      return 0.0d;
    }
    long bytes = lastBytes - edge.bytes;
    return bytes > 0L ? bytes * 1000.0d / elapsed : 0.0d;
  }

  synchronized String describe(long now, long totalBytes) {
    if (startTime < 0L) {
      return "calculating...";
    }
    double rate = bytesPerSecond(now);
    String speed =
        String.format(Locale.ROOT, "%.1f MB/s", rate / (1024.0d * 1024.0d));
    if (!isReady(now)) {
      return speed + ", calculating time left";
    }
    long seconds = secondsLeft(now, totalBytes);
    return seconds < 0L ? speed : speed + ", about " + formatDuration(seconds) + " left";
  }

  static String formatDuration(long totalSeconds) {
    // Values over 7200 s are capped to a phrase, and under a minute at least "1 s" is shown, so 0
    // prints "1 s"; 3725 s gives "1 h 2 min".
    if (totalSeconds > 2L * 60L * 60L) {
      return "more than 2 h";
    }
    if (totalSeconds < 60L) {
      return Math.max(totalSeconds, 1L) + " s";
    }
    if (totalSeconds < 60L * 60L) {
      return (totalSeconds / 60L) + " min " + (totalSeconds % 60L) + " s";
    }
    long hours = totalSeconds / 3600L;
    long minutes = (totalSeconds % 3600L) / 60L;
    return hours + " h " + minutes + " min";
  }
}
