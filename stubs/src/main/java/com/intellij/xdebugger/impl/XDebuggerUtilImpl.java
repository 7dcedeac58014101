// Stand-in for the host platform's XDebuggerUtilImpl: debugger helpers; the caret position comes from an editor, and none is open here.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XDebuggerUtilImpl {
  public static @Nullable XSourcePosition getCaretPosition(@NotNull Project project, @Nullable DataContext context) {
    return null;
  }
}
