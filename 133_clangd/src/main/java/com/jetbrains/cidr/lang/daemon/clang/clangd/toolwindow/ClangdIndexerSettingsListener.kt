/*
 * Reacts to a change in the optimize-include-graph setting by passing an OPTIMIZE_INCLUDE_GRAPH
 * command with the new value, together with the project, the console view and the panel's current
 * isStateful flag, to runIndexerCommand.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener

class ClangdIndexerSettingsListener(private val project: Project, private val appConsoleView: ConsoleView, private val panel: ClangdIndexerPanel) : ClangdSettingsListener {
  override fun onIndexerOptimizeIncludeGraphChanged(value: Boolean) {
    runIndexerCommand(project, appConsoleView, panel.isStateful, ClangIndexerCommand.OPTIMIZE_INCLUDE_GRAPH(value))
  }
}
