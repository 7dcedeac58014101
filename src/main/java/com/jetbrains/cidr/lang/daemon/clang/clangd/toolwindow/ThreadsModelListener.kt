package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import javax.swing.DefaultComboBoxModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Stores the indexing thread count picked in the combo box and sends the new settings to the
 * indexer; if the indexer refuses them, the previous count is restored in both.
 */
internal class ThreadsModelListener(
  private val model: DefaultComboBoxModel<Int>,
  private val project: Project,
  private val panel: ClangdIndexerPanel,
  private val console: ConsoleView,
) : ListDataListener {
  override fun contentsChanged(e: ListDataEvent) {
    val selected = model.selectedItem as? Int ?: return
    val settings = ClangdSettings.getInstance(project)
    val previous = settings.indexingThreadsNum
    if (previous == selected) return
    settings.indexingThreadsNum = selected
    panel.updateSettings(project, console).thenAccept {
      if (!it) {
        settings.indexingThreadsNum = previous
        model.selectedItem = previous
      }
    }
  }

  override fun intervalAdded(e: ListDataEvent) {}

  override fun intervalRemoved(e: ListDataEvent) {}
}
