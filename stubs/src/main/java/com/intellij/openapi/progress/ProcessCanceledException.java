// Stand-in for the host platform's ProcessCanceledException: thrown when the running task is cancelled.
// Stand-in for the host platform's ProcessCanceledException: the running task was cancelled.
// Stand-in for the host platform's ProcessCanceledException: thrown when a running job is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
    initCause(cause);
  }
}
