package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import org.jetbrains.annotations.NotNull;

/**
 * The properties of the breakpoint that stops CMake on an error: it has none.
 */
public class CMakeExceptionBreakpointProperties extends XBreakpointProperties<CMakeExceptionBreakpointProperties> {
  @Override
  public @NotNull CMakeExceptionBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull CMakeExceptionBreakpointProperties state) {
  }
}
