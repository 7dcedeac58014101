/*
 * Context-menu action that copies the text selected in the help pane into the arguments field,
 * using the pane's own insert logic. Its enabled state comes from isTextSelected, evaluated on the
 * EDT.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.DumbAwareAction

class InsertTextAction : DumbAwareAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = isTextSelected(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Any other context component, or an empty selection, makes the action do nothing.
        val editor = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) as? HelpComponent.HelpEditorPane ?: return
        val selectedText = editor.selectedText
        if (!selectedText.isNullOrEmpty()) {
            editor.insertToGdbServerArgumentsLine(selectedText)
        }
    }
}
