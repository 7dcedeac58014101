/*
 * Builds the entries of the indexer widget's popup and carries out the choice: each entry maps to
 * one or two indexer commands, or opens the clangd settings page. Commands run in a coroutine on
 * the given scope and are awaited one after another. After caches are cleared, the shared state
 * flow is reset to no running task, so the widget shows the ready icon.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.ui

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdConfigurable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/** The choices of the indexer widget's popup. */
@Suppress("EnumEntryName")
internal enum class PopupAction(val key: String) {
  /**
   * This entry sends two commands in a row: clear the caches, then rebuild.
   */
  clear_caches_and_rebuild("clangd.indexer.popup.clear.caches.and.rebuild"),
  pause("clangd.indexer.popup.pause"),
  unpause("clangd.indexer.popup.unpause"),
  settings("clangd.indexer.popup.settings")
}

/**
 * The indexer widget's popup: sends the chosen command to the indexer (none runs when it is null)
 * or opens the clangd settings.
 */
internal class IndexerListPopupStep(private val project: Project,
                                    private val scope: CoroutineScope,
                                    private val indexer: ClangdIndexerService?,
                                    private val indexerStateFlow: MutableStateFlow<IndexerState>,
                                    actions: List<PopupAction>) : BaseListPopupStep<PopupAction>(null, actions) {
  /**
   * Each entry's label is looked up in the bundle by the key the entry carries.
   */
  override fun getTextFor(value: PopupAction): String = ClangdBundle.message(value.key)

  override fun onChosen(selectedValue: PopupAction, finalChoice: Boolean): PopupStep<*>? {
    when (selectedValue) {
      PopupAction.clear_caches_and_rebuild -> send(ClangIndexerCommand.CLEAR_CACHES, ClangIndexerCommand.REBUILD)
      PopupAction.pause -> send(ClangIndexerCommand.PAUSE)
      PopupAction.unpause -> send(ClangIndexerCommand.RESUME)
      PopupAction.settings -> ShowSettingsUtil.getInstance().showSettingsDialog(project, ClangdConfigurable::class.java)
    }
    // Every choice closes the popup, because no entry opens a submenu.
    return FINAL_CHOICE
  }

  /** The commands go in order, each after the previous one answered; cleared caches leave no task running. */
  private fun send(vararg commands: ClangIndexerCommand) {
    // With no indexer, the command entries do nothing, but the settings entry still works.
    val indexer = indexer ?: return
    scope.launch {
      for (command in commands) {
        // Waiting for the answer keeps REBUILD from being sent before CLEAR_CACHES has finished.
        // If the future fails, await throws, the coroutine ends and the remaining commands are not
        // sent.
        indexer.executeCommand(command).await()
        if (command == ClangIndexerCommand.CLEAR_CACHES) {
          // Only the task, the percentage and the icon are replaced; the paused flag keeps its
          // value.
          indexerStateFlow.value = indexerStateFlow.value.nextTask(null)
        }
      }
    }
  }
}
