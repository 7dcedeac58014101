// Stand-in for the host platform's XDebuggerSuspendedActionHandler: a debugger action handler for the project's current session, enabled while it is suspended.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts on the project's current session rather than the event's and enables on any suspended
 * session, unlike the platform, which takes the event's session and also requires it not be
 * read-only.
 */
public abstract class XDebuggerSuspendedActionHandler extends DebuggerActionHandler {
  @Override
  public void perform(@NotNull Project project, @NotNull AnActionEvent event) {
    XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
    if (session != null) perform(session, event.getDataContext());
  }

  @Override
  public boolean isEnabled(@NotNull Project project, @NotNull AnActionEvent event) {
    XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
    return session != null && isEnabled(session, event.getDataContext());
  }

  protected boolean isEnabled(@NotNull XDebugSession session, @Nullable DataContext dataContext) {
    return session.isSuspended();
  }

  protected abstract void perform(@NotNull XDebugSession session, @Nullable DataContext dataContext);
}
