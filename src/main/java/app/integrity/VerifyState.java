/*
 * Keeps a small ASCII key=value state file of verification counts. updateState reads the file into
 * a VerifyState and falls back to EMPTY when the file is missing, too large, unreadable or
 * invalid. It then adds one to the fast or the full counter according to the new CheckResult,
 * writes the four keys through a temporary file, and returns the new state.
 */
package app.integrity;

import com.calteren.ro3.artbootstrap.CheckResult;
import com.calteren.ro3.artbootstrap.QuickCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Persists the integrity-check counters and the last result. */
public final class VerifyState {
    /**
     * Used as the starting point when no valid stored state exists, so the first run writes a
     * count of 1.
     */
    static final VerifyState EMPTY = new VerifyState(0, 0, "none", false);

    public final long fastCount;
    public final long fullCount;
    public final String lastResult;
    public final boolean lastFull;

    public VerifyState(long fastCount, long fullCount, String lastResult, boolean lastFull) {
        this.fastCount = fastCount;
        this.fullCount = fullCount;
        this.lastResult = lastResult;
        this.lastFull = lastFull;
    }

    /**
     * Accepts only 1 to 18 ASCII digits, so the value fits in a long; "007" gives 7, while "",
     * "-1" and "12a" give -1.
     */
    private static long parseCount(String text) {
        if (text.isEmpty() || text.length() > 18) {
            return -1;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return -1;
            }
        }
        return Long.parseLong(text);
    }

    public static VerifyState updateState(File file, CheckResult result) {
        VerifyState parsed = EMPTY;

        // A malformed line or unknown key discards the whole stored state.
        parse:
        {
            try {
                if (file.isFile() && file.length() <= 256) {
                    // Lines are split on newline only; a key may repeat, and its last value wins.
                    String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).split("\n");
                    long fastCount = -1;
                    long fullCount = -1;
                    String lastResult = null;
                    int lastFullInt = -1;
                    for (String line : lines) {
                        if (!line.isEmpty()) {
                            int eq = line.indexOf('=');
                            if (eq <= 0) {
                                break parse;
                            }
                            String key = line.substring(0, eq);
                            String value = line.substring(eq + 1);
                            if (key.equals("fast")) {
                                fastCount = parseCount(value);
                            } else if (key.equals("full")) {
                                fullCount = parseCount(value);
                            } else if (key.equals("last")) {
                                lastResult = value;
                            } else if (key.equals("lastFull")) {
                                if (value.equals("1")) {
                                    lastFullInt = 1;
                                } else if (value.equals("0")) {
                                    lastFullInt = 0;
                                } else {
                                    // Any value other than "1" or "0" leaves lastFull unset, which
                                    // fails the check below.
                                    lastFullInt = -1;
                                }
                            } else {
                                break parse;
                            }
                        }
                    }
                    // All four keys must hold valid values, and the reason must be "none" or a
                    // known QuickCheck reason; otherwise the stored counters are dropped and
                    // counting restarts from zero.
                    if (fastCount >= 0
                            && fullCount >= 0
                            && lastFullInt >= 0
                            && lastResult != null
                            && (lastResult.equals("none") || QuickCheck.knownReasons.contains(lastResult))) {
                        parsed = new VerifyState(fastCount, fullCount, lastResult, lastFullInt == 1);
                    }
                }
            } catch (Throwable t) {
                // Unreadable state file: start again from the empty state.
            }
        }

        // A null result or an unrecognized detail is stored as "io-error", and a null result
        // counts as a full check.
        String resultReason = "io-error";
        if (result != null && QuickCheck.knownReasons.contains(result.detail)) {
            resultReason = result.detail;
        }
        boolean full = result == null || result.full;
        // Exactly one counter grows.
        long fastCount = parsed.fastCount + (!full ? 1L : 0L);
        // Example: stored fast=3 and full=1 with a fast result give fast=4, full=1 and lastFull=0.
        long fullCount = parsed.fullCount + (full ? 1L : 0L);
        VerifyState returned = new VerifyState(fastCount, fullCount, resultReason, full);

        File tmp = null;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Writing to a sibling .tmp file and then moving it over the target means a failed
            // write leaves the old state file untouched.
            tmp = new File(parent, file.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(("fast=" + fastCount
                                + "\nfull=" + fullCount
                                + "\nlast=" + resultReason
                                + "\nlastFull=" + (full ? '1' : '0')
                                + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
            } finally {
                out.close();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignored) {
            if (tmp != null) {
                tmp.delete();
            }
        }
        // Write failures are swallowed, so the new state is returned even when it was not saved.
        return returned;
    }
}
