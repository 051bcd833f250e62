package app.integrity;

/**
 * Hex SHA-256 of the manifest with the entry count and summed size that went into it.
 */
public final class DigestResult {
    public final String hex;
    public final long entryCount;
    public final long totalSize;

    public DigestResult(String str, long j, long j2) {
        this.hex = str;
        this.entryCount = j;
        this.totalSize = j2;
    }
}
