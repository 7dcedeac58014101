/*
 * Builds an editable action-items combo box over a ToolchainComboBoxModel, with either a plain
 * fixed editor or, unless hideExtension is set, an editor with a browse extension. Items are drawn
 * by a ToolchainActionItemsRenderer using two item printers. The tooltip follows the typed path
 * through a document listener, and follows the model's tooltip for each selected item through an
 * action listener. setActionListenerCallback passes the browse result callback to the extension
 * editor.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.FixedComboBoxEditor
import com.jetbrains.cidr.cpp.toolchains.TooltipUpdaterDocumentAdapter
import com.jetbrains.cidr.ui.ActionComboItem
import com.jetbrains.cidr.ui.ActionItemsComboBox
import com.jetbrains.cidr.ui.CustomEditableComboItemPrinter
import com.jetbrains.cidr.ui.FileItemPrinter
import java.awt.event.ActionListener
import java.io.File
import javax.swing.JTextField

/**
 * Same as [ActionItemsComboBox], but with a feature to open a *Choose Path* dialog by pressing the 'browse' button.
 */
class ToolchainActionItemsComboboxWithBrowseExtension(
  model: ToolchainComboBoxModel,
  isItemEditablePredicate: ((ActionItemsComboBox<Any>, Any) -> Boolean)? = null,
  browseTitleSupplier: () -> String,
  parent: Disposable,
  actionListenerSupplier: (JTextField, String, (File) -> Unit) -> ActionListener,
  hideExtension: Boolean = false,
) : ActionItemsComboBox<Any>(
  isItemEditablePredicate,
  if (hideExtension) FixedComboBoxEditor() else {
    /**
     * The extension editor is created in the superclass constructor call, so it can use only
     * constructor parameters, not members of this class.
     */
    EditorWithBrowseExtension(
      browseTitleSupplier,
      parent,
      actionListenerSupplier
    )
  }
) {
  init {
    setModel(model)
    setEditable(true)
    val printers = arrayOf(
      CustomEditableComboItemPrinter,
      FileItemPrinter()
    )
    // The renderer reads the same model instance that was just installed.
    renderer = ToolchainActionItemsRenderer(model, printers)
    (editor.editorComponent as? JTextField)?.let {
      it.document.addDocumentListener(
        TooltipUpdaterDocumentAdapter(this) { combobox: ComboBox<*> ->
          getSelectedComboBoxPathValue(
            combobox
          )
        }
      )
    }

    addActionListener {
      // Clears the tooltip to null when the model has no tooltip for the selection.
      this.toolTipText = if (model.hasToolTipText(this.selectedItem)) model.getToolTipText(this.selectedItem) else null
    }
  }

  // Has no effect when hideExtension was true, because the cast to EditorWithBrowseExtension then
  // fails.
  fun setActionListenerCallback(actionListenerCallback: (File) -> Unit) {
    (getUnwrappedComboBoxEditor() as? EditorWithBrowseExtension)?.setActionListenerCallback(actionListenerCallback)
  }

  override fun updateEditableState(item: Any?, isPopupVisible: Boolean, isPopupMenuClosing: Boolean) {
    // Action items and an open popup leave the text field's editable state as it was.
    if (item is ActionComboItem) return
    if (isPopupVisible) return
    // A null item counts as editable only when a predicate was given; with no predicate, null
    // leaves the field read-only.
    val isNotNullableItemEditable = isItemEditablePredicate != null
    val editable = if (item == null) isNotNullableItemEditable else isItemEditable(item)
    (editor.editorComponent as? JTextField)?.let {
      it.isEditable = editable
      // The caret shows only while the popup menu is closing onto an editable item.
      it.caret.isVisible = isPopupMenuClosing && editable
    }
  }

  /** The kind of debugger a typed or browsed path stands for (GDB or LLDB); null for other items. */
  var customDebuggerKind: com.jetbrains.cidr.cpp.toolchains.CPPDebugger.Kind? = null
}
