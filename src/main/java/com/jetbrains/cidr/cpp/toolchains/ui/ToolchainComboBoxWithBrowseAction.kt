/*
 * Builds an editable ComboBox whose editor is either a plain fixed editor or an editor with a
 * browse extension, chosen by hideExtenstion. When the editor is a JTextField, the tooltip tracks
 * the typed path through a document listener.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.FixedComboBoxEditor
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.cidr.cpp.toolchains.TooltipUpdaterDocumentAdapter
import java.awt.event.ActionListener
import java.io.File
import javax.swing.JTextField

/**
 * Same as [ComboBox], but with a feature to open a *Choose Path* dialog by pressing the 'browse' button.
 */
class ToolchainComboBoxWithBrowseAction(
  @NlsContexts.DialogTitle browseTitle: String,
  parent: Disposable,
  hideExtenstion: Boolean,
  actionListenerSupplier: (JTextField, String, (File) -> Unit) -> ActionListener,
) : ComboBox<Any>() {

  init {
    isEditable = true
    setEditor(
      if (hideExtenstion)
        FixedComboBoxEditor()
      else
        EditorWithBrowseExtension(
          browseTitle,
          parent,
          actionListenerSupplier
        )
    )
    // A prototype of ten spaces sets the preferred width, so the width does not depend on the item
    // texts.
    setPrototypeDisplayValue(" ".repeat(10))
    (editor.editorComponent as? JTextField)?.let {
      // Each text change recomputes the tooltip from the selected path value.
      it.document.addDocumentListener(
        TooltipUpdaterDocumentAdapter(this) { combobox: ComboBox<*> ->
          getSelectedComboBoxPathValue(
            combobox
          )
        }
      )
    }
  }
}
