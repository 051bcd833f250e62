/*
 * Hashes files for CriticalHasher. Each worker repeatedly claims the next index from the shared
 * counter, streams that entry's file under the owner's root through its own SHA-256, and stores
 * the result in the shared array at the same index. It stops when the indexes run out, when its
 * thread is interrupted, or when a read or size check fails.
 */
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

final class HashWorker implements Callable<Void> {
    final List entries;
    final byte[][] hashes;
    final AtomicInteger nextIndex;
    final CriticalHasher owner;

    HashWorker(CriticalHasher owner, AtomicInteger nextIndex, byte[][] hashes, ArrayList entries) {
        this.owner = owner;
        this.nextIndex = nextIndex;
        this.hashes = hashes;
        this.entries = entries;
    }

    @Override
    public final Void call() throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[131072];
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        while (!Thread.currentThread().isInterrupted()) {
            // getAndIncrement hands each index to exactly one worker; with three workers and two
            // entries, the worker that draws index 2 stops at once.
            int index = this.nextIndex.getAndIncrement();
            if (index >= this.hashes.length) {
                break;
            }
            EntryKey entryKey = (EntryKey) this.entries.get(index);
            this.owner.workerThreads.add(Thread.currentThread().getName());
            this.owner.processedFiles.add(entryKey.name);
            CriticalPaths.processedCount.incrementAndGet();
            InputStream input = Files.newInputStream(this.owner.root.toPath().resolve(entryKey.name), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            long count = 0;
            try {
                int read = input.read(buffer);
                while (read != -1) {
                    messageDigest.update(buffer, 0, read);
                    count += read;
                    read = input.read(buffer);
                }
            } finally {
                input.close();
            }
            // A byte count that differs from the recorded size fails the whole digest through this
            // worker's future.
            if (count != entryKey.size) {
                throw new IOException("Critical file changed size during re-hash");
            }
            // digest() also resets the digest, so the next entry starts fresh.
            this.hashes[index] = messageDigest.digest();
        }
        return null;
    }
}
