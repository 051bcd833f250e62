/*
 * An IOException wrapper that copies the cause's message and keeps the cause chained.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;

final class RethrownIoException extends IOException {
  RethrownIoException(IOException cause) {
    super(cause.getMessage(), cause);
  }
}
