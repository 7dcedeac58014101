package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The breakpoint that stops CMake when it reports an error.
 */
public class CMakeExceptionBreakpointType extends XBreakpointType<XBreakpoint<CMakeExceptionBreakpointProperties>, CMakeExceptionBreakpointProperties> {
  public CMakeExceptionBreakpointType() {
    super("cmake-exception", CLionCMakeBundle.message("cmake.dbg.exception.breakpoint.title"));
  }

  @Override
  public String getDisplayText(XBreakpoint<CMakeExceptionBreakpointProperties> breakpoint) {
    return getTitle();
  }

  /** The project's enabled error breakpoint; null when it has none, and CMake errors then stop at their place only. */
  static @Nullable XBreakpoint<CMakeExceptionBreakpointProperties> findDefaultErrorBreakpoint(@NotNull Project project) {
    for (XBreakpoint<CMakeExceptionBreakpointProperties> each :
      XDebuggerManager.getInstance(project).getBreakpointManager().getBreakpoints(CMakeExceptionBreakpointType.class)) {
      if (each.isEnabled()) return each;
    }
    return null;
  }
}
