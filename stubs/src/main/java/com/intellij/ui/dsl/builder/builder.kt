// Stand-in for the host platform's UI DSL entry point panel { } and its property bindings.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}

private fun JTextComponent.bindTo(property: ObservableMutableProperty<String>) {
  text = property.get()
  property.afterChange { if (text != it) text = it }
  document.addDocumentListener(object : DocumentListener {
    private fun changed() {
      if (property.get() != text) property.set(text)
    }

    override fun insertUpdate(e: DocumentEvent) = changed()
    override fun removeUpdate(e: DocumentEvent) = changed()
    override fun changedUpdate(e: DocumentEvent) = changed()
  })
}

@JvmName("bindTextComponentText")
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
  component.bindTo(property)
  return this
}

@JvmName("bindTextFieldWithBrowseButtonText")
fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
  component.textField.bindTo(property)
  return this
}

@JvmName("bindLabelText")
fun <T : JLabel> Cell<T>.bindText(property: ObservableProperty<String>): Cell<T> {
  component.text = property.get()
  property.afterChange { component.text = it }
  return this
}

fun <T : AbstractButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> {
  component.isSelected = property.get()
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
  component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
  return this
}

/** A text field with a browse button whose file chooser has the title. */
fun Row.textFieldWithBrowseButton(browseDialogTitle: String?, project: com.intellij.openapi.project.Project?): Cell<TextFieldWithBrowseButton> =
  textFieldWithBrowseButton(null as com.intellij.openapi.fileChooser.FileChooserDescriptor?, project)
