// Stand-in for the host platform's IncorrectOperationException: an edit that cannot be done.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException() {
  }

  public IncorrectOperationException(String message) {
    super(message);
  }

  public IncorrectOperationException(Throwable cause) {
    super(cause);
  }

  public IncorrectOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
