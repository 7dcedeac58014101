// Stand-in for the host platform's UI DSL helpers of fields with browse buttons: bindings, background checks, edit listeners.
@file:JvmName("BrowseButtonCellsKt")
package com.intellij.ui.dsl.builder

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Binds the text of a field with history to a getter and a setter. */
@JvmName("bindTextWithHistory")
fun <T : TextFieldWithHistoryWithBrowseButton> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> {
  component.text = getter()
  onApply { setter(component.text) }
  onReset { component.text = getter() }
  onIsModified { component.text != getter() }
  return this
}

/** Calls the listener with the new text on each edit of the field. */
fun <T : TextFieldWithBrowseButton> Cell<T>.whenTextChangedFromUi(parentDisposable: Disposable? = null,
                                                                  listener: (String) -> Unit): Cell<T> {
  component.textField.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = listener(component.text)
    override fun removeUpdate(e: DocumentEvent) = listener(component.text)
    override fun changedUpdate(e: DocumentEvent) = listener(component.text)
  })
  return this
}
