package com.calteren.ro3.artbootstrap;

/**
 * Immutable result of QuickCheck.check; toString omits detail on the fast path.
 */
public final class CheckResult {
  // full=true => a full content-digest re-hash is required; false => every fact
  // the proof guarantees is intact.
  public final boolean full;
  // Reason token: "fast" on the fast path, otherwise why the full path is needed.
  public final String detail;

  CheckResult(boolean full, String detail) {
    this.full = full;
    this.detail = detail;
  }

  @Override
  public String toString() {
    return full ? "FULL (" + detail + ")" : "FAST";
  }
}
