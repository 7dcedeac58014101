/*
 * Toggles indexing between paused and running. It runs the app panel's apply() first, then sends
 * RESUME when the started indexer reports itself paused and PAUSE otherwise.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import java.awt.event.ActionEvent

internal class PauseResumeListener(
  private val receiver: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView,
) : (ActionEvent) -> Unit {
  override fun invoke(event: ActionEvent) {
    receiver.indexAppState.appPanel?.apply()
    // Falls back to false, and so to PAUSE, when there is no provider, no started indexer, or the
    // indexer is not a ClangdIndexerService.
    val unpause =
      (ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer as? ClangdIndexerService)?.isPaused() ?: false
    receiver.runIndexerCommand(
      project,
      appConsoleView,
      if (unpause) ClangIndexerCommand.RESUME else ClangIndexerCommand.PAUSE,
    )
  }
}
