/*
 * Holds the shared state of one multi-threaded install of RangeSpec entries into partFile:
 * progress per entry, completion flags, the failure and the stop signal. Workers report bytes
 * through reportProgress, which never lets an entry's count go down and forwards the totals to
 * ContentVerifier.updateProgress. completeEntry marks entries as finished and, from currentIndex
 * downward, records each finished entry in state, saves it through RangeDownloader.saveState and
 * truncates partFile to that entry's offset. Changes to completion, failure and stop happen under
 * lock and end with notifyAll.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

final class FileInstallJob {
    /**
     * Guards complete, currentIndex, pendingBytes, failure and stopped; every change made under it
     * here ends with notifyAll.
     */
    final Object lock = new Object();
    /**
     * Makes updateProgress calls from different workers publish one at a time.
     */
    final Object progressLock = new Object();
    final URL url;
    final Path workDirectory;
    final Path installDirectory;
    final Path partFile;
    final String digestValue;
    final List<RangeSpec> entries;
    final long sizeBytes;
    final long expectedBytes;
    final AtomicLongArray progressBytes;
    /**
     * complete[i] becomes true once entry i is finished; recording moves downward from
     * currentIndex.
     */
    final boolean[] complete;
    final boolean[] reusedEntries;
    final ArtInstallState state;
    final int workerCount;
    /**
     * The first failure passed to fail; later ones are dropped. Read and written under lock.
     */
    Throwable failure;
    final AtomicLong doneBytes;
    final ConcurrentHashMap fileDigests = new ConcurrentHashMap();
    final ConcurrentHashMap extractedByIndex = new ConcurrentHashMap();
    final ConcurrentHashMap.KeySetView createdDirectories = ConcurrentHashMap.newKeySet();
    volatile long writtenBytes;
    /**
     * Milliseconds from System.nanoTime, so only differences between two readings mean anything;
     * it is not wall-clock time.
     */
    volatile long lastActivityMs = System.nanoTime() / 1_000_000L;
    int nextIndex;
    int currentIndex;
    long pendingBytes;
    long maxPendingBytes;
    final AtomicInteger retryCount = new AtomicInteger();
    volatile boolean stopped;
    final AtomicInteger activeWorkers = new AtomicInteger();
    final AtomicInteger activeDownloads = new AtomicInteger();

    FileInstallJob(URL url, Path workDirectory, Path installDirectory, Path partFile,
                   String digestValue, List<RangeSpec> entries, long sizeBytes, long expectedBytes,
                   int startIndex, long writtenBytes, int workerCount, boolean[] reusedEntries,
                   ArtInstallState state) {
        this.url = url;
        this.workDirectory = workDirectory;
        this.installDirectory = installDirectory;
        this.partFile = partFile;
        this.digestValue = digestValue;
        this.entries = entries;
        this.sizeBytes = sizeBytes;
        this.expectedBytes = expectedBytes;
        this.workerCount = workerCount;
        // nextIndex and currentIndex both start at startIndex; completeEntry moves currentIndex
        // down towards -1.
        nextIndex = startIndex;
        currentIndex = startIndex;
        this.writtenBytes = writtenBytes;
        progressBytes = new AtomicLongArray(entries.size());
        complete = new boolean[entries.size()];
        this.reusedEntries = reusedEntries;
        this.state = state;
        // Subtracts the expectedBytes of every entry from 0 through startIndex inclusive. For
        // example, expectedBytes 1000 with entries of 100 and 200 starts at 700.
        long done = expectedBytes;
        for (int index = 0; index <= startIndex; index++)
            done -= entries.get(index).expectedBytes;
        // From here doneBytes grows only by the deltas that reportProgress adds.
        doneBytes = new AtomicLong(done);
    }

    /** Records per-entry progress; only a higher value than the stored one counts. */
    final void reportProgress(int index, long bytes) {
        // Refreshed on every call, even one that adds no bytes, so any report counts as activity.
        lastActivityMs = System.nanoTime() / 1_000_000L;
        while (true) {
            long previous = progressBytes.get(index);
            // Reports at or below the stored value are ignored; for example, a retry that restarts
            // at 0 after 500 bytes does not lower the total.
            if (bytes <= previous) return;
            // A lost compare-and-set means another thread moved the value; reading again and
            // retrying adds each delta exactly once.
            if (!progressBytes.compareAndSet(index, previous, bytes)) continue;
            doneBytes.addAndGet(bytes - previous);
            synchronized (progressLock) {
                // The phase reads downloading while any download is active and installing
                // otherwise; done is capped at expectedBytes.
                ContentVerifier.updateProgress(activeDownloads.get() > 0
                        ? "Downloading game files" : "Installing game files",
                        Math.min(doneBytes.get(), expectedBytes), expectedBytes);
            }
            return;
        }
    }

    final void checkNotStopped() throws IOException {
        if (stopped) throw new IOException("Game file install stopped");
    }

    /**
     * Marks an entry finished, then records every finished entry from
     * currentIndex downwards, trimming the output file past each one.
     */
    final void completeEntry(int index) throws IOException {
        synchronized (lock) {
            // Checked under lock, so no entry is recorded once stop has taken effect.
            if (stopped) throw new IOException("Game file install stopped");
            complete[index] = true;
            // Reused entries leave pendingBytes unchanged.
            if (!reusedEntries[index])
                pendingBytes -= entries.get(index).length;
            // Entries are recorded strictly from currentIndex downward: with currentIndex 5,
            // finishing entry 4 records nothing until entry 5 finishes, and then both are
            // recorded.
            while (currentIndex >= 0 && complete[currentIndex]) {
                RangeSpec entry = entries.get(currentIndex);
                if (!reusedEntries[currentIndex]) {
                    // Removing the list drops it from the map once it is recorded; a missing list
                    // is recorded as empty.
                    List extracted =
                            (List) extractedByIndex.remove(Integer.valueOf(currentIndex));
                    state.writeRange(currentIndex, entry.digestHex,
                            entry.length, extracted == null ? new ArrayList() : extracted);
                }
                // State is saved after every entry, reused ones included, so a restart sees each
                // recorded entry.
                RangeDownloader.saveState(state);
                // Cuts partFile back to this entry's offset when more has been written. After
                // that, writtenBytes matches the file length.
                if (writtenBytes > entry.offset) {
                    try (FileChannel channel = FileChannel.open(partFile, StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        channel.truncate(entry.offset);
                    }
                    writtenBytes = entry.offset;
                }
                currentIndex--;
            }
            // Wakes threads waiting on lock once per call, after every entry that can be recorded
            // has been.
            lock.notifyAll();
        }
    }

    /**
     * Keeps only the first failure, then stops the job.
     */
    final void fail(Throwable throwable) {
        synchronized (lock) {
            if (failure == null) failure = throwable;
        }
        stop();
    }

    final void stop() {
        synchronized (lock) {
            // stopped is volatile, so checkNotStopped reads it without locking; the lock is still
            // taken so that waiters get notified.
            stopped = true;
            lock.notifyAll();
        }
    }
}
