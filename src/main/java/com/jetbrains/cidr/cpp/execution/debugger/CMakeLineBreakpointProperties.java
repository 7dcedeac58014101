package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import org.jetbrains.annotations.NotNull;

/**
 * The properties of a CMake line breakpoint: it has none beyond its file and line.
 */
public class CMakeLineBreakpointProperties extends XBreakpointProperties<CMakeLineBreakpointProperties> {
  @Override
  public @NotNull CMakeLineBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull CMakeLineBreakpointProperties state) {
  }
}
