// Stand-in for the host platform's XDebugTabLayouter: lets a debug process add its own tabs to the debug session's UI.
package com.intellij.xdebugger.ui;

import com.intellij.execution.ui.RunnerLayoutUi;
import org.jetbrains.annotations.NotNull;

public class XDebugTabLayouter {
  /** Adds the process's own tabs; none by default. */
  public void registerAdditionalContent(@NotNull RunnerLayoutUi ui) {
  }
}
