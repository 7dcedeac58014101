/*
 * Pushes the full current text of the options field into the configurable's cmakeOptionsProperty
 * on every document change, not just the edited fragment.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.util.textCompletion.TextFieldWithCompletion

class CMakeOptionsDocumentListener(
  private val configurable: CMakeProfileConfigurable,
  private val textField: TextFieldWithCompletion
) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    configurable.cmakeOptionsProperty.set(textField.text)
  }
}
