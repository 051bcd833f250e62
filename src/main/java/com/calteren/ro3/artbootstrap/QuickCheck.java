package com.calteren.ro3.artbootstrap;

import app.integrity.CriticalHasher;
import app.integrity.DigestResult;
import app.integrity.EntryKey;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Quick integrity decision. The fast path needs a readable proof, no repair request,
// an unchanged pinned game path and marker, a passing listing verification, and a
// critical re-hash of the walked listing that reproduces the digest and both counters
// pinned in the proof. Anything else asks for a full re-hash with a reason token.
public final class QuickCheck {
  /**
   * Tokens check() can return; reasons from VerifyResult are passed through without being checked
   * against this list.
   */
  public static final List<String> knownReasons = Collections.unmodifiableList(Arrays.asList(
      "fast", "no-proof", "proof-unreadable", "repair-requested", "pin-changed", "marker-changed",
      "stat-unsupported", "count", "size", "path", "mtime", "ctime", "ino", "critical-digest",
      "io-error"));

  /**
   * Shared instance, so every fast outcome is this same object.
   */
  private static final CheckResult fastResult = new CheckResult(false, "fast");

  public static CheckResult check(ListingProof proof, boolean proofUnreadable,
      String gamePath, String marker, boolean forceFull, GameFileScanner scanner,
      CriticalHasher critical) {
    // Failures abort early; explore() resolves which proof facts changed.
    List<EntryKey> walked = null;
    // second holds the walked listing only when the first result is the fast one; failures carry
    // null.
    Pair fastOutcome =
        explore(fastResult, proof, proofUnreadable, gamePath, marker, forceFull, scanner);
    CheckResult outcome = (CheckResult) fastOutcome.first;
    if (!outcome.full) {
      walked = (List<EntryKey>) fastOutcome.second;
      // Critical cross-check: re-hash the critical subset of the walked listing and
      // compare it with the 64-hex-digit digest and counters pinned in the proof.
      if (proof.criticalDigest == null || proof.criticalDigest.length() != 64) {
        return new CheckResult(true, "critical-digest");
      }
      // Any exception from the critical re-hash becomes a full check with io-error instead of
      // propagating.
      try {
        DigestResult cd = critical.computeDigest(walked);
        if (!cd.hex.equals(proof.criticalDigest)
            || cd.entryCount != proof.criticalCount || cd.totalSize != proof.criticalSize) {
          return new CheckResult(true, "critical-digest");
        }
      } catch (IOException ex) {
        return new CheckResult(true, "io-error");
      } catch (RuntimeException ex) {
        return new CheckResult(true, "io-error");
      }
    }
    return outcome;
  }

  private static Pair failureHolder(String reason) {
    return new Pair(new CheckResult(true, reason), null);
  }

  private static Pair explore(CheckResult fast,
      ListingProof proof, boolean proofUnreadable, String gamePath, String marker, boolean forceFull,
      GameFileScanner scanner) {
    // The order of these checks decides which reason wins: missing proof, repair request, pin,
    // marker, then the walk.
    if (proof == null) {
      return failureHolder(proofUnreadable ? "proof-unreadable" : "no-proof");
    }
    if (forceFull) {
      return failureHolder("repair-requested");
    }
    // A changed pinned game path or marker forces the full path.
    if (gamePath == null || !gamePath.equals(proof.rootPath)) {
      return failureHolder("pin-changed");
    }
    if (marker == null || !marker.equals(proof.marker)) {
      return failureHolder("marker-changed");
    }
    // Listing verification walks the content tree; on success its listing feeds the
    // critical re-hash above.
    VerifyResult live;
    try {
      // Only unchecked exceptions are caught here.
      live = proof.verify(scanner);
    } catch (RuntimeException ex) {
      return failureHolder("io-error");
    }
    // On success the walked listing travels with the shared fast result.
    if (live.ok) return new Pair(fast, live.entries);
    return failureHolder(live.reason == null ? "io-error" : live.reason);
  }
}
