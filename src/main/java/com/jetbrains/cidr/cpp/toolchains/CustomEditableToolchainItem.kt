/*
 * Combo item that, when chosen, makes the combo's text editor editable with a visible caret and
 * clears the selection, so the user can type a value.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ui.ActionItemsComboBox
import com.jetbrains.cidr.ui.CustomEditableComboItem
import javax.swing.JTextField

class CustomEditableToolchainItem(value: String) : CustomEditableComboItem(value) {
  override fun onSelected(comboBox: ActionItemsComboBox<*>) {
    (comboBox.editor.editorComponent as? JTextField)?.run {
      isEditable = true
      caret.isVisible = true
    }

    comboBox.model.selectedItem = null
  }
}
