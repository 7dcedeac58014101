/*
 * Checkbox handler that flips the project's restrict-updating-threads setting, pushes the settings
 * through the receiving panel, and rolls the flip back if that push reports failure.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings

internal class RestrictThreadsListener(
  @Suppress("unused")
  private val thisRow: Row,
  private val receiver: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView,
) : (JBCheckBox) -> Unit {
  override fun invoke(checkBox: JBCheckBox) {
    receiver.indexAppState.appPanel?.apply()
    // The new value is the negation of the stored setting, not the checkbox's own state.
    val newRUT = !ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads
    ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = newRUT
    receiver.updateSettings(project, appConsoleView).thenAccept {
      // On a false result both the setting and the checkbox selection are put back to the previous
      // value.
      if (!it) {
        ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = !newRUT
        checkBox.model.isSelected = !newRUT
      }
    }
  }
}
