package com.calteren.ro3.artbootstrap;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads at most a fixed number of bytes from the wrapped stream; an end of stream
// before that count is reached is reported as a truncated range.
final class RangeInputStream extends FilterInputStream {
  /**
   * Bytes still allowed; never negative because each read is capped at this value.
   */
  long remaining;

  RangeInputStream(InputStream in, long remaining) {
    super(in);
    this.remaining = remaining;
  }

  @Override
  public int read() throws IOException {
    // Goes through the ranged read so the limit and truncation check also apply to single bytes.
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    return n < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    if (remaining == 0L) {
      return -1;
    }
    // The int cast cannot overflow because the minimum is at most length.
    int read = super.read(buffer, offset, (int) Math.min(length, remaining));
    // An early end of the wrapped stream is an error rather than -1, so a short file cannot pass
    // as a complete range.
    if (read < 0) {
      throw new EOFException("Truncated game file range");
    }
    remaining -= read;
    return read;
  }
}
