/*
 * Defines an IDE action that clears the CMake cache and reloads the project. The update method
 * sets the menu text from the bundle. The action method finds the CMake workspace for the event,
 * runs the untrusted-project dialog check, and only then schedules a cache-clearing reload marked
 * explicit.
 */
package com.jetbrains.cidr.cpp.cmake.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask;
import com.jetbrains.cidr.cpp.notifications.CMakeTrustedProjectsNotificationsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClearCMakeCacheAndReloadAction extends CMakeProjectAction {
  public static final String ID = "CMake.ClearCacheAndReload";

  @Override
  protected @Nullable String getActionDescriptionPropertyKey() {
    return "cmake.action.clearCacheAndReload.description";
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    e.getPresentation().setText(CLionCMakeBundle.message("cmake.action.clearCacheAndReload"));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final CMakeWorkspace workspace = getCMakeActionWorkspace(e);
    // Without a CMake workspace the action does nothing.
    if (workspace == null) return;
    // The reload is scheduled only when this check returns true.
    if (CMakeTrustedProjectsNotificationsKt.showUntrustedProjectLoadDialog(workspace.getProject())) {
      workspace.scheduleReload(CMakeWorkspaceReloadTask.clearCache().withExplicit(true));
    }
  }
}
