/*
 * Unloads the CMake workspace found for the action event. Unlike the reload action, it shows no
 * dialog before unloading.
 */
package com.jetbrains.cidr.cpp.cmake.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;

import org.jetbrains.annotations.NotNull;

public class UnloadCMakeProjectAction extends CMakeProjectAction {

  @NotNull
  @Override
  protected String getActionTextPropertyKey() {
    return "cmake.action.unload";
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    final CMakeWorkspace workspace = getCMakeActionWorkspace(e);
    // A null workspace means the event has no CMake project, so nothing happens.
    if (workspace != null) {
      workspace.unloadWorkspace();
    }
  }
}
