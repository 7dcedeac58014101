/*
 * Handles clicks on the Show debug messages checkbox by flipping the stored setting and pushing
 * the settings to the indexer through the panel.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.InnerCell
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class ShowDebugMessagesListener(
  private val checkBox: JBCheckBox,
  private val cell: InnerCell,
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView
) : ActionListener {
  override fun actionPerformed(it: ActionEvent) {
    // Runs apply on the app panel, when one is set, before the setting changes.
    panel.indexAppState.appPanel?.apply()
    // The new value is the negation of the stored setting, not the checkbox state: a stored false
    // becomes true.
    with(!ClangdSettings.getInstance(project).indexerShowDebugMessages) {
      ClangdSettings.getInstance(project).indexerShowDebugMessages = this
      panel.updateSettings(project, appConsoleView)
    }
  }
}
