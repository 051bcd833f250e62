/*
 * An IOException wrapper that reuses the cause's message and keeps the cause chained.
 */
package com.calteren.ro3.artbootstrap;

import java.io.IOException;

final class WrappedIoException extends IOException {
  WrappedIoException(IOException cause) {
    super(cause.getMessage(), cause);
  }
}
