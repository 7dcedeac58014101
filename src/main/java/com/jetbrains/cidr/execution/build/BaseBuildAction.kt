package com.jetbrains.cidr.execution.build

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import java.util.function.Supplier

/**
 * An action of a build system on the open project: shown while there is a project, enabled when
 * [isAvailable] says so, and performed by [doBuild].
 */
abstract class BaseBuildAction(text: Supplier<String>) : DumbAwareAction(text) {
  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isVisible = project != null
    e.presentation.isEnabled = project != null && isAvailable(project)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (isAvailable(project)) doBuild(project)
  }

  protected abstract fun isAvailable(project: Project): Boolean

  protected abstract fun doBuild(project: Project)
}
