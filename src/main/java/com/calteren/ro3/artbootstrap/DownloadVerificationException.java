/*
 * An IOException with a fixed retry message and no cause, signalling a failed download check.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;

final class DownloadVerificationException extends IOException {
  DownloadVerificationException() {
    super("Game download failed verification. Retry this part.");
  }
}
