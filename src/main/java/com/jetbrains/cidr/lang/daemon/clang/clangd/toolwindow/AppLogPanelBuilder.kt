/*
 * Builds the indexer application tab with the Kotlin UI DSL. The top row holds command buttons,
 * settings checkboxes and two combo boxes, and the row below it holds the console view. Each
 * command button gets a listener that shares the same ClangdIndexerPanel, project and console. The
 * two skip checkboxes write ClangdSettings at once and then ask the panel to push the new
 * settings. If the returned future completes with false, both the setting and the box are rolled
 * back.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import javax.swing.DefaultComboBoxModel

/**
 * Implemented as a (Panel) -> Unit function so an instance can be passed wherever the UI DSL
 * expects a panel-building lambda. It keeps no state beyond the constructor references.
 */
internal class AppLogPanelBuilder(
  private val project: Project,
  private val indexingThreadsModel: DefaultComboBoxModel<Int>,
  private val modulesCacheModel: DefaultComboBoxModel<Int>,
  private val panel: ClangdIndexerPanel,
  private val appConsoleView: ConsoleView
) : (Panel) -> Unit {
  override fun invoke(panelBuilder: Panel) {
    with(panelBuilder) {
      row {
        button("Clear Caches", ClearCachesListener(panel, project, appConsoleView))
          .gap(RightGap.SMALL)
        button("Rebuild", RebuildListener(panel, project, appConsoleView))
          .gap(RightGap.SMALL)
        button("Reindex", ReindexListener(panel, project, appConsoleView))
          .gap(RightGap.SMALL)
        button("Cancel", CancelListener(panel, project, appConsoleView))
          .gap(RightGap.SMALL)
        val cell2 = this.button("Pause", PauseResumeListener(panel, project, appConsoleView))
          .gap(RightGap.SMALL)
        // The Pause cell's component is stored in the shared indexAppState so code outside this
        // builder can reach the same button. This assignment runs each time the row is built.
        panel.indexAppState.pauseButton = cell2.component

        button("Custom") { ClangIndexerCustomCommandDialog(project).show() }

        checkBox("Skip function bodies")
          .selected(ClangdSettings.getInstance(project).indexerSkipBodies)
          .gap(RightGap.SMALL)
          .onChanged {
            // The new value is the negation of the stored setting, not the box state, so the
            // setting and the box must start in sync. For example, with the setting false, ticking
            // the box saves true, and if the update future gives false the setting returns to
            // false and the box is unticked again.
            cb -> run {
              // If an app panel is set, its apply() runs first so bound values such as the combo
              // box selections are committed before the settings are sent.
              panel.indexAppState.appPanel?.apply()
              val newSkipBodies = !ClangdSettings.getInstance(project).indexerSkipBodies
              ClangdSettings.getInstance(project).indexerSkipBodies = newSkipBodies
              val future = panel.updateSettings(project, appConsoleView)
              // The callback runs once the update finishes, and only a false result triggers the
              // rollback.
              future.thenAccept {
                if (!it) {
                  ClangdSettings.getInstance(project).indexerSkipBodies = !newSkipBodies
                  cb.model.isSelected = !newSkipBodies
                }
              }
            }
          }
        checkBox("Skip implicit instantiations")
          .selected(ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations)
          .gap(RightGap.SMALL)
          .onChanged {
            // This uses the same toggle-and-rollback sequence as the skip-bodies box, applied to
            // the implicit instantiations setting.
            cb -> run {
              panel.indexAppState.appPanel?.apply()
              val newSkipII = !ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations
              ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = newSkipII
              val future = panel.updateSettings(project, appConsoleView)
              future.thenAccept {
                if (!it) {
                  ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = !newSkipII
                  cb.model.isSelected = !newSkipII
                }
              }
            }
          }
        // This box and the next one delegate to listener objects that also receive the enclosing
        // row.
        checkBox("Deprioritize update")
          .selected(ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads)
          .gap(RightGap.SMALL).also { it.onChanged(RestrictThreadsListener(this@row, panel, project, appConsoleView)) }
        checkBox("Show debug messages")
          .selected(ClangdSettings.getInstance(project).indexerShowDebugMessages)
          .also { it.onChanged(ShowDebugMessagesListener(this@row, panel, project, appConsoleView)) }

        // Each combo box is bound through getter and setter objects built on its own model, so its
        // value is committed when the panel's apply() runs.
        comboBox(indexingThreadsModel)
          .bindItem(IndexingThreadsSelection(indexingThreadsModel), IndexingThreadsSetter(indexingThreadsModel))
          .label("Indexing threads:")
        comboBox(modulesCacheModel)
          .bindItem(ModulesCacheSelection(modulesCacheModel), ModulesCacheSetter(modulesCacheModel))
          .label("Modules cache:")
      }
      // resizableRow lets this row take extra vertical space and Align.FILL stretches the console
      // across it, so the log grows with the tool window while the toolbar row keeps its height.
      row {
        this@row
          .cell(appConsoleView.component)
          .align(Align.FILL)
      }.also { it.resizableRow() }
    }
  }
}
