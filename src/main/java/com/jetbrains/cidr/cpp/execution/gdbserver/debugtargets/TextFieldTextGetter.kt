/*
 * Maps a browse-button text field to its current text, as a function value.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.TextFieldWithBrowseButton

internal object TextFieldTextGetter : (TextFieldWithBrowseButton) -> String {
    override fun invoke(textField: TextFieldWithBrowseButton): String = textField.text
}
