// Stand-in for the host platform's XSuspendContext: the threads of a suspended program.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public abstract class XSuspendContext {
  public XExecutionStack @NotNull [] getExecutionStacks() {
    return new XExecutionStack[0];
  }

  /** The stack of the thread the program stopped in; none by default. */
  public @org.jetbrains.annotations.Nullable XExecutionStack getActiveExecutionStack() {
    return null;
  }
}
