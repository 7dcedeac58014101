// Stand-in for the host platform's RuntimeConfigurationError: a run configuration error that prevents running it.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  public RuntimeConfigurationError(String message) {
    super(message);
  }

  private Runnable myQuickFix;

  /** An error with a fix the user can run from where it is shown. */
  public RuntimeConfigurationError(String message, Runnable quickFix) {
    this(message);
    myQuickFix = quickFix;
  }

  public Runnable getQuickFix() {
    return myQuickFix;
  }
}
