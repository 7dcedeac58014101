// Stand-in for the host platform's DebuggerUIUtil: debugger UI helpers.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

public final class DebuggerUIUtil {
  private DebuggerUIUtil() {
  }

  /** Runs the task later on the event thread. */
  public static void invokeLater(@NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(runnable);
  }

  /** The session of the event's context, else the current session of its project. */
  public static @org.jetbrains.annotations.Nullable com.intellij.xdebugger.XDebugSession getSession(@NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
    com.intellij.xdebugger.XDebugSession session = e.getData(com.intellij.xdebugger.XDebugSession.DATA_KEY);
    if (session != null) return session;
    com.intellij.openapi.project.Project project = e.getProject();
    return project == null ? null : com.intellij.xdebugger.XDebuggerManager.getInstance(project).getCurrentSession();
  }

  /** Moves the focus to {@code component} when {@code checkbox} gets checked. */
  public static void focusEditorOnCheck(@NotNull javax.swing.JCheckBox checkbox, @NotNull javax.swing.JComponent component) {
    checkbox.addActionListener(e -> {
      if (checkbox.isSelected()) component.requestFocusInWindow();
    });
  }

  /** Whether the expression holds no text but blanks. */
  public static boolean isEmptyExpression(@org.jetbrains.annotations.Nullable com.intellij.xdebugger.XExpression expression) {
    return expression == null || expression.getExpression().isBlank();
  }

  /** The view-side proxy of the event's session, or null. */
  public static @org.jetbrains.annotations.Nullable com.intellij.xdebugger.impl.frame.XDebugSessionProxy getSessionProxy(@NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
    com.intellij.xdebugger.XDebugSession session = getSession(e);
    return session == null ? null : com.intellij.xdebugger.impl.frame.XDebugSessionProxy.of(session);
  }
}
