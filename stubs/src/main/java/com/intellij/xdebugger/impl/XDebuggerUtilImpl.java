// Stand-in for the host platform's XDebuggerUtilImpl: debugger helpers; the caret position is that of the editor in the data context, none without one.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XDebuggerUtilImpl {
  public static @Nullable XSourcePosition getCaretPosition(@NotNull Project project, @Nullable DataContext context) {
    Editor editor = context == null ? null : CommonDataKeys.EDITOR.getData(context);
    if (editor == null) return null;
    int line = editor.offsetToLogicalPosition(editor.getCaretModel().getOffset()).line;
    return XDebuggerUtil.getInstance().createPosition(editor.getVirtualFile(), line);
  }
}
