// Stand-in for the host platform's ProcessCanceledException: thrown when work is cancelled.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.ControlFlowException;

public class ProcessCanceledException extends java.util.concurrent.CancellationException implements ControlFlowException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    initCause(cause);
  }
}
