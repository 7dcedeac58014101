/*
 * Handles the QueryR button. It reads the query text and the "Only CLion Index" flag from the
 * panel's shared viewer state and asks the started Clang language service for references. It then
 * writes either a status message or a numbered list of references into the shared text area.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextArea
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.util.waitCancelAware
import java.awt.event.ActionEvent

internal class IndexViewerQueryRHandler(
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val textArea: JBTextArea,
) : (ActionEvent) -> Unit {

  override fun invoke(it: ActionEvent) {
    // Runs before the query and onlyCLionIndex are read below, so those reads come after any apply
    // on the viewer.
    this.panel.indexViewerState.indexViewer?.apply()

    val service = ClangLanguageServiceProvider.getIfStarted(this.project)
    if (service == null) {
      this.textArea.text = "Service is not started yet!"
      return
    }

    val refsFuture = service.getReferences(
      this.panel.indexViewerState.query,
      this.panel.indexViewerState.onlyCLionIndex,
    )

    val references = refsFuture.waitCancelAware("clionReferences")
    // A null result and an empty list both produce the same message.
    if (references.isNullOrEmpty()) {
      this.textArea.text = "No references found!"
    }
    else {
      // Numbering starts at 1. For example, references [a, b] give "1. a\n2. b\n".
      this.textArea.text = buildString {
        references.forEachIndexed { counter, it ->
          append("${counter + 1}. $it\n")
        }
      }
    }
  }
}
