/*
 * Handles clicks on the pause button. It applies pending panel input, picks RESUME or PAUSE from
 * the button's current label, and sends that command through the panel. The label flips on the UI
 * thread only after the returned future completes with true.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import java.awt.event.ActionEvent

class PauseButtonHandler(private val panel: ClangdIndexerPanel, private val project: Project,
                         private val appConsoleView: ConsoleView) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) {
        panel.indexAppState.appPanel?.apply()
        // The label is the only pause state read here, so any text other than "Resume" sends
        // PAUSE.
        val isUnpause = panel.indexAppState.pauseButton?.text == "Resume"
        val future = panel.runIndexerCommand(project, appConsoleView, if (isUnpause) ClangIndexerCommand.RESUME else ClangIndexerCommand.PAUSE)
        future.thenAccept {
            if (it) {
                ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), {
                    panel.indexAppState.pauseButton?.text = if (isUnpause) "Pause" else "Resume"
                })
            }
        }
    }
}
