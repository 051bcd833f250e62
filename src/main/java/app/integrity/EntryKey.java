package app.integrity;

/**
 * Stat key of one listed file: its path relative to the game root, size, modification time in
 * milliseconds, change time and inode as lstat reports them (zeros where they could not be read).
 */
public final class EntryKey {
    public final String name;
    public final long size;
    public final long mtime;
    public final long ctimeSeconds;
    public final long ctimeNanos;
    public final long inode;

    public EntryKey(String name, long size, long mtime, long ctimeSeconds, long ctimeNanos, long inode) {
        this.name = name;
        this.size = size;
        this.mtime = mtime;
        this.ctimeSeconds = ctimeSeconds;
        this.ctimeNanos = ctimeNanos;
        this.inode = inode;
    }
}
