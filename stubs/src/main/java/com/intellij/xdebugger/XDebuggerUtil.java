// Stand-in for the host platform's XDebuggerUtil: debugger helpers; breakpoints are kept by the project's XBreakpointManager stand-in.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import org.jetbrains.annotations.NotNull;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static @NotNull XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  /** Removes the breakpoint from the project's breakpoints. */
  public void removeBreakpoint(@NotNull Project project, @NotNull XBreakpoint<?> breakpoint) {
    XDebuggerManager.getInstance(project).getBreakpointManager().removeBreakpoint(breakpoint);
  }

  /** The registered breakpoint type of the given class (extension point xdebugger.breakpointType). */
  public <T extends XBreakpointType<?, ?>> @NotNull T findBreakpointType(@NotNull Class<T> typeClass) {
    ExtensionPointName<XBreakpointType<?, ?>> ep = ExtensionPointName.create("com.intellij.xdebugger.breakpointType");
    return ep.findExtensionOrFail(typeClass);
  }

  /** The place at the (0-based) line of the file, at the line's start. */
  public @org.jetbrains.annotations.Nullable XSourcePosition createPosition(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile file, int line) {
    if (file == null) return null;
    return new XSourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return 0;
      }

      @Override
      public @org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile getFile() {
        return file;
      }
    };
  }
}
