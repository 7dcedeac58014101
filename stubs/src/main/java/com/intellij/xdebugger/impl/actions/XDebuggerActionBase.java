// Stand-in for the host platform's XDebuggerActionBase: a debugger action that defers to the handler of the debugger support.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.impl.DebuggerSupport;
import org.jetbrains.annotations.NotNull;

/**
 * Every update and action asks the handler of one fixed DebuggerSupport, unlike the platform,
 * which asks the handlers of each registered debugger support.
 */
public abstract class XDebuggerActionBase extends AnAction {
  private static final DebuggerSupport SUPPORT = new DebuggerSupport();

  protected abstract @NotNull DebuggerActionHandler getHandler(@NotNull DebuggerSupport debuggerSupport);

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    DebuggerActionHandler handler = getHandler(SUPPORT);
    boolean hidden = project == null || handler.isHidden(project, e);
    e.getPresentation().setVisible(!hidden);
    e.getPresentation().setEnabled(!hidden && handler.isEnabled(project, e));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project != null) getHandler(SUPPORT).perform(project, e);
  }
}
