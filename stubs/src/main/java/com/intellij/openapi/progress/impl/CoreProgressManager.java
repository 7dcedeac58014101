// Stand-in for the host platform's CoreProgressManager: the progress manager that can run some threads with priority.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.ProgressManager;

public class CoreProgressManager extends ProgressManager {
  /** Whether the current thread runs with priority; no thread is prioritized here. */
  public boolean isCurrentThreadPrioritized() {
    return false;
  }
}
