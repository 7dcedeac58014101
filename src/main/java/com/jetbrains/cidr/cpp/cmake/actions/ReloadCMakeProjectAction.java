/*
 * Reloads the CMake workspace tied to the action event, but only when
 * showUntrustedProjectLoadDialog returns true for its project. The reload is scheduled as a forced
 * task flagged explicit.
 */
package com.jetbrains.cidr.cpp.cmake.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask;
import com.jetbrains.cidr.cpp.notifications.CMakeTrustedProjectsNotificationsKt;

import org.jetbrains.annotations.NotNull;

public class ReloadCMakeProjectAction extends CMakeProjectAction{
  public static final String ID = "CMake.ReloadCMakeProject";

  @NotNull
  @Override
  protected String getActionTextPropertyKey() {
    return "cmake.action.reload";
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    final CMakeWorkspace workspace = getCMakeActionWorkspace(e);
    // With no workspace for the event, there is nothing to reload, so the action ends quietly.
    if (workspace == null) return;
    final Project project = workspace.getProject();
    if(CMakeTrustedProjectsNotificationsKt.showUntrustedProjectLoadDialog(project)){
      // Scheduled rather than run inline, as a forced task marked explicit.
      workspace.scheduleReload(CMakeWorkspaceReloadTask.force().withExplicit(true));
    }
  }
}
