package app.integrity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Workers claim entries by index from a shared counter until it passes the end, so several split
 * one sorted list without overlap and each writes only its own slot of hashes.
 */
final class HashWorker implements Callable<Void> {
    final List entries;
    final byte[][] hashes;
    final AtomicInteger nextIndex;
    final CriticalHasher owner;

    HashWorker(CriticalHasher criticalHasher, AtomicInteger atomicInteger, byte[][] bArr, ArrayList arrayList) {
        this.owner = criticalHasher;
        this.nextIndex = atomicInteger;
        this.hashes = bArr;
        this.entries = arrayList;
    }

    @Override // java.util.concurrent.Callable
    public final Void call() throws IOException, NoSuchAlgorithmException {
        // 128 KiB read buffer, one per worker.
        byte[] bArr = new byte[131072];
        // Each worker keeps its own MessageDigest, since one instance cannot be shared across
        // threads.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        while (!Thread.currentThread().isInterrupted()) {
            int andIncrement = this.nextIndex.getAndIncrement();
            byte[][] bArr2 = this.hashes;
            if (andIncrement >= bArr2.length) {
                break;
            }
            EntryKey entryKey = (EntryKey) this.entries.get(andIncrement);
            CriticalHasher criticalHasher = this.owner;
            criticalHasher.workerThreads.add(Thread.currentThread().getName());
            criticalHasher.processedFiles.add(entryKey.name);
            CriticalPaths.processedCount.incrementAndGet();
            // NOFOLLOW_LINKS makes the open fail on a symbolic link.
            InputStream newInputStream = Files.newInputStream(criticalHasher.root.toPath().resolve(entryKey.name), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            long j = 0;
            try {
                int read = newInputStream.read(bArr);
                while (read != -1) {
                    messageDigest.update(bArr, 0, read);
                    j += read;
                    read = newInputStream.read(bArr);
                }
            } finally {
                newInputStream.close();
            }
            // The size goes into the manifest digest, so a count that differs from the listed size
            // fails the whole run.
            if (j != entryKey.size) {
                throw new IOException("Critical file changed size during re-hash");
            }
            // digest() also resets messageDigest for the next entry.
            bArr2[andIncrement] = messageDigest.digest();
        }
        return null;
    }
}
