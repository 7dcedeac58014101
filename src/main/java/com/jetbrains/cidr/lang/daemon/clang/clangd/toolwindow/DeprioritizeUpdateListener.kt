/*
 * Toggles indexerRestrictUpdatingThreads on each click, sends the updated settings through the
 * panel, and hands the outcome to RestrictUpdatingThreadsConsumer.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.InnerCell
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class DeprioritizeUpdateListener(
  private val checkBox: JBCheckBox,
  private val cell: InnerCell,
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView
) : ActionListener {
  override fun actionPerformed(it: ActionEvent) {
    panel.indexAppState.appPanel?.apply()
    // Inside with, this is the new value, the stored setting negated. The same value goes to the
    // setting and to the consumer, so a stored true becomes false for both.
    with(!ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads) {
      ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = this
      panel.updateSettings(project, appConsoleView).thenAccept(RestrictUpdatingThreadsConsumer(project, this, checkBox))
    }
  }
}
