/*
 * Builds the input row of the index viewer. A text field and a checkbox are bound to the panel's
 * indexViewerState, and the QueryS and QueryR buttons each get their own handler. Both handlers
 * are built from the same panel, project and text area, so they read the same query state and
 * write their results to the same output area.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText

internal class IndexViewerRowInit(
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val textArea: JBTextArea,
) : (Row) -> Unit {

  override fun invoke(row: Row): Unit = with(row) {
    // The query field takes the extra width, fills its column and gets focus first. Its text
    // reaches indexViewerState.query through bindText, not on each keystroke.
    textField()
      .bindText(this@IndexViewerRowInit.panel.indexViewerState::query)
      .align(AlignX.FILL)
      .resizableColumn()
      .focused()
    checkBox("Only CLion Index")
      .bindSelected(this@IndexViewerRowInit.panel.indexViewerState::onlyCLionIndex)
    button(
      text = "QueryS",
      actionListener = IndexViewerSearchAction(
        this@IndexViewerRowInit.panel,
        this@IndexViewerRowInit.project,
        this@IndexViewerRowInit.textArea,
      ),
    ).gap(RightGap.SMALL)
    button(
      text = "QueryR",
      actionListener = IndexViewerQueryRHandler(
        this@IndexViewerRowInit.panel,
        this@IndexViewerRowInit.project,
        this@IndexViewerRowInit.textArea,
      ),
    )
  }
}
