/*
 * Mirrors clangd language-server traffic and indexing events into two consoles. Each JSON-RPC
 * message that the service's filter does not block is truncated by the panel, then printed to
 * lspView on the UI thread as a timestamped, direction-marked hyperlink followed by a one-line
 * body. Indexing callbacks pass their text to printConsole with appView. The two mutable fields
 * carry state between the indexing callbacks, so onIndexingStarted must come before progress for
 * the start line to appear.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ModalityState
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId
import org.eclipse.lsp4j.jsonrpc.messages.Message

class ClangdIndexerConnectListener(
  private val service: ClangLanguageService,
  private val panel: ClangdIndexerPanel,
  private val lspView: ConsoleView,
  private val appView: ConsoleView)
  : ClangServerListener {

  /**
   * Set by onIndexingStarted and cleared by the next onIndexingProgress, so the start line prints
   * once per indexing run.
   */
  var indexStartedCame = false
  /**
   * After a reset to -1, the first progress value prints unless it is -1 itself, and consecutive
   * repeats such as 40 then 40 print only once.
   */
  var lastReportedPercent = -1

  override fun onMessage(message: Message, incoming: Boolean) {
    val contents = message.toString()

    val messagesFilter = service.context.messagesFilter
    if (messagesFilter.matchesBlockedCommunication(contents)) return

    // Truncating before the UI hop means the hyperlink's callback and the printed line use the
    // same text.
    val truncated = panel.truncateIfNecessary(contents)

    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
      val date = DATE_FORMAT.format(System.currentTimeMillis())
      val hyperlinkTitle = date + " " + (if (incoming) "-->" else "<--")
      lspView.printHyperlink(hyperlinkTitle) { link ->
        showJsonInEditor(link, truncated, hyperlinkTitle)
      }
      lspView.print(" ", ConsoleViewContentType.NORMAL_OUTPUT)
      lspView.print(toOneLine(truncated), ConsoleViewContentType.NORMAL_OUTPUT)
      lspView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
    }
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
    if (percentage != lastReportedPercent) {
      lastReportedPercent = percentage
      printConsole(appView, "Progress: $percentage%")
    }
  }

  override fun onIndexingFinished(deletedSymbolsPaths: List<String>, path: String) {
    printConsole(appView, "Indexing finished! ${deletedSymbolsPaths.size} deleted ($path)")
  }

  override fun onIndexingMessage(message: String) {
    printConsole(appView, message)
  }
}
