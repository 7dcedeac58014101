// Stand-in for the host platform's XDebugSessionImpl: a debug session shown in a session tab (none until the UI makes one).
package com.intellij.xdebugger.impl;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.impl.ui.XDebugSessionTab;
import org.jetbrains.annotations.Nullable;

public interface XDebugSessionImpl extends XDebugSession {
  @Nullable XDebugSessionTab getSessionTab();

  /** Makes the session read-only (no resuming or changing the debuggee); the stand-in keeps nothing. */
  default void setReadOnly(boolean readOnly) {
  }

  /** Whether the session is read-only (a core dump's). */
  default boolean isReadOnly() {
    return false;
  }

  /** The environment the session was started in; none unless a session keeps it. */
  default @Nullable com.intellij.execution.runners.ExecutionEnvironment getExecutionEnvironment() {
    return null;
  }
}
