/*
 * Adds an empty label and returns its component through the reference, which is filled only once
 * the row is built.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Row
import javax.swing.JLabel
import kotlin.jvm.internal.Ref

internal class ExitCodeLabelRow(val exitCodeLabel: Ref.ObjectRef<JLabel>): (Row) -> Unit {
  override fun invoke(row: Row) {
    with(row) {
      exitCodeLabel.element = label("").component
    }
  }
}
