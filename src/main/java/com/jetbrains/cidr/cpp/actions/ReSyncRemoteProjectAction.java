/*
 * Defines an action that drops the cached system data of every remote host used by the current
 * CMake workspace and then reloads the project. The action is shown only when remote hosts exist
 * and the registry flag is off.
 */
package com.jetbrains.cidr.cpp.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.actions.CMakeProjectAction;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeRemoteUtil;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.system.HostMachine;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Invalidates remote system cache and reloads the current CMake project.
 */
public class ReSyncRemoteProjectAction extends CMakeProjectAction {
  public ReSyncRemoteProjectAction() {
    super(CLionCMakeBundle.messagePointer("remote.action.resync"));
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The action is hidden when the registry flag is on, and the flag defaults to false. It is
    // also hidden without a workspace, because the host list is then empty.
    boolean visible = !Registry.is("clion.remote.resync.system.cache", false) && !getRemoteHosts(e).isEmpty();
    e.getPresentation().setEnabledAndVisible(visible);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    CMakeWorkspace workspace = getCMakeActionWorkspace(e);
    if (workspace != null) {
      // Host caches are invalidated before the reload is scheduled, so the reload does not start
      // from them.
      CMakeRemoteUtil.getRemoteHosts(workspace).forEach(HostMachine::invalidateCache);
      workspace.scheduleReload(true);
    }
  }

  /**
   * Returns an empty list instead of null when the event has no CMake workspace.
   */
  @NotNull
  private static Collection<HostMachine> getRemoteHosts(@NotNull AnActionEvent e) {
    CMakeWorkspace workspace = getCMakeActionWorkspace(e);
    Collection<HostMachine> collection = workspace == null ? Collections.emptyList() : CMakeRemoteUtil.getRemoteHosts(workspace);
    return collection;
  }
}
