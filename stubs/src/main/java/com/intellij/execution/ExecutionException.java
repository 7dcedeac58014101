// Stand-in for the host platform's ExecutionException: a run that could not be started or finished.
package com.intellij.execution;

public class ExecutionException extends Exception {
  public ExecutionException(String message) {
    super(message);
  }

  public ExecutionException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public @org.jetbrains.annotations.NotNull java.io.IOException toIOException() {
    Throwable cause = getCause();
    return cause instanceof java.io.IOException ioe ? ioe : new java.io.IOException(this);
  }
}
