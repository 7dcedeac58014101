/*
 * Checkbox handler that flips the project's show-debug-messages setting after running the app
 * panel's apply(), then asks the receiving panel to push the settings.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings

internal class ShowDebugMessagesListener(
  @Suppress("unused")
  private val thisRow: Row,
  private val receiver: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView,
) : (JBCheckBox) -> Unit {
  override fun invoke(checkBox: JBCheckBox) {
    receiver.indexAppState.appPanel?.apply()
    val newShowDebugMessages = !ClangdSettings.getInstance(project).indexerShowDebugMessages
    ClangdSettings.getInstance(project).indexerShowDebugMessages = newShowDebugMessages
    // The returned result is not consulted here, so the flipped value stays even if the update
    // reports false.
    receiver.updateSettings(project, appConsoleView)
  }
}
