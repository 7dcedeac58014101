// Stand-in for the host platform's XBreakpoint: a breakpoint with the properties of its kind.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P extends XBreakpointProperties> {
  @Nullable P getProperties();

  boolean isEnabled();
}
