/*
 * A combo-box item that, when selected, makes the combo's text editor editable with a visible
 * caret and clears the selection so a custom value can be typed.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ui.CustomEditableComboItem
import org.jetbrains.annotations.Nls
import javax.swing.JComboBox
import javax.swing.JTextField

class CustomEditableToolchainItem(
  @Nls(capitalization = Nls.Capitalization.Title) itemText: String,
) : CustomEditableComboItem(itemText) {
  fun onSelected(comboBox: JComboBox<*>) {
    val editorTextField = comboBox.editor.editorComponent
    if (editorTextField is JTextField) editorTextField.also {
      it.isEditable = true
      it.caret.isVisible = true
    }
    comboBox.model.selectedItem = null
  }
}
