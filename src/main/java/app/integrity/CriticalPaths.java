/*
 * Decides which paths the critical digest covers; HashWorker increments processedCount for each
 * entry it starts, and ManifestDigest encodes names with UTF8.
 */
package app.integrity;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Shared path rules for the integrity check. */
public abstract class CriticalPaths {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final AtomicLong processedCount = new AtomicLong();

    /** Returns true for entries covered by the critical digest. */
    public static boolean isCriticalPath(String path) {
        if (!path.startsWith("VFS/")) {
            return true;
        }
        if (path.startsWith("VFS/LuaOverride/")) {
            return true;
        }
        String lower = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".lua")) {
            return true;
        }
        boolean isBundle = lower.endsWith(".bundle") || lower.endsWith(".bytes");
        // The search starts after "VFS/", so "VFS/a.json" is kept, while "VFS/sub/a.json" and
        // "VFS/a.bundle" are not; names ending in ".lua", in any case, already passed above.
        boolean hasNoDirectories = path.indexOf('/', 4) < 0;
        return hasNoDirectories && !isBundle;
    }
}
