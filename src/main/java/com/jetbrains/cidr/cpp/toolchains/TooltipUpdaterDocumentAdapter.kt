package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

/**
 * Keeps a combo box's tool tip on the text its editor holds (as [tooltip] reads it).
 */
class TooltipUpdaterDocumentAdapter(private val comboBox: ComboBox<*>,
                                    private val tooltip: (ComboBox<*>) -> String?) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) {
    comboBox.toolTipText = tooltip(comboBox)
  }
}
