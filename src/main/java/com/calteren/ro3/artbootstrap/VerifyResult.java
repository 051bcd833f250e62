package com.calteren.ro3.artbootstrap;

import app.integrity.EntryKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of listing verification; QuickCheck passes reason on as its detail token and treats a
 * null reason as io-error.
 */
public final class VerifyResult {
  public final boolean ok;
  public final String reason;
  public final String detail;
  // The listing collected by the verification walk, reused by the critical re-hash.
  // Null for results built by failure().
  final List<EntryKey> entries;

  VerifyResult(boolean ok, String reason, String detail, ArrayList<EntryKey> entries) {
    this.ok = ok;
    this.reason = reason;
    this.detail = detail;
    this.entries = entries;
  }

  static VerifyResult failure(String reason, String detail) {
    return new VerifyResult(false, reason, detail, null);
  }

  @Override
  public String toString() {
    return ok ? "OK" : "DIFFERS (" + reason + "): " + detail;
  }
}
