// Stand-in for the host platform's XLineBreakpoint: a breakpoint at a (0-based) line of a file.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.NotNull;

public interface XLineBreakpoint<P extends XBreakpointProperties> extends XBreakpoint<P> {
  int getLine();

  @NotNull String getFileUrl();
}
