// Stand-in for the host platform's XDebuggerManagerListener: told when debug processes start and stop.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public interface XDebuggerManagerListener {
  default void processStarted(@NotNull XDebugProcess debugProcess) {
  }

  default void processStopped(@NotNull XDebugProcess debugProcess) {
  }
}
