/*
 * An IOException subtype that carries only a message, with no cause.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;

final class VerificationException extends IOException {
  VerificationException(String message) {
    super(message);
  }
}
