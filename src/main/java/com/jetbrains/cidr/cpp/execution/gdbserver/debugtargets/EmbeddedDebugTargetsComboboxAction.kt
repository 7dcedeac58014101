/*
 * Shows a toolbar combo box for picking the debug target of the selected run configuration. update
 * shows the target held by the project's DebugTargetService, or hides the control when the
 * advanced setting is off. The popup holds an edit action, a separator, and one entry per target
 * of that configuration. Choosing an entry writes that target back to the service.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import javax.swing.JComponent

class EmbeddedDebugTargetsComboboxAction : ComboBoxAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs off the UI thread, so it only reads the service and sets presentation fields.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // When the setting is off, the combo is hidden and the service is never queried.
    if (!AdvancedSettings.getBoolean("clion.debug.targets.enabled")) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    val selectedDebugTarget = project?.service<DebugTargetService>()?.selectedDebugTarget
    // With no project or no selected target, the text falls back to "--" and the icon is cleared.
    e.presentation.text = selectedDebugTarget?.displayName ?: "--"
    e.presentation.icon = selectedDebugTarget?.icon
    super.update(e)
  }

  override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup {
    // Without a project, or below without a selected run configuration, the popup is empty.
    val project = dataContext.getData(CommonDataKeys.PROJECT.name) as? Project ?: return DefaultActionGroup()
    val runConfiguration = RunManager.getInstance(project).selectedConfiguration?.configuration
    val debugTargetService = project.service<DebugTargetService>()

    if (runConfiguration == null) {
      return DefaultActionGroup()
    }

    val actions = mutableListOf<AnAction>(
      DebugTargetsEditAction(),
      Separator()
    )
    // Target entries follow the edit action and separator, in the order getTargetsFor returns
    // them.
    actions += debugTargetService.getTargetsFor(runConfiguration).map { DebugTargetAction(project, it) }
    return DefaultActionGroup(actions)
  }

  private class DebugTargetAction(val project: Project, val debugTarget: DebugTarget) :
    DumbAwareAction({ debugTarget.displayName }, debugTarget.icon) {
    override fun actionPerformed(e: AnActionEvent) {
      // Selection only updates the service, and the combo text and icon follow on the next update.
      project.service<DebugTargetService>().selectedDebugTarget = debugTarget
    }
  }
}
