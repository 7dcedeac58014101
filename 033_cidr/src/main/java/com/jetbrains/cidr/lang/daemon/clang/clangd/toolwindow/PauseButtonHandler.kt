package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.util.ModalityUiUtil
import java.awt.event.ActionEvent

class PauseButtonHandler(private val panel: ClangdIndexerPanel, private val project: Project,
                         private val appConsoleView: ConsoleView) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) {
        panel.indexAppState.appPanel?.apply()
        // The button label is the only record of pause state. It flips only after the command
        // reports success, so a failed command leaves it unchanged.
        val isUnpause = panel.indexAppState.pauseButton?.text == "Unpause"
        val future = panel.runIndexerCommand(project, appConsoleView, if (isUnpause) "unpause" else "pause")
        future.thenAccept {
            if (it) {
                ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), {
                    panel.indexAppState.pauseButton?.text = if (isUnpause) "Pause" else "Unpause"
                })
            }
        }
    }
}
