// Stand-in for the host platform's WriteExternalException: settings that cannot be written (or should not be).
package com.intellij.openapi.util;

public class WriteExternalException extends RuntimeException {
  public WriteExternalException() {
  }

  public WriteExternalException(String message) {
    super(message);
  }
}
