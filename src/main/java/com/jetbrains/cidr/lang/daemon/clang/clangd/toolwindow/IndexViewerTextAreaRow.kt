/*
 * Places the shared results text area in a scrollable cell that fills the row, so long reference
 * lists can be scrolled.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row

internal class IndexViewerTextAreaRow(
  private val textArea: JBTextArea,
) : (Row) -> Unit {

  override fun invoke(row: Row): Unit = with(row) {
    row.scrollCell(this@IndexViewerTextAreaRow.textArea).align(Align.FILL)
  }
}
