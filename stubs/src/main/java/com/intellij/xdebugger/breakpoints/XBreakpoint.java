// Stand-in for the host platform's XBreakpoint: a breakpoint with the properties of its kind.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P extends XBreakpointProperties> {
  @Nullable P getProperties();

  boolean isEnabled();

  default void setEnabled(boolean enabled) {
  }

  default @org.jetbrains.annotations.NotNull SuspendPolicy getSuspendPolicy() {
    return SuspendPolicy.ALL;
  }

  default void setSuspendPolicy(@org.jetbrains.annotations.NotNull SuspendPolicy policy) {
  }

  default @Nullable com.intellij.xdebugger.XExpression getConditionExpression() {
    return null;
  }

  /** Where the breakpoint is; none for a breakpoint that is not at a line. */
  default @Nullable com.intellij.xdebugger.XSourcePosition getSourcePosition() {
    return null;
  }
}
