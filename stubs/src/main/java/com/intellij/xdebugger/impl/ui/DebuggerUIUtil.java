// Stand-in for the host platform's DebuggerUIUtil: debugger UI helpers.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

public final class DebuggerUIUtil {
  private DebuggerUIUtil() {
  }

  /** Runs the task later on the event thread. */
  public static void invokeLater(@NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(runnable);
  }
}
