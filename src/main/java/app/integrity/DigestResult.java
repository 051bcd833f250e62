/*
 * Holds the output of ManifestDigest.finish: the lowercase hex SHA-256, the number of entries and
 * the sum of their sizes.
 */
package app.integrity;

public final class DigestResult {
    public final String hex;
    public final long entryCount;
    public final long totalSize;

    public DigestResult(String hex, long entryCount, long totalSize) {
        this.hex = hex;
        this.entryCount = entryCount;
        this.totalSize = totalSize;
    }
}
