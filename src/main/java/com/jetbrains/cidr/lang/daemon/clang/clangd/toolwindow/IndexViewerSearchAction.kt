/*
 * Handles the index viewer search action. It pushes pending UI values into the viewer state,
 * queries the running Clang language service for symbols matching that state, and writes either a
 * status message or a numbered list into the text area.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextArea
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.util.waitCancelAware
import java.awt.event.ActionEvent

internal class IndexViewerSearchAction(
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val textArea: JBTextArea
) : (ActionEvent) -> Unit {
  override fun invoke(it: ActionEvent) {
    // This is applied first so query and onlyCLionIndex reflect what was just entered.
    panel.indexViewerState.indexViewer?.apply()
    val service = ClangLanguageServiceProvider.getIfStarted(project)
    if (service == null) {
      textArea.text = "Service is not started yet!"
      return
    }
    val symbolsFuture = service.getSymbols(panel.indexViewerState.query, panel.indexViewerState.onlyCLionIndex)
    val symbols = waitCancelAware(symbolsFuture, "workspace/symbols")
    // A null result and an empty list both produce the same message.
    if (symbols.isNullOrEmpty()) {
      textArea.text = "No symbols found!"
      return
    }

    val sb = StringBuilder()
    // Numbering starts at 1, so three symbols give lines starting "1.", "2." and "3.", each ending
    // in a newline.
    symbols.forEachIndexed { i, symbol -> sb.append("${i + 1}. $symbol\n") }
    textArea.text = sb.toString()
  }
}
