/*
 * On each call, reads the checkbox held in a shared reference and pairs its selected state with
 * the browse field's current text.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.TextFieldWithHistoryWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import kotlin.jvm.internal.Ref

class GdbServerEnabledAndText(private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>): ((TextFieldWithHistoryWithBrowseButton) -> Pair<Boolean, String>) {
  /**
   * The non-null assertion throws if the reference's cell has not been assigned before the first
   * call.
   */
  override fun invoke(textFieldWithBrowseButton: TextFieldWithHistoryWithBrowseButton): Pair<Boolean, String> = Pair(gdbServerEnabled.element!!.component.isSelected, textFieldWithBrowseButton.text)
}
