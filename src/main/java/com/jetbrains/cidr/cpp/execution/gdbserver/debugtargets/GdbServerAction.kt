package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionManager
import com.intellij.execution.RunManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * Base of the actions on the GDB server of the debug target chosen in the toolbar; without a
 * chosen debug target (the native one) they are hidden.
 */
abstract class GdbServerAction(icon: Icon?) : DumbAwareAction(icon) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  abstract fun update(e: AnActionEvent, selected: DebugTargetParameters, running: Boolean)

  abstract fun actionPerformed(e: AnActionEvent, selected: DebugTargetParameters)

  override fun update(e: AnActionEvent) {
    val project = e.project
    val selected = project?.let { selectedParameters(it) }
    if (selected == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // Running means the target's own configuration has been started and not yet finished.
    val running = ExecutionManager.getInstance(project).startedEnvironments.any { it.runProfile === selected }
    update(e, selected, running)
  }

  override fun actionPerformed(e: AnActionEvent) {
    actionPerformed(e, e.project?.let { selectedParameters(it) } ?: return)
  }

  private fun selectedParameters(project: Project): DebugTargetParameters? {
    val selectedId = project.service<DebugTargetService>().selectedDebugTarget.id
    return RunManager.getInstance(project).allConfigurationsList
      .firstNotNullOfOrNull { (it as? DebugTargetParameters)?.takeIf { parameters -> parameters.name == selectedId } }
  }
}
