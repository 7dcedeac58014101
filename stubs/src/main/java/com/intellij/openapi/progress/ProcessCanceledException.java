// Stand-in for the host platform's ProcessCanceledException: thrown when a running operation is cancelled.
package com.intellij.openapi.progress;

import java.util.concurrent.CancellationException;

public class ProcessCanceledException extends CancellationException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause == null ? null : cause.toString());
    if (cause != null) initCause(cause);
  }
}
