/*
 * Supplies the console for Meson project-resolve tasks. isApplicableFor limits it to resolve tasks
 * of the Meson system, and both the toolbar and the context menu offer the same two actions: open
 * settings, then a separator, then clean-and-refresh.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.execution.DefaultExternalSystemExecutionConsoleManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.actions.MesonCleanAndRefreshProjectAction
import com.jetbrains.cidr.meson.actions.MesonOpenSettingsAction

internal class MesonResolverConsoleManager : DefaultExternalSystemExecutionConsoleManager() {

  override fun getExternalSystemId(): ProjectSystemId {
    return ID
  }

  override fun isApplicableFor(task: ExternalSystemTask): Boolean {
    // Both conditions must hold, so Meson tasks of other types, such as execute tasks, use another
    // console manager.
    return task.id.projectSystemId == ID && task.id.type === ExternalSystemTaskType.RESOLVE_PROJECT
  }

  override fun getCustomActions(
    project: Project,
    task: ExternalSystemTask,
    env: ExecutionEnvironment?,
  ): Array<AnAction> {
    // Each call creates new action instances, so no action object is shared between consoles.
    return arrayOf(
      MesonOpenSettingsAction(),
      Separator(),
      MesonCleanAndRefreshProjectAction()
    )
  }

  override fun getCustomContextActions(
    project: Project,
    task: ExternalSystemTask,
    env: ExecutionEnvironment?,
  ): Array<AnAction> {
    // This context menu lists the same actions, in the same order, as the toolbar.
    return arrayOf(
      MesonOpenSettingsAction(),
      Separator(),
      MesonCleanAndRefreshProjectAction()
    )
  }
}
