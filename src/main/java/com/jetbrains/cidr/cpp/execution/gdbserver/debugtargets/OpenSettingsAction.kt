/*
 * Toolbar action that opens the debug-target settings page with the currently selected target
 * preselected.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil

class OpenSettingsAction : GdbServerAction(null) {
    override fun update(e: AnActionEvent, selected: DebugTargetParameters, running: Boolean) {
        // Shown only when the project's DebugTargetService reports debug targets as enabled; a
        // missing project or service hides it.
        e.presentation.isEnabledAndVisible = e.project?.service<DebugTargetService>()?.debugTargetsEnabled ?: false
    }

    override fun actionPerformed(e: AnActionEvent, selected: DebugTargetParameters) {
        // With no project nothing opens. The callback receives the configurable and selects the
        // target by its uniqueID.
        ShowSettingsUtil.getInstance().showSettingsDialog(
            e.project ?: return,
            NamedDebugTargetConfigurable::class.java,
            {
                it.selectDebugTarget(selected.uniqueID)
            }
        )
    }
}
