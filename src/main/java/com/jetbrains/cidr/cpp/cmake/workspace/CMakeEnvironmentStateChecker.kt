/*
 * Starts and cancels the background environment-state check for CMake workspaces in response to
 * workspace events and a manual action. On initialization it queues a CMakeEnvironmentStateTask
 * only outside unit-test mode, with the registry flag on, for a CMakeWorkspace. Shutdown and a
 * cleared generation directory cancel whatever task the project's tracker service currently holds.
 * ForceRecheck queues a new task without checking the registry flag or test mode.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.CMakeProjectAction
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener

import java.nio.file.Path

class CMakeEnvironmentStateChecker(val project: Project) : CidrWorkspaceListener, CMakeWorkspaceListener {

  companion object {
    internal val LOG = logger<CMakeEnvironmentStateChecker>()
  }

  override fun initialized(workspace: CidrWorkspace) {
    if (!ApplicationManager.getApplication().isUnitTestMode &&
        Registry.`is`("cmake.enable.environment.state.checker", false) &&
        workspace is CMakeWorkspace) {
      val task = CMakeEnvironmentStateTask(project, workspace)
      task.queue()
    }
  }

  override fun shutdown(workspace: CidrWorkspace) {
    val taskTracker = project.service<CMakeEnvironmentStateTaskTracker>()
    // The tracker may hold no task, in which case nothing is cancelled.
    taskTracker.task.get()?.cancel()
  }

  override fun generationDirCleared(generationDir: Path) {
    val taskTracker = project.service<CMakeEnvironmentStateTaskTracker>()
    taskTracker.task.get()?.cancel()
  }

  class ForceRecheck : CMakeProjectAction(CLionCMakeBundle.messagePointer("cmake.environment.state.checker.force.recheck")) {
    override fun actionPerformed(e: AnActionEvent) {
      // Does nothing when the event gives no CMake workspace; the project then comes from the
      // workspace rather than from the event.
      val workspace = getCMakeActionWorkspace(e) ?: return
      val project = workspace.project
      val task = CMakeEnvironmentStateTask(project, workspace)
      task.queue()
    }
  }
}
