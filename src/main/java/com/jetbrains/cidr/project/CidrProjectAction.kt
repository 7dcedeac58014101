package com.jetbrains.cidr.project

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * An action on the project's workspaces: available only in a project with an initialized workspace.
 */
abstract class CidrProjectAction : DumbAwareAction {
  protected constructor() : super()

  protected constructor(text: String?) : super(text)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = getActionWorkspaces(e).isNotEmpty()
  }

  companion object {
    /** The initialized workspaces of the event's project; none without a project. */
    @JvmStatic
    fun getActionWorkspaces(e: AnActionEvent): List<CidrWorkspace> {
      val project = e.project ?: return emptyList()
      return CidrWorkspace.getInitializedWorkspaces(project)
    }
  }
}
