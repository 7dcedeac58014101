/*
 * Builds the indexer tool window's app row: action buttons, four setting checkboxes, and two
 * labelled combo boxes for indexing threads and modules cache. Because the class is a (Row) ->
 * Unit, an instance can be passed wherever the layout DSL expects a row builder. Each checkbox
 * starts from the current ClangdSettings value and gets its listener through a configurator. The
 * Pause button is stored in the panel's shared indexAppState.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.layout.Row
import com.intellij.ui.layout.InnerCell
import com.intellij.ui.layout.applyToComponent
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton

internal class AppLogRowBuilder(
  private val project: Project,
  private val panel: ClangdIndexerPanel,
  private val appConsoleView: ConsoleView,
  private val indexingThreadsModel: DefaultComboBoxModel<Int>,
  private val modulesCacheModel: DefaultComboBoxModel<Int>
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // Each group is wrapped in setCellMode(true, ...) and setCellMode(false, ...), which gives
    // three separate cell groups in the row.
    row.setCellMode(true, false, false)
    with(InnerCell(row)) {
      button("Clear Caches", ClearCachesAction(panel, project, appConsoleView))
      button("Rebuild", RebuildAction(panel, project, appConsoleView))
      button("Reindex", ReindexAction(panel, project, appConsoleView))
      button("Cancel", CancelAction(panel, project, appConsoleView))
      // The cast assumes the Pause cell's component is a JButton. Storing the button in
      // indexAppState lets code that holds that state reach it later.
      panel.indexAppState.pauseButton = button("Pause", PauseAction(panel, project, appConsoleView)).component as JButton
      button("Custom", CustomAction(project))
      // The initial check state is read from settings only once, when the row is built.
      checkBox("Skip function bodies", ClangdSettings.getInstance(project).indexerSkipBodies, null)
        .applyToComponent(SkipBodiesConfigurator(this, panel, project, appConsoleView))
      checkBox("Skip implicit instantiations", ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations, null)
        .applyToComponent(SkipImplicitInstantiationsConfigurator(this, panel, project, appConsoleView))
      checkBox("Deprioritize update", ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads, null)
        .applyToComponent(DeprioritizeUpdateConfigurator(this, panel, project, appConsoleView))
      checkBox("Show debug messages", ClangdSettings.getInstance(project).indexerShowDebugMessages, null)
        .applyToComponent(ShowDebugMessagesConfigurator(this, panel, project, appConsoleView))
    }
    row.setCellMode(false, false, false)
    indexingThreadsModel.let {
      row.setCellMode(true, false, false)
      with(InnerCell(row)) {
        label("Indexing threads:")
        // The selection handler and the change handler both wrap the same model as the combo box.
        comboBox(it, IndexingThreadsSelection(it), IndexingThreadsChange(it))
      }
      row.setCellMode(false, false, false)
    }
    modulesCacheModel.let {
      row.setCellMode(true, false, false)
      with(InnerCell(row)) {
        label("Modules cache:")
        comboBox(it, ModulesCacheSelection(it), ModulesCacheChange(it))
      }
      row.setCellMode(false, false, false)
    }
  }
}
