/*
 * Keeps the entries that CriticalPaths.isCriticalPath accepts, sorts them by name and lets three
 * HashWorker tasks fill a shared array with each file's SHA-256. When all futures have completed,
 * the hashes go into ManifestDigest in sorted order and its finish result is returned. Workers
 * also record entry names in processedFiles and thread names in workerThreads.
 */
package app.integrity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Filters critical entries and hashes them on worker threads. */
public final class CriticalHasher {
    final File root;
    /**
     * HashWorker adds each name before opening the file, so an entry whose read fails is still
     * listed.
     */
    final List processedFiles = Collections.synchronizedList(new ArrayList());
    final ConcurrentHashMap.KeySetView workerThreads = ConcurrentHashMap.newKeySet();

    public CriticalHasher(File root) {
        this.root = root;
    }

    public final DigestResult computeDigest(List list) throws IOException {
        ArrayList filtered = new ArrayList();
        for (Object obj : list) {
            EntryKey entry = (EntryKey) obj;
            if (CriticalPaths.isCriticalPath(entry.name)) {
                filtered.add(entry);
            }
        }
        // Sorting fixes the order fed to ManifestDigest, so the digest depends on neither the
        // input order nor which worker finishes first.
        Collections.sort(filtered, new EntryNameComparator());
        byte[][] hashes = new byte[filtered.size()][];
        AtomicInteger nextIndex = new AtomicInteger();
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        ArrayList futures = new ArrayList();
        try {
            try {
                for (int i = 0; i < 3; i++) {
                    futures.add(executorService.submit(new HashWorker(this, nextIndex, hashes, filtered)));
                }
                Iterator it = futures.iterator();
                while (it.hasNext()) {
                    ((Future) it.next()).get();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Critical re-hash interrupted");
            } catch (ExecutionException e) {
                // A worker's IOException, such as a size mismatch, is rethrown unchanged; any
                // other cause is wrapped in a new IOException.
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw ((IOException) cause);
                }
                throw new IOException("Critical re-hash failed: " + cause);
            }
        } finally {
            // This interrupts workers still running after a failure; HashWorker checks the
            // interrupt flag before each entry.
            executorService.shutdownNow();
        }
        ManifestDigest manifestDigest = new ManifestDigest();
        for (int i = 0; i < hashes.length; i++) {
            manifestDigest.addEntry(((EntryKey) filtered.get(i)).name, ((EntryKey) filtered.get(i)).size, hashes[i]);
        }
        return manifestDigest.finish();
    }
}
