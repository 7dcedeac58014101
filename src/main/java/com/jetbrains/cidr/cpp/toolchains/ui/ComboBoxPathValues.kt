package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.util.ui.JBUI
import com.intellij.ui.components.JBLabel
import com.jetbrains.cidr.ui.ComboItem
import java.io.File
import javax.swing.JComboBox

/**
 * The path a tool combo box holds: the text typed into its editor (when it is not the selected
 * item's), else the path of the selected file, path text or item; null when empty or when a bundled
 * (pathless) entry is selected.
 */
fun getSelectedComboBoxPathValue(comboBox: JComboBox<*>): String? {
  if (comboBox.isEditable) {
    val typed = (comboBox.editor?.item as? String)?.trim()
    if (!typed.isNullOrEmpty() && typed != comboBox.selectedItem?.toString()) return typed
  }
  return pathOf(comboBox.selectedItem)?.trim()?.ifEmpty { null }
}

private fun pathOf(item: Any?): String? = when (item) {
  null -> null
  is File -> item.path
  is String -> item
  is CustomDebuggerPath -> item.path
  is ComboItem -> pathOf(item.value)
  else -> null
}

@JvmName("selectedPathValue")
fun JComboBox<*>.getSelectedComboBoxPathValue(): String? = getSelectedComboBoxPathValue(this)

/** Selects [value] when the combo box lists it, else puts it into the editor; null selects the first entry. */
fun setSelectedComboBoxValue(comboBox: JComboBox<*>, value: String?) {
  val model = comboBox.model
  val index = (0 until model.size).firstOrNull { pathOf(model.getElementAt(it)) == (value ?: "") }
  when {
    index != null -> comboBox.selectedIndex = index
    value == null -> if (model.size > 0) comboBox.selectedIndex = 0
    else -> {
      comboBox.isEditable = true
      comboBox.editor.item = value
      comboBox.model.selectedItem = value
    }
  }
}

/** The small label a tool's version and state are shown in under its field. */
fun createVersionLabel(): JBLabel = JBLabel().apply {
  font = JBUI.Fonts.smallFont()
}
