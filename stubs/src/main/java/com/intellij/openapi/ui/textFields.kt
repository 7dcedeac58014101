// Stand-in for the host platform's text field helpers: the empty text of a field with a browse button.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.StatusText

private val fallbackEmptyTexts = java.util.WeakHashMap<TextFieldWithBrowseButton, StatusText>()

/** The text shown while the field is empty; kept by the text field when it is a JBTextField. */
val TextFieldWithBrowseButton.emptyText: StatusText
  get() = (textField as? JBTextField)?.emptyText ?: fallbackEmptyTexts.getOrPut(this) { StatusText() }
