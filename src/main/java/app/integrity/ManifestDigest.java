package app.integrity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Deterministic digest over critical entries: name UTF-8 length, bytes; size u64 LE; file SHA-256. */
public final class ManifestDigest {
    private final MessageDigest digest;
    private long entryCount;
    private long totalSize;

    public ManifestDigest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update("RO3CRITICAL1\u0000".getBytes(CriticalPaths.UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void addEntry(String name, long size, byte[] hash) {
        byte[] bytes = name.getBytes(CriticalPaths.UTF8);
        long length = bytes.length;
        for (int i = 0; i < 4; i++) {
            digest.update((byte) length);
            length >>>= 8;
        }
        digest.update(bytes);
        long shifted = size;
        for (int i = 0; i < 8; i++) {
            digest.update((byte) shifted);
            shifted >>>= 8;
        }
        digest.update(hash);
        entryCount++;
        totalSize += size;
    }

    public final DigestResult finish() {
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest.digest()) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return new DigestResult(sb.toString(), entryCount, totalSize);
    }
}
