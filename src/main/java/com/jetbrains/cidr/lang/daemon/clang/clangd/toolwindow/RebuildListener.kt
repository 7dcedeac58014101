/*
 * Handles an action event by running the app panel's apply() when that panel is set, then asking
 * the receiving panel to run the REBUILD indexer command for this project, reporting to the app
 * console.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import java.awt.event.ActionEvent

internal class RebuildListener(
  private val receiver: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView,
) : (ActionEvent) -> Unit {
  override fun invoke(event: ActionEvent) {
    receiver.indexAppState.appPanel?.apply()
    receiver.runIndexerCommand(project, appConsoleView, ClangIndexerCommand.REBUILD)
  }
}
