/*
 * Shows the given string as placeholder text in the empty generation-directory field. The cast
 * requires the inner field to be a JBTextField.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell

internal class GenerationDirEmptyText(private val cellBuilder: Cell<TextFieldWithBrowseButton>) : (String) -> Unit {
  override fun invoke(it: String) {
    ((cellBuilder.component.textField) as JBTextField).emptyText.setText(it)
  }
}
