/*
 * On each call, reads the checkbox held in a shared reference and pairs its selected state with
 * the plain browse field's text.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import kotlin.jvm.internal.Ref

class GdbServerEnabledAndTextField(private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>): ((TextFieldWithBrowseButton) -> Pair<Boolean, String>) {
  /**
   * The non-null assertion throws if the reference's cell is still unassigned when this runs.
   */
  override fun invoke(textFieldWithBrowseButton: TextFieldWithBrowseButton): Pair<Boolean, String> = Pair(gdbServerEnabled.element!!.component.isSelected, textFieldWithBrowseButton.text)
}
