/*
 * Builds a combo box editor whose text field has an open-disk icon; each click asks the supplier
 * for a new listener, passing the field and the title read at that moment, and fires it at once
 * with a "browse" action event.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.File
import javax.swing.JTextField
import javax.swing.plaf.basic.BasicComboBoxEditor

/**
 * A combo box editor whose text field has a "browse" button: it opens the chooser the supplier
 * gives for the field, with the title of the moment.
 */
class EditorWithBrowseExtension(private val titleSupplier: () -> String,
                                parent: Disposable,
                                private val actionListenerSupplier: (JTextField, String, (File) -> Unit) -> ActionListener) : BasicComboBoxEditor() {
  constructor(title: String, parent: Disposable, actionListenerSupplier: (JTextField, String, (File) -> Unit) -> ActionListener)
    : this({ title }, parent, actionListenerSupplier)

  /**
   * Does nothing until setActionListenerCallback is called, so a file chosen before then is
   * dropped.
   */
  private var myCallback: (File) -> Unit = {}

  init {
    val field = ExtendableTextField()
    field.addExtension(ExtendableTextComponent.Extension.create(AllIcons.General.OpenDisk, null) {
      // The wrapper reads myCallback only when a file arrives, so a callback set after
      // construction still receives it.
      actionListenerSupplier(field, titleSupplier()) { file -> myCallback(file) }.actionPerformed(ActionEvent(field, ActionEvent.ACTION_PERFORMED, "browse"))
    })
    editor = field
  }

  fun setActionListenerCallback(callback: (File) -> Unit) {
    myCallback = callback
  }
}
