package app.integrity;

import android.os.Build;
import android.system.Os;
import android.system.StructStat;

import java.nio.file.Path;

/** Small filesystem metadata helpers. */
public final class FileStats {
    /** Returns {ctime seconds, ctime nanoseconds, inode} without following links, or null on failure. */
    public static long[] readInodeInfo(Path p) {
        try {
            StructStat st = Os.lstat(p.toString());
            long ctime = st.st_ctime;
            // st_ctim is only read on API 27 and up; older releases report 0 nanoseconds.
            long nsec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && st.st_ctim != null
                    ? st.st_ctim.tv_nsec : 0L;
            return new long[]{ctime, nsec, st.st_ino};
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a missing platform member yields null instead of
            // propagating.
            return null;
        }
    }
}
