/*
 * Adds a read-only text area sized 80 columns by 25 rows and returns its component through the
 * shared reference, which is set only when the row is built.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.rows
import kotlin.jvm.internal.Ref

internal class OutputTextAreaRow(private val output: Ref.ObjectRef<JBTextArea>): (Row) -> Unit {
  override fun invoke(row: Row) {
    with(row) {
      output.element = textArea()
        .columns(80).rows(25)
        .applyToComponent { isEditable = false }
        .component
    }
  }
}
