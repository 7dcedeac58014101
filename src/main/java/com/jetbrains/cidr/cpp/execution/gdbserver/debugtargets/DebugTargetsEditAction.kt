package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle

/**
 * The first entry of the debug-target selector: edits the debug targets, which are run configurations with
 * debug-target parameters, in the debug targets dialog.
 */
class DebugTargetsEditAction : DumbAwareAction(CLionExecutionBundle.messagePointer("debug.targets.action.edit.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    DebugTargetsEditor(e.project ?: return).show()
  }
}
