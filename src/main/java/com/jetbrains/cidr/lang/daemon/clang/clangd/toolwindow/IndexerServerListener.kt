/*
 * Receives clangd server callbacks and writes them to two consoles: raw protocol messages go to
 * the LSP view, and indexing events go to the app view as short status lines.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.application.ModalityState
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId

class IndexerServerListener(
  private val lspView: ConsoleView,
  private val appView: ConsoleView,
) : ClangServerListener {
  /**
   * Set by onIndexingStarted so that the next progress callback prints one "Indexing started"
   * line, after which it is cleared.
   */
  var indexStartedCame = false
  /**
   * Last percentage printed, where -1 means none yet, so the first real value after a start is
   * printed.
   */
  var lastReportedPercent = -1

  override fun onMessage(contents: String, incoming: Boolean) {
    // Runs the task right away if already on the UI thread, otherwise queues it there under the
    // default modality state.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), OnMessageTask(incoming, lspView, contents))
  }

  override fun onIndexingStarted(taskId: ClangdIndexingTaskId) {
    indexStartedCame = true
    lastReportedPercent = -1
  }

  override fun onIndexingProgress(percentage: Int, message: String) {
    if (indexStartedCame) {
      printConsole(appView, "Indexing started: $message")
      indexStartedCame = false
    }
    // Equal percentages in a row are dropped: 0, 0, 5 prints only 0% and 5%.
    if (percentage != lastReportedPercent) {
      lastReportedPercent = percentage
      printConsole(appView, "Progress: $percentage%")
    }
  }

  override fun onIndexingFinished(deletedSymbolsPaths: List<String>, path: String) {
    val deletedSymbolsTasks = deletedSymbolsPaths.size
    printConsole(appView, "Indexing finished! $deletedSymbolsTasks deleted (${path})")
  }

  override fun onIndexingMessage(message: String) {
    printConsole(appView, message)
  }
}
